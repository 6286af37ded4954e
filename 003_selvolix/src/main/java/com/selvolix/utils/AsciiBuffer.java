/*
 * Holds a reusable byte array plus a logical length, so text can be reloaded through assign,
 * setChars or setIfChanged without a new allocation whenever it fits the current capacity. Reads
 * such as charAt, indexOf, compareTo and equals widen each byte back to a char in 0–255. A cached
 * hash is zeroed whenever the content changes and recomputed lazily by hashCode.
 */
package com.selvolix.utils;

import java.nio.charset.Charset;

/**
 * Reusable, mutable CharSequence that stores each character as a single byte
 * (low 8 bits of the char).
 */
public class AsciiBuffer implements CharSequence, Cloneable, Comparable {
	private static final byte[] EMPTY_BYTES = new byte[0];
	/**
	 * Capacity may exceed length, and bytes past length are leftovers from earlier content.
	 */
	private byte[] bytes = EMPTY_BYTES;
	private int length = 0;
	/**
	 * Zero means not yet computed, so content whose real hash is 0 is simply recomputed on every
	 * hashCode call.
	 */
	private int hash = 0;

	public AsciiBuffer() {
	}

	public AsciiBuffer(int size) {
		if (size > 0)
			bytes = new byte[size];
	}

	public AsciiBuffer(AsciiBuffer s) {
		// Copies the whole array, including any bytes beyond length.
		bytes = s.bytes.clone();
		length = s.length;
		hash = s.hash;
	}

	private AsciiBuffer(AsciiBuffer s, int from, int to) {
		length = to - from;
		bytes = new byte[length];
		System.arraycopy(s.bytes, from, bytes, 0, length);
		hash = 0;
	}

	public void assign(byte[] buffer, int from, int len) {
		this.length = len;
		// The array only grows and never shrinks, so a buffer reused for shorter data keeps its
		// larger array.
		if (len > this.bytes.length) {
			this.bytes = new byte[len];
		}
		System.arraycopy(buffer, from, this.bytes, 0, len);
		this.hash = 0;
	}

	/**
	 * The caller must already have set length and ensured capacity, as setChars does; the hash is
	 * built in the same pass that copies the bytes.
	 */
	void fillFromChars(CharSequence s) {
		hash = 0;
		for (int i = 0; i < length; i++) {
			this.bytes[i] = (byte) (s.charAt(i) & 0xFF);
			this.hash = 31 * this.hash + (bytes[i] & 0xFF);
		}
	}

	public void setChars(CharSequence s) {
		int slen = s.length();
		this.length = slen;
		if (slen > this.bytes.length) {
			this.bytes = new byte[slen];
		}
		if (s instanceof String) {
			String ss = (String) s;
			// This String overload keeps the low 8 bits of each char, and the String's own hash is
			// reused instead of a second pass.
			ss.getBytes(0, slen, this.bytes, 0);
			this.hash = ss.hashCode();
		} else if (s instanceof AsciiBuffer) {
			AsciiBuffer sb = (AsciiBuffer) s;
			sb.copyBytes(0, slen, this.bytes, 0);
			this.hash = sb.hash;
		} else {
			fillFromChars(s);
		}
	}

	public void copyBytes(int srcBegin, int srcEnd, byte[] dest, int dstBegin) {
		System.arraycopy(this.bytes, srcBegin, dest, dstBegin, srcEnd - srcBegin);
	}

	public int compareTo(Object obj) {
		CharSequence s = (CharSequence) obj;
		int len1 = this.length;
		int len2 = s.length();
		int lim = Math.min(len1, len2);
		byte v1[] = this.bytes;

		int k = 0;
		// Example: comparing "ab" with "abc" matches two chars, then returns 2 - 3 = -1.
		while (k < lim) {
			char c1 = (char) (v1[k] & 0xFF);
			char c2 = s.charAt(k);
			if (c1 != c2) {
				return c1 - c2;
			}
			k++;
		}
		return len1 - len2;
	}

	public boolean setIfChanged(CharSequence s) {
		int slen = s.length();
		if (this.length != slen) {
			setChars(s);
			return true;
		}
		// Scans from the end, so at the first mismatch at i the positions above i already match
		// and only 0..i are rewritten.
		for (int i = slen - 1; i >= 0; i--) {
			byte ch = (byte) (s.charAt(i) & 0xFF);
			if (ch != this.bytes[i]) {
				this.hash = 0;
				for (; i >= 0; i--) {
					this.bytes[i] = (byte) (s.charAt(i) & 0xFF);
				}
				return true;
			}
		}
		return false;
	}

	public void clear() {
		length = 0;
		hash = 0;
	}

	public int length() {
		return length;
	}

	public int indexOf(int value, int startpos) {
		for (int i = startpos; i < this.length; i++) {
			if ((this.bytes[i] & 0xFF) == value)
				return i;
		}
		return -1;
	}

	public int lastIndexOf(int value, int startpos) {
		// startpos is not clamped to length, so it must lie below the array's capacity.
		for (int i = startpos; i >= 0; i--) {
			if ((this.bytes[i] & 0xFF) == value)
				return i;
		}
		return -1;
	}

	public int countOf(int value) {
		int res = 0;
		for (int i = 0; i < this.length; i++) {
			if ((this.bytes[i] & 0xFF) == value)
				res++;
		}
		return res;
	}

	public String substring(int start, int end) {
		// This String constructor puts a high byte (0 here) on each byte, so every byte becomes a
		// char in 0–255.
		return new String(this.bytes, 0, start, end - start);
	}

	public char charAt(int index) {
		return (char) (0xFF & this.bytes[index]);
	}

	public CharSequence subSequence(int start, int end) {
		return new AsciiBuffer(this, start, end);
	}

	public String toString() {
		if (length > 0) {
			return new String(this.bytes, 0, length, Charset.defaultCharset());
		}
		return "";
	}

	public byte[] getBytes() {
		return this.bytes;
	}

	/** Computes the hashcode. The implementation traces the
	 * java.lang.String hashcode, applied to the underlying ascii chars. */
	public int hashCode() {
		int h = 0;

		if (this.hash == 0) {
			for (int i = 0; i < length; i++) {
				h = 31 * h + (this.bytes[i] & 0xFF);
			}
			this.hash = h;
		}

		return this.hash;
	}

	public boolean equals(Object anObject) {
		if (this == anObject)
			return true;

		if (anObject instanceof CharSequence) {
			CharSequence tocomp = (CharSequence) anObject;
			if (this.length == tocomp.length()) {
				// Both sides go through charAt, so any CharSequence with the same chars and length
				// counts as equal.
				for (int i = length - 1; i >= 0; i--) {
					if (this.charAt(i) != tocomp.charAt(i))
						return false;
				}
				return true;
			}
		}

		return false;
	}

	/** Optimized version for .equals(String) */
	public boolean equalsString(String str) {
		if (this.length == str.length()) {
			for (int i = length - 1; i >= 0; i--) {
				if (this.charAt(i) != str.charAt(i))
					return false;
			}
			return true;
		}

		return false;
	}

	public final Object clone() {
		return new AsciiBuffer(this);
	}

}
