package com.selvolix.utils;

import com.selvolix.mkv.Mkv;

/**
 * OutputByteBuffer under the names the 1.6.7 engine uses, plus the writers only it needs.
 */
public class MkvDataOutput extends OutputByteBuffer {

	public MkvDataOutput(Mkv mkv) {
		super(mkv);
	}

	public MkvDataOutput(int size, Mkv mkv) {
		super(size, mkv);
	}

	public byte[] getBuffer() {
		return getByteArray();
	}

	public int remaining() {
		return available();
	}

	public void writeAscii(CharSequence s) {
		writeBytes(s);
	}

	public void writeAscii(char[] c) {
		writeBytes(c);
	}

	public void writeAscii(char[] c, int len) {
		writeBytes(c, len);
	}

	public void writeCharArray(char[] c) {
		writeBytes(c);
	}

	public void writeCharArrayLen(char[] c, int len) {
		writeBytes(c, len);
	}

	public void writeUtf16(char[] c) {
		writeChars(c);
	}

	public void writeUtf16(char[] c, int len) {
		writeChars(c, len);
	}

	public void writeUtf16Sequence(CharSequence s) {
		writeChars(s);
	}

	public void writeUtf8String(CharSequence s) {
		writeUTF(s);
	}

	/**
	 * Copies the next len bytes of in (fewer if in ends first), and consumes them.
	 */
	public void writeFromLen(BinaryReader in, int len) {
		copy(in, len);
	}
}
