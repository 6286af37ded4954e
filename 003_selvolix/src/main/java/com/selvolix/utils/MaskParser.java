package com.selvolix.utils;

/**
 * Reads a byte mask from its text form, the one BitMaskUtil.toBinaryString(byte[]) writes:
 * character i is bit i, '1' when set.
 */
public final class MaskParser {

	private MaskParser() {
	}

	public static byte[] parse(String text) {
		byte[] mask = new byte[(text.length() + 7) >> 3];
		for (int i = 0; i < text.length(); i++)
			if (text.charAt(i) == '1')
				BitMaskUtil.set(mask, i);
		return mask;
	}
}
