/*
 * Writes log data straight to a RandomAccessFile positioned at its end, counting the bytes
 * written. Every write method passes its byte length to beforeWrite before touching the file. When
 * a write would push the file past maxSize, the file is first archived through
 * AsyncLogFileWriter.archiveFile and then reopened at the same path. isReady reports each rotation
 * once.
 */
package com.selvolix.utils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicBoolean;

public class SyncLogFile implements  FlaggedDataOutput {

	private RandomAccessFile file;
	private long currentSize;
	private long maxSize;
	private final String path;
	private final String mode;

	private AtomicBoolean rolledOver = new AtomicBoolean(false);

	public SyncLogFile(String path, String mode, long maxSize)
			throws IOException {
		this.path = path;
		this.mode = mode;
		this.maxSize = maxSize;

		open();
	}

	/**
	 * currentSize starts from the length of the file on disk, so an existing file's bytes count
	 * toward maxSize, and the seek makes writes append.
	 */
	final void open() throws IOException {
		file = new RandomAccessFile(path, mode);
		currentSize = file.length();
		file.seek(currentSize);
	}

	public final void close() throws IOException {
		currentSize = 0;
		file.close();
	}

	/**
	 * If archiving fails, the file is reopened before the exception is thrown, so later writes
	 * still have an open file. beforeWrite then neither sets the rolled-over flag nor counts the
	 * bytes.
	 */
	final void rotate() throws IOException {
		close();
		if (!AsyncLogFileWriter.archiveFile(path)) {
			open();
			throw new IOException("Could not rename " + path);
		}
		open();
	}

	// Rotates the file first when the write would exceed maxSize
	final void beforeWrite(int length) throws IOException {
		// A maxSize of zero or less turns rotation off. For example, with maxSize 100, currentSize
		// 98 and length 4, the total is 102, which exceeds 100, so the file rotates and
		// currentSize becomes the reopened file's length plus 4.
		if (maxSize > 0 && (currentSize + length) > maxSize) {
			rotate();
			rolledOver.set(true);
		}

		currentSize += length;
	}


	@Override
	public void write(int b) throws IOException {
		beforeWrite(1);
		file.write(b);
	}

	@Override
	public void write(byte[] b) throws IOException {
		beforeWrite(b.length);
		file.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		beforeWrite(len);
		file.write(b, off, len);
	}

	@Override
	public void writeBoolean(boolean v) throws IOException {
		beforeWrite(1);
		file.writeBoolean(v);
	}

	@Override
	public void writeByte(int v) throws IOException {
		beforeWrite(1);
		file.writeByte(v);
	}

	@Override
	public void writeShort(int v) throws IOException {
		beforeWrite(2);
		file.writeShort(v);
	}

	@Override
	public void writeChar(int v) throws IOException {
		beforeWrite(2);
		file.writeChar(v);
	}

	@Override
	public void writeInt(int v) throws IOException {
		beforeWrite(4);
		file.writeInt(v);
	}

	@Override
	public void writeLong(long v) throws IOException {
		beforeWrite(8);
		file.writeLong(v);
	}

	@Override
	public void writeFloat(float v) throws IOException {
		beforeWrite(4);
		file.writeFloat(v);
	}

	@Override
	public void writeDouble(double v) throws IOException {
		beforeWrite(8);
		file.writeDouble(v);
	}

	@Override
	public void writeBytes(String s) throws IOException {
		beforeWrite(s.length());
		file.writeBytes(s);
	}

	@Override
	public void writeChars(String s) throws IOException {
		// RandomAccessFile.writeChars writes two bytes for each char, which is why the length is
		// doubled.
		beforeWrite(s.length() * 2);
		file.writeChars(s);
	}

	@Override
	public void writeUTF(String s) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isReady() {
		// compareAndSet lets only one caller see true for each rotation and clears the flag in the
		// same step.
		return rolledOver.compareAndSet(true, false);
	}
}
