package com.selvolix.utils;

/**
 * Small text helpers.
 */
public final class TextUtil {

	private TextUtil() {
	}

	/**
	 * Returns how many times c occurs in s.
	 */
	public static int countOccurrences(String s, char c) {
		int n = 0;
		for (int i = s.indexOf(c); i >= 0; i = s.indexOf(c, i + 1))
			n++;
		return n;
	}
}
