package com.selvolix.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * A record string field updated in byte mode (full_unicode_support 0), as a supply does.
 */
class MkvUnicodeBufferTest {

	@Test
	void byteModeUpdateKeepsOneBytePerChar() {
		MkvUnicodeBuffer field = new MkvUnicodeBuffer(false);
		field.set("abcd");
		// "ab\u00e9" is four bytes in UTF-8, as long as the old value
		assertTrue(field.setAndTest("ab\u00e9"));
		assertEquals("ab\u00e9", field.toString());
	}
}
