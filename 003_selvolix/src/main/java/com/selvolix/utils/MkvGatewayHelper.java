/*
 * Checks user credentials against properties entries keyed "mkv.<user>" and produces encoded
 * values through PasswordCipher.
 */
package com.selvolix.utils;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.Properties;

@Keep
@KeepPublicClassMemberNames
public class MkvGatewayHelper {

	/**
	 * Stored values are compared with the cipher's string form minus its last three characters.
	 */
	private static String encodePasswordForCheck(String plaintext) {
		String encoded = new PasswordCipher(plaintext, true, false).toString();
		/* drop the last three characters */
		encoded = encoded.substring(0, encoded.length() - 3);
		return encoded;
	}

	public static boolean checkUserToolCredentials(Properties props, String user, String password)
			throws NullPointerException {

		// All three arguments are required; a user with no property yields false, and both sides
		// are trimmed before comparing.
		if (props == null || user == null || password == null) {
			throw new NullPointerException();
		}

		String key = "mkv." + user;
		String val = props.getProperty(key);
		return (val != null && val.trim().equals(encodePasswordForCheck(password).trim())) ? true : false;
	}

	public static String getEncryptedPassword(String password) throws NullPointerException {
		if (password == null) {
			throw new NullPointerException();
		}

		String encoded = new PasswordCipher(password, true, false).toString();
		encoded = encoded.substring(0, encoded.length());
		return encoded.trim();
	}

	@Keep
	static byte[] getEncryptedComponentType(String componentType) {
		// getBytes() uses the platform default charset, so the encrypted bytes depend on it.
		return PasswordCipher.encrypt(componentType.getBytes(), true);
	}

}
