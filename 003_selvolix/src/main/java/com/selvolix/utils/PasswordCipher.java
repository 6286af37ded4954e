package com.selvolix.utils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Dea under the names the 1.6.7 engine uses: the same plain hexadecimal encoding.
 */
public class PasswordCipher extends Dea {

	/**
	 * The charset a password is turned into bytes with: the platform default or UTF-8.
	 */
	public enum CharsetMode {
		DEFAULT, UTF8
	}

	public PasswordCipher(String text, boolean encode, boolean spaced) {
		super(text, encode, spaced);
	}

	public PasswordCipher(String text, boolean encode, CharsetMode mode) {
		super(text, encode, true, mode == CharsetMode.UTF8 ? StandardCharsets.UTF_8 : Charset.defaultCharset());
	}

	/**
	 * The hex form without spaces, as sent after "mkvdes:".
	 */
	public String encode() {
		return toFullString();
	}

	public static byte[] encrypt(byte[] b, boolean encrypt) {
		return dea_comptype(b, encrypt);
	}
}
