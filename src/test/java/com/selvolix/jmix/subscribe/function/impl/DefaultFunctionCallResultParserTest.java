package com.selvolix.jmix.subscribe.function.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DefaultFunctionCallResultParserTest {

	@Test
	void headerSplitsAtTheFirstColon() {
		DefaultFunctionCallResultParser p = new DefaultFunctionCallResultParser();
		assertEquals(0, p.getReturnCode("0:OK"));
		assertEquals("OK", p.getReturnMessage("0:OK"));
		assertEquals(-12, p.getReturnCode(" -12 :bad:x"));
		assertEquals("bad:x", p.getReturnMessage(" -12 :bad:x"));
		assertEquals(-1, p.getReturnCode("done:x"));
		assertEquals("", p.getReturnMessage("no colon"));
	}
}
