package com.selvolix.utils;

import com.selvolix.mkv.Mkv;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A byte array output buffer that grows as it is written. Numbers are written big-endian, as
 * InputByteBuffer reads them. Strings go out one byte per char (the low 8 bits), except the raw
 * bytes of an MkvUnicodeBuffer, writeUTF (UTF-8) and writeCString(CharSequence) of a String when
 * the Mkv supports Unicode (UTF-8).
 */
public class OutputByteBuffer {
	private byte[] buf;
	private int count;
	private final Mkv mkv;

	public OutputByteBuffer(Mkv mkv) {
		this(1024, mkv);
	}

	public OutputByteBuffer(int size, Mkv mkv) {
		this.buf = new byte[size];
		this.mkv = mkv;
	}

	/**
	 * Starts with the bytes of din from its position to its end, and consumes them.
	 */
	public OutputByteBuffer(InputByteBuffer din, Mkv mkv) {
		this(din.available(), mkv);
		write(din);
	}

	public int size() {
		return count;
	}

	/**
	 * Room left before the buffer has to grow.
	 */
	public int available() {
		return buf.length - count;
	}

	public void reset() {
		count = 0;
	}

	/**
	 * The backing array itself; size() bytes of it are valid.
	 */
	public byte[] getByteArray() {
		return buf;
	}

	public byte[] toByteArray() {
		return Arrays.copyOf(buf, count);
	}

	private void ensure(int n) {
		if (count + n > buf.length)
			buf = Arrays.copyOf(buf, Math.max(buf.length << 1, count + n));
	}

	public void write(int b) {
		ensure(1);
		buf[count++] = (byte) b;
	}

	public void write(byte[] b) {
		write(b, 0, b.length);
	}

	public void write(byte[] b, int off, int len) {
		ensure(len);
		System.arraycopy(b, off, buf, count, len);
		count += len;
	}

	public void write(OutputByteBuffer b) {
		write(b.buf, 0, b.count);
	}

	/**
	 * Copies the bytes of in from its position to its end, and consumes them.
	 */
	public void write(InputByteBuffer in) {
		copy(in.r, in.available());
	}

	/**
	 * Copies the next len bytes of in (fewer if in ends first), and consumes them.
	 */
	public void write(InputByteBuffer in, int len) {
		copy(in.r, len);
	}

	final void copy(BinaryReader in, int len) {
		ensure(len);
		int n = in.read(buf, count, len);
		if (n > 0)
			count += n;
	}

	public void writeBoolean(boolean v) {
		write(v ? 1 : 0);
	}

	public void writeByte(int v) {
		write(v);
	}

	public void writeShort(int v) {
		write(v >>> 8);
		write(v);
	}

	public void writeChar(int v) {
		writeShort(v);
	}

	public void writeInt(int v) {
		ensure(4);
		buf[count++] = (byte) (v >>> 24);
		buf[count++] = (byte) (v >>> 16);
		buf[count++] = (byte) (v >>> 8);
		buf[count++] = (byte) v;
	}

	public void writeInts(int[] v) {
		for (int i : v)
			writeInt(i);
	}

	public void writeLong(long v) {
		writeInt((int) (v >>> 32));
		writeInt((int) v);
	}

	public void writeFloat(float v) {
		writeInt(Float.floatToIntBits(v));
	}

	public void writeDouble(double v) {
		writeLong(Double.doubleToLongBits(v));
	}

	/**
	 * One byte per char; an MkvUnicodeBuffer gives its bytes as they are.
	 */
	public void writeBytes(CharSequence s) {
		if (s instanceof MkvUnicodeBuffer) {
			MkvUnicodeBuffer u = (MkvUnicodeBuffer) s;
			int n = u.byteArrayLength();
			ensure(n);
			u.getBytes(0, n, buf, count);
			count += n;
		} else {
			int n = s.length();
			ensure(n);
			for (int i = 0; i < n; i++)
				buf[count++] = (byte) s.charAt(i);
		}
	}

	public void writeBytes(char[] c) {
		writeBytes(c, c.length);
	}

	/**
	 * The first len chars of c, one byte each.
	 */
	public void writeBytes(char[] c, int len) {
		ensure(len);
		for (int i = 0; i < len; i++)
			buf[count++] = (byte) c[i];
	}

	/**
	 * Same as writeBytes(String).
	 */
	public void writeString(String s) {
		writeBytes(s);
	}

	/**
	 * Two bytes per char.
	 */
	public void writeChars(CharSequence s) {
		for (int i = 0; i < s.length(); i++)
			writeChar(s.charAt(i));
	}

	public void writeChars(char[] c) {
		writeChars(c, c.length);
	}

	public void writeChars(char[] c, int len) {
		for (int i = 0; i < len; i++)
			writeChar(c[i]);
	}

	/**
	 * The UTF-8 bytes of s, with no length before them.
	 */
	public void writeUTF(CharSequence s) {
		write(s.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * One byte per char, then a zero byte.
	 */
	public void writeCString(String s) {
		writeBytes(s);
		write(0);
	}

	/**
	 * As writeCString(String), but a String is written in UTF-8 when the Mkv supports Unicode, and
	 * an MkvUnicodeBuffer gives its bytes as they are.
	 */
	public void writeCString(CharSequence s) {
		if (s instanceof String && mkv != null && mkv.supportsUnicode())
			writeUTF(s);
		else
			writeBytes(s);
		write(0);
	}
}
