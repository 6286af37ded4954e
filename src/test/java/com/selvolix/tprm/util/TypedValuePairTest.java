/*
 * Checks the registry of logical dates in UtilDate and how TypedValuePair turns type/value pairs
 * into values, resolving "D" values through that same registry.
 */
package com.selvolix.tprm.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Typed keyword arguments ("S", "I", "T", "D" pairs) and the logical dates behind "D" values. (The
 * keyword layer's own exceptions log through the started engine, so their paths are left to the
 * Robot suites.)
 */
class TypedValuePairTest {

	/**
	 * A shared instance: what the first test registers here is what getTypedValues resolves in the
	 * second, so everything is unregistered after each test to keep cases apart.
	 */
	final UtilDate dates = UtilDate.Instance();

	@AfterEach
	void forgetDates() {
		dates.unRegisterAllLogicalDates();
	}

	@Test
	void logicalDatesWinOverLiteralsAndEachDateFormatIsRead() throws Exception {
		// Entries are name then date, and a date may be given as a numeric string. A repeated
		// "T+1" replaces the earlier one (20131012 wins). The trailing "dangling" name with no
		// value is dropped without error.
		dates.registerLogicalDates(new Object[] { "T", 20131010, "T+1", "20131011", "T+1", 20131012, "dangling" });
		dates.registerLogicalDates(new Object[] { "20140101", 20131231 });
		assertEquals(20131010, dates.getDate("T"));
		assertEquals(20131012, dates.getDate("T+1"));
		assertEquals(20131231, dates.getDate("20140101"));
		// "None" and the empty string both give 0.
		assertEquals(0, dates.getDate("None"));
		assertEquals(0, dates.getDate(""));
		assertEquals(20151010, dates.getDate("2015-10-10"));
		// Slash dates read month first, and two-digit years land in 1999 for 99 and 2000 for 00.
		assertEquals(20150102, dates.getDate("1/2/2015"));
		assertEquals(20100101, dates.getDate("1-Jan-2010"));
		assertEquals(19990315, dates.getDate("15-Mar-99"));
		assertEquals(20000101, dates.getDate("1-Jan-00"));
		assertEquals(20151010, dates.getDate("20151010"));
		dates.unRegisterLogicalDates(new Object[] { "20140101", "T" });
		assertEquals(20140101, dates.getDate("20140101"));
		// A date value that is not a number fails registration with NumberFormatException.
		assertThrows(NumberFormatException.class, () -> dates.registerLogicalDates(new Object[] { "X", "soon" }));
	}

	@Test
	void typedPairsBecomeValuesAndBadPairsFail() throws Exception {
		dates.registerLogicalDates(new Object[] { "T+1", 20131011 });
		// "I" parses "5" to 5, a "Time" pair keeps its integer 7, and "D" resolves either the
		// logical name T+1 or the ISO literal.
		assertArrayEquals(new Object[] { "foo", 5, 7, 20131011, 20151010 }, TypedValuePair.getTypedValues(
				new Object[] { "S", "foo", "I", "5", "Time", 7, "D", "T+1", "D", "2015-10-10" }));
		// "I" takes whole numbers only, so "5.5" throws.
		assertThrows(NumberFormatException.class, () -> TypedValuePair.getTypedValues(new Object[] { "I", "5.5" }));
	}
}
