package com.selvolix.utils;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.exceptions.MkvException;

import java.nio.charset.StandardCharsets;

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

	/**
	 * The bytes writeZeroTerminated writes for s, the zero byte included.
	 */
	public static int encodedLength(CharSequence s, boolean unicode) {
		if (s instanceof MkvUnicodeBuffer)
			return ((MkvUnicodeBuffer) s).byteArrayLength() + 1;
		if (unicode && s instanceof String)
			return ((String) s).getBytes(StandardCharsets.UTF_8).length + 1;
		return s.length() + 1;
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

	public void writeZeroTerminated(CharSequence s) {
		writeCString(s);
	}

	public void writeUnicodeBuffer(MkvUnicodeBuffer s) {
		writeCString(s);
	}

	public void writeUnicodeBufferRaw(MkvUnicodeBuffer s) {
		writeBytes(s);
	}

	public void writeBufferContents(MkvDataOutput b) {
		write(b);
	}

	public void writeIntArray(int[] v) {
		writeInts(v);
	}

	/**
	 * Copies the next len bytes of in (fewer if in ends first), and consumes them.
	 */
	public void writeFromLen(BinaryReader in, int len) {
		copy(in, len);
	}

	/**
	 * Writes the length and the ints of an int array field. The compact form, which only the 1.6.7
	 * reader (BinaryReader.readIntArrayWithMask) takes, is -(n+1) for n non-zero ints, a byte
	 * giving the header length, a header with one bit per int (most significant first) set for the
	 * non-zero ones, then those n ints.
	 */
	public void writeMaskedInts(boolean compact, int[] mask) {
		if (!compact) {
			writeInt(mask.length * 4);
			writeInts(mask);
			return;
		}
		byte[] head = new byte[(mask.length + 7) >> 3];
		int n = 0;
		for (int i = 0; i < mask.length; i++)
			if (mask[i] != 0) {
				head[i >> 3] |= 0x80 >>> (i & 7);
				n++;
			}
		writeInt(-(n + 1));
		writeByte(head.length);
		write(head);
		for (int v : mask)
			if (v != 0)
				writeInt(v);
	}

	/**
	 * Writes the set fields of sup as four fields from fId on, as function call arguments go: the
	 * count (int), then the type bytes, the lengths (ints) and the values. Strings are written with
	 * their zero byte, in UTF-8 if unicode.
	 */
	public void writeSupplyRecord(MkvSupply sup, int fId, boolean unicode) throws MkvException {
		OutputByteBuffer types = new OutputByteBuffer(64, null);
		OutputByteBuffer lens = new OutputByteBuffer(64, null);
		OutputByteBuffer values = new OutputByteBuffer(256, null);
		int argc = 0;
		for (int i = sup.firstIndex(); i >= 0; i = sup.nextIndex(i), argc++) {
			int type = sup.getType(i).intValue();
			int start = values.size();
			types.writeByte(type);
			if (type == 0) {
				CharSequence s = sup.getCharSequence(i);
				if (unicode && s instanceof String)
					values.writeUTF(s);
				else
					values.writeBytes(s);
				values.writeByte(0);
			} else if (type == 1) {
				values.writeDouble(sup.getDouble(i));
			} else {
				values.writeInt(sup.getInt(i));
			}
			lens.writeInt(values.size() - start);
		}
		writeByte(fId);
		writeInt(4);
		writeInt(argc);
		OutputByteBuffer[] parts = { types, lens, values };
		for (OutputByteBuffer p : parts) {
			writeByte(++fId);
			writeInt(p.size());
			write(p);
		}
	}
}
