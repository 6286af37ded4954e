/*
 * Checks how IontesterResult splits a reply supply: the first field, "code:message", gives the
 * result code and message, and any later fields become typed extra results. A helper wraps the
 * fields in a minimal function-call event, so each case is one call with literal fields.
 */
package com.selvolix.robotframework.iontesterbot.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvolix.mkv.MkvFunction;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.events.MkvFunctionCallEvent;
import com.selvolix.mkv.helper.MkvSupplyFactory;
import com.selvolix.robotframework.iontesterbot.application.IontesterResult.EXTRA_RESULT_TYPE;

import org.junit.jupiter.api.Test;

/**
 * The "code:message" reply of a tester command as the function-call listener receives it.
 */
class IontesterResultTest {

	/**
	 * The anonymous event answers with fixed values and ignores setResult and setError. The
	 * assertions therefore rest only on the supply built from the given fields, and the third
	 * constructor argument is passed as null.
	 */
	static IontesterResult reply(Object... fields) {
		return new IontesterResult(new MkvFunctionCallEvent() {
			public MkvFunction getFunction() { return null; }
			public int getId() { return 0; }
			public String getCaller() { return "caller"; }
			public String getRemote() { return ""; }
			public MkvSupply getArgs() { return null; }
			public void setResult(MkvSupply supply) { }
			public void setError(byte errNo, String errMsg) { }
		}, MkvSupplyFactory.create(fields), null);
	}

	@Test
	void replySplitsIntoCodeMessageAndExtraResults() throws Exception {
		// The extras are counted without the first field and indexed from 0: 42 is INTEGER at 0,
		// "text" is at 1 and 1.5 is at 2. Asking for index 3 throws IndexOutOfBoundsException, and
		// dumpResult must run without throwing.
		IontesterResult ok = reply("0:done", 42, "text", 1.5);
		assertTrue(ok.isSuccessfull());
		assertEquals("done", ok.get_resultMsg());
		assertEquals(3, ok.getExtraResultNumber());
		assertEquals(EXTRA_RESULT_TYPE.INTEGER, ok.getExtraResultType(0));
		assertEquals(42, ok.getExtraResultInt(0));
		assertEquals("text", ok.getExtraResultString(1));
		assertEquals(1.5, ok.getExtraResultDouble(2));
		assertThrows(IndexOutOfBoundsException.class, () -> ok.getExtraResultType(3));
		ok.dumpResult();

		// Only the first colon splits: "-1:bad:x" gives code -1 and message "bad:x". A non-zero
		// code is not successful, and a bare "0" with no colon still gives code 0.
		IontesterResult failed = reply("-1:bad:x");
		assertFalse(failed.isSuccessfull());
		assertEquals(-1, failed.get_resultCode());
		assertEquals("bad:x", failed.get_resultMsg());
		assertEquals(0, reply("0").get_resultCode());

		// Text with no numeric code sets the format-exception flag, falls back to code -1 and
		// keeps the whole text as the message. dumpResult must still work on it.
		IontesterResult malformed = reply("oops", 5);
		assertTrue(malformed.is_caughtFormatException());
		assertEquals(-1, malformed.get_resultCode());
		assertEquals("oops", malformed.get_resultMsg());
		malformed.dumpResult();
	}
}
