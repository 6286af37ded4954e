package com.selvolix.utils;

import java.io.EOFException;
import java.io.IOException;

/**
 * A read window over a byte array, read through BinaryReader, so it decodes what 1.3.x and 1.6.7
 * peers send in the same way (big-endian ints and doubles). Positions count from the start of the
 * window. readStringBytes(int) and readCString() read UTF-8, as OutputByteBuffer.writeCString
 * writes a String when the Mkv supports Unicode; readCStringBytes reads one byte per char.
 */
public class InputByteBuffer {
	final BinaryReader r = new BinaryReader();
	private int start;

	public InputByteBuffer() {
	}

	public InputByteBuffer(byte[] buf) {
		set(buf, buf.length);
	}

	/**
	 * The window is the first len bytes of buf.
	 */
	public void set(byte[] buf, int len) {
		start = 0;
		r.setBuffer(buf, len);
	}

	/**
	 * The window is the next len bytes of in, sharing its array; in does not move.
	 */
	public void set(InputByteBuffer in, int len) {
		start = in.r.position;
		r.setBufferFrom(in.r, len);
	}

	public void clear() {
		start = 0;
		r.reset();
	}

	/**
	 * Back to the start of the window.
	 */
	public void reset() {
		r.position = start;
	}

	public int getPos() {
		return r.position - start;
	}

	public void setPos(int pos) {
		r.position = start + pos;
	}

	public int getSize() {
		return r.limit - start;
	}

	/**
	 * Bytes left to read.
	 */
	public int available() {
		return r.remaining();
	}

	public int skip(int n) {
		return r.skip(n);
	}

	public int skipBytes(int n) throws IOException {
		return r.skipBytes(n);
	}

	public int read(byte[] b) {
		return r.readSome(b);
	}

	public int read(byte[] b, int off, int len) {
		return r.read(b, off, len);
	}

	public void readFully(byte[] b) throws IOException {
		r.readFully(b);
	}

	public byte readByte() throws IOException {
		return r.readByte();
	}

	public int readInt() throws IOException {
		return r.readInt();
	}

	public double readDouble() throws IOException {
		return r.readDouble();
	}

	public String readStringBytes(int len) throws IOException {
		return r.readUtf8(len);
	}

	public String readCStringBytes(int len) throws IOException {
		return r.readString(len);
	}

	public void readStringBytes(MkvStringBuffer sb, int len) throws IOException {
		if (len > r.remaining())
			throw new EOFException();
		sb.set(r.buffer, r.position, len);
		r.position += len;
	}

	public void readStringBytes(MkvUnicodeBuffer sb, int len) throws IOException {
		r.readIntoUnicode(sb, len);
	}

	/**
	 * The bytes up to the next zero byte; the zero byte is consumed too.
	 */
	public String readCString() throws IOException {
		int end = r.position;
		while (end < r.limit && r.buffer[end] != 0)
			end++;
		if (end == r.limit)
			throw new EOFException();
		String s = r.readUtf8(end - r.position);
		r.position++;
		return s;
	}
}
