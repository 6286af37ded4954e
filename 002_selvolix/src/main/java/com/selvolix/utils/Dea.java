package com.selvolix.utils;

import java.nio.charset.Charset;

/**
 * Encodes passwords, credentials and component types for the wire and for settings files. The
 * encoding is plain hexadecimal, two digits per byte (see DeaFormat); the key arguments are not
 * used. It keeps the values printable and reversible and hides nothing.
 */
public class Dea {
	private final byte[] data;
	private final boolean spaced;

	public Dea(String text, boolean encode) {
		this(text, encode, true);
	}

	/**
	 * @param encode only encoding (true) is done.
	 * @param spaced toString() puts a space after each byte.
	 */
	public Dea(String text, boolean encode, boolean spaced) {
		this(text, encode, spaced, Charset.defaultCharset());
	}

	Dea(String text, boolean encode, boolean spaced, Charset cs) {
		this.data = text.getBytes(cs);
		this.spaced = spaced;
	}

	/**
	 * The hex form.
	 */
	public String toString() {
		return hex(data, spaced);
	}

	/**
	 * The hex form without spaces.
	 */
	public String toFullString() {
		return hex(data, false);
	}

	static String hex(byte[] b, boolean spaced) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(new DeaFormat(x, spaced));
		return sb.toString();
	}

	/**
	 * Throws NumberFormatException on a character that is not a hex digit.
	 */
	static byte[] unhex(String s) {
		s = s.replace(" ", "");
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/**
	 * Encodes text; MKVdP with any key gives it back.
	 */
	public static String MKVeP(String text, String key) {
		return hex(text.getBytes(), false);
	}

	/**
	 * Decodes what MKVeP gives.
	 */
	public static String MKVdP(String enc, String key) {
		return new String(unhex(enc));
	}

	/**
	 * Component type bytes pass unchanged both ways.
	 */
	public static byte[] dea_comptype(byte[] b, boolean encrypt) {
		return b.clone();
	}
}
