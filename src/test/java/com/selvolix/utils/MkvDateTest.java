/*
 * Checks MkvDate's formatting of millisecond times of day as HH:mm:ss:mmm, of minute offsets as
 * signed HH:MM, and the packed local timestamp.
 */
package com.selvolix.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Times as the engine writes them into its tables, system messages and log lines.
 */
class MkvDateTest {

	@Test
	void timesAndZoneOffsetsAreFormattedFieldByField() {
		assertEquals("01:02:03:004", MkvDate.formatTime(3723004L));
		// 86399999.9 truncates to 999 ms, 86400050 wraps past midnight to 00:00:00:050, and a
		// negative time gives "".
		assertEquals("23:59:59:999", MkvDate.formatTime(86399999.9));
		assertEquals("00:00:00:050", MkvDate.formatTime(86400050L));
		assertEquals("", MkvDate.formatTime(-1L));
		assertEquals("+05:30", MkvDate.formatOffset(330));
		assertEquals("-03:30", MkvDate.formatOffset(-210));
		assertEquals("-00:45", MkvDate.formatOffset(-45));
		// The timestamp packs HHmmsscc as digits, so hours, minutes and seconds are checked one
		// field at a time.
		int stamp = MkvDate.getLTimestamp();
		assertTrue(stamp >= 0 && stamp / 1000000 < 24 && stamp / 10000 % 100 < 60 && stamp / 100 % 100 < 60, "HHmmsscc");
	}
}
