package com.selvolix.utils;

import com.selvolix.mkv.Mkv;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMembers;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * An unicode capable StringBuilder implementation that supports appending UTF-8 Strings and
 * comparing strings and UTF-8 Strings. It is aimed at UTF-8 writing. Internal storage is a byte
 * array (which is equivalent to a StringBuilder when writing non-unicode chars).
 */
@Keep
@KeepPublicClassMembers
public class MkvUnicodeBuffer implements CharSequence, Cloneable, Comparable {

	/**
	 * Only bytes[0, byteCount) is content. The array may be longer, and reset keeps it.
	 */
	private byte[] bytes;
	private int byteCount;
	/**
	 * In byte mode, 0 means the hash is not yet computed. hashCode ignores this field in unicode
	 * mode.
	 */
	private int hash;
	private static final byte[] EMPTY_BYTES = new byte[0];
	private final static Charset UTF8 = Charset.forName("UTF-8");

	private final Mkv mkv;
	private final boolean supportsUnicode;

	/**
	 * Construct a new MkvUnicodeBuffer.
	 * 
	 * @param supportsUnicode
	 */
	public MkvUnicodeBuffer(boolean supportsUnicode) {
		this(0, supportsUnicode);
	}

	/**
	 * Construct a new MkvUnicodeBuffer with the given capacity.
	 * 
	 * @param capacity
	 * @param supportsUnicode
	 */
	public MkvUnicodeBuffer(int capacity, boolean supportsUnicode) {
		mkv = null;
		this.supportsUnicode = supportsUnicode;
		byteCount = 0;
		hash = 0;
		if (capacity > 0) {
			bytes = new byte[capacity];
		} else {
			bytes = EMPTY_BYTES;
		}
	}

	/**
	 * Construct a new MkvUnicodeBuffer.
	 * 
	 * @param mkv
	 */
	public MkvUnicodeBuffer(Mkv mkv) {
		this(0, mkv);
	}

	/**
	 * Construct a new MkvUnicodeBuffer with the given capacity.
	 * 
	 * @param capacity
	 * @param mkv
	 */
	public MkvUnicodeBuffer(int capacity, Mkv mkv) {
		this.mkv = mkv;
		// A null mkv throws NullPointerException here. Later mode checks re-read mkv rather than
		// using this copy.
		supportsUnicode = mkv.supportsUnicode();
		byteCount = 0;
		hash = 0;
		if (capacity > 0) {
			bytes = new byte[capacity];
		} else {
			bytes = EMPTY_BYTES;
		}
	}

	/**
	 * Construct a new MkvUnicodeBuffer that is a copy of the given one.
	 * 
	 * @param s
	 */
	public MkvUnicodeBuffer(MkvUnicodeBuffer s) {
		mkv = s.mkv;
		supportsUnicode = s.supportsUnicode;
		// Cloned so the copy never shares storage with the source.
		bytes = s.bytes.clone();
		byteCount = s.byteCount;
		hash = s.hash;
	}

	private MkvUnicodeBuffer(MkvUnicodeBuffer s, int from, int to) {
		mkv = s.mkv;
		supportsUnicode = mkv != null ? mkv.supportsUnicode() : s.supportsUnicode;

		// In unicode mode, from and to are char indexes into the decoded text; in byte mode they
		// are byte indexes.
		if (supportsUnicodeMode()) {
			String str = s.toString();
			StringBuilder builder = new StringBuilder();
			for (int i = from; i < to; i++) {
				builder.append(str.charAt(i));
			}
			bytes = builder.toString().getBytes(UTF8);
			byteCount = bytes.length;
			hash = 0;
		} else {
			byteCount = to - from;
			bytes = new byte[byteCount];
			System.arraycopy(s.bytes, from, bytes, 0, byteCount);
			hash = 0;
		}
	}

	/* the Mkv setting wins over the flag given at construction */
	private final boolean supportsUnicodeMode() {
		if (mkv != null) {
			return mkv.supportsUnicode();
		} else {
			return supportsUnicode;
		}
	}

	private void growBuffer(int newChars) {
		// Callers must read byteCount before this call, because it is advanced here. The new array
		// is exactly the size needed, so each growing append copies the whole content.
		byteCount += newChars;
		if (byteCount > bytes.length) {
			byte[] temp = bytes;
			bytes = new byte[byteCount];
			System.arraycopy(temp, 0, bytes, 0, temp.length);
		}
	}

	/**
	 * Append the specified byte array.
	 * 
	 * @param buffer
	 */
	public void append(byte[] buffer) {
		int oldCount = byteCount;
		growBuffer(buffer.length);
		System.arraycopy(buffer, 0, bytes, oldCount, buffer.length);
		if (supportsUnicodeMode()) {
			hash = bytes.hashCode();
		} else {
			hash = 0;
		}
	}

	/**
	 * Append the specified CharSequence.
	 * 
	 * @param s
	 */
	public void append(CharSequence s) {
		if (s instanceof MkvUnicodeBuffer) {
			// The source is copied and trimmed to byteCount before growing, so appending a buffer
			// to itself reads its old content. Raw bytes are taken whatever either buffer's mode.
			append(Arrays.copyOf(((MkvUnicodeBuffer) s).bytes, ((MkvUnicodeBuffer) s).byteCount));
		} else if (supportsUnicodeMode()) {
			String ss = (s instanceof String) ? (String) s : s.toString();
			byte[] buffer = ss.getBytes(UTF8);
			append(buffer);
		} else if (s instanceof String) {
			String ss = (String) s;
			byte[] buffer = new byte[s.length()];
			// The deprecated getBytes keeps only the low eight bits of each char, as copyChars
			// does.
			ss.getBytes(0, s.length(), buffer, 0);
			append(buffer);
		} else {
			int oldCount = byteCount;
			hashCode();
			growBuffer(s.length());
			copyChars(s, oldCount);
		}
	}

	private void setChars(CharSequence s) {
		hash = 0;
		copyChars(s, 0);
	}

	/* copies chars of s into bytes[start..byteCount), updating the hash as it goes */
	private void copyChars(CharSequence s, int start) {
		for (int i = start, pos = 0; i < byteCount; i++, pos++) {
			bytes[i] = (byte) (s.charAt(pos) & 0xFF);
			hash = 31 * hash + (bytes[i] & 0xFF);
		}
	}

	/**
	 * Set from the given byte array. Resets hash.
	 * 
	 * @param buffer
	 * @param from
	 * @param len
	 */
	public void set(byte[] buffer, int from, int len) {
		byteCount = len;
		if (byteCount > bytes.length) {
			bytes = new byte[byteCount];
		}
		System.arraycopy(buffer, from, bytes, 0, len);
		hash = 0;
	}

	/**
	 * Sets this buffer's content from the specified string.
	 * 
	 * @param s
	 */
	public void set(CharSequence s) {
		if (s instanceof MkvUnicodeBuffer) {
			MkvUnicodeBuffer sb = (MkvUnicodeBuffer) s;
			byteCount = sb.byteCount;
			if (byteCount > bytes.length) {
				bytes = new byte[byteCount];
			}
			sb.getBytes(0, byteCount, bytes, 0);
			hash = sb.hash;
		} else if (supportsUnicodeMode()) {
			String ss = (s instanceof String) ? (String) s : s.toString();
			// Unlike the byte-mode path, this always replaces the array.
			bytes = ss.getBytes(UTF8);
			byteCount = bytes.length;
			hash = ss.hashCode();
		} else {
			byteCount = s.length();
			if (byteCount > bytes.length) {
				bytes = new byte[byteCount];
			}

			if (s instanceof String) {
				String ss = (String) s;
				ss.getBytes(0, byteCount, bytes, 0);
				// String.hashCode uses the same 31*h + c formula as hashCode(), so the two agree
				// when every char is at most 0xFF.
				hash = ss.hashCode();
			} else {
				setChars(s);
			}
		}
	}

	public void getBytes(int srcBegin, int srcEnd, byte[] dest, int dstBegin) {
		// srcEnd is exclusive and is not checked against byteCount.
		System.arraycopy(bytes, srcBegin, dest, dstBegin, srcEnd - srcBegin);
	}

	byte[] getByteArray() {
		// Returns the internal array itself, which may be longer than byteArrayLength().
		return bytes;
	}

	/**
	 * Compare with specified object.
	 * 
	 * @param obj
	 * 
	 * @return
	 */
	public int compareTo(Object obj) {
		if (!supportsUnicodeMode() && !(obj instanceof MkvUnicodeBuffer)) {
			CharSequence s = (CharSequence) obj;
			int len1 = byteCount;
			int len2 = s.length();
			int lim = len1 <= len2 ? len1 : len2;
			byte v1[] = bytes;
			int k = 0;
			while (k < lim) {
				// Bytes are read unsigned here so they match char values 0..255.
				char c1 = (char) (v1[k] & 0xFF);
				char c2 = s.charAt(k);
				if (c1 != c2) {
					return c1 - c2;
				}
				k++;
			}
			return len1 - len2;
		} else {

			byte v1[] = bytes;
			int len1 = byteCount;
			byte[] v2;
			int len2;

			if (obj instanceof MkvUnicodeBuffer) {
				MkvUnicodeBuffer uB = (MkvUnicodeBuffer) obj;
				v2 = uB.bytes;
				len2 = uB.byteCount;
			} else if (obj instanceof String) {
				v2 = ((String) obj).getBytes(UTF8);
				len2 = v2.length;
			} else {
				String str = ((CharSequence) obj).toString();
				v2 = str.getBytes(UTF8);
				len2 = v2.length;
			}

			int lim = len1 <= len2 ? len1 : len2;
			int k = 0;
			while (k < lim) {
				if (v1[k] != v2[k]) {
					// Java bytes are signed, so any byte of 0x80 or above, which includes every
					// non-ASCII UTF-8 byte, sorts below ASCII.
					return v1[k] - v2[k];
				}
				k++;
			}
			return len1 - len2;
		}
	}

	/**
	 * Set this buffer's content with the specified CharSequence. Returns true if the content
	 * changed.
	 * 
	 * @param s
	 * 
	 * @return
	 */
	public boolean setAndTest(CharSequence s) {
		byte[] other;
		int otherLength;

		if (s instanceof MkvUnicodeBuffer) {
			MkvUnicodeBuffer uB = (MkvUnicodeBuffer) s;
			other = uB.bytes;
			otherLength = uB.byteCount;
		} else if (!supportsUnicodeMode()) {
			String ss = s.toString();
			other = new byte[ss.length()];
			ss.getBytes(0, ss.length(), other, 0);
			otherLength = other.length;
		} else if (s instanceof String) {
			// The argument is UTF-8 encoded here in unicode mode.
			other = ((String) s).getBytes(UTF8);
			otherLength = other.length;
		} else {
			other = s.toString().getBytes(UTF8);
			otherLength = other.length;
		}

		if (byteCount != otherLength) {
			// If different lengths, we have nothing to do other than copying
			set(s);
			return true;
		} else {
			// Here we have to look byte by byte to know if other=mine.
			int i = otherLength - 1;
			// Scans from the end. At the first difference everything above i already matches, so
			// only [0, i] is copied.
			while (i >= 0) {
				if (other[i] != bytes[i]) {
					// The characters differ, set and break
					hash = 0;
					while (i >= 0) {
						bytes[i] = other[i];
						i--;
					}
					return true;
				}
				i--;
			}
		}
		return false;
	}

	/**
	 * Clear internal buffer and reset hash.
	 */
	public void reset() {
		byteCount = 0;
		hash = 0;
	}

	/**
	 * Get the length of the byte array(!). The return value does not have to be the number of unicode chars(!).
	 * 
	 * @return the length
	 */
	public int byteArrayLength() {
		return byteCount;
	}

	@Override
	public int length() {
		if (supportsUnicodeMode()) {
			// Decodes the whole buffer on every call, as charAt does, so looping over charAt takes
			// quadratic time.
			return new String(bytes, 0, byteCount, UTF8).length();
		} else {
			return byteCount;
		}
	}

	@Override
	public char charAt(int index) {
		if (supportsUnicodeMode()) {
			return new String(bytes, 0, byteCount, UTF8).charAt(index);
		} else {
			return (char) (0xFF & bytes[index]);
		}
	}

	@Override
	public int hashCode() {
		if (supportsUnicodeMode()) {
			return new String(bytes, 0, byteCount, UTF8).hashCode();
		} else {
			// Content whose hash is 0 is recomputed on every call.
			if (hash == 0) {
				int h = 0;
				for (int i = 0; i < byteCount; i++) {
					h = 31 * h + (bytes[i] & 0xFF);
				}
				hash = h;
			}
			return hash;
		}
	}

	@Override
	public boolean equals(final Object anObject) {
		if (anObject == null) {
			return false;
		} else if (this == anObject) {
			return true;
		} else if (supportsUnicodeMode()) {
			// Compares with any object's toString, so a String with the same text is equal.
			return new String(bytes, 0, byteCount, UTF8).equals(anObject.toString());
		} else if (anObject instanceof CharSequence) {
			CharSequence tocomp = (CharSequence) anObject;
			if (byteCount == tocomp.length()) {
				// Compares unsigned-byte chars, starting from the end.
				for (int i = (byteCount - 1); i >= 0; i--) {
					if (charAt(i) != tocomp.charAt(i)) {
						return false;
					}
				}
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Return the value of this buffer as a String.
	 * 
	 * @return
	 */
	public String toString() {
		if (byteCount > 0) {
			// In byte mode, the deprecated String constructor with a high byte of 0 maps each byte
			// to the char with the same unsigned value, reversing the low-eight-bit copy made by
			// set.
			if (supportsUnicodeMode()) {
				return new String(bytes, 0, byteCount, UTF8);
			} else {
				// use deprecated constructor
				return new String(bytes, 0, 0, byteCount);
			}
		} else {
			return "";
		}
	}

	@Override
	public final Object clone() {
		return new MkvUnicodeBuffer(this);
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		return new MkvUnicodeBuffer(this, start, end);
	}
}
