package com.selvolix.robotframework.ionbotlibrary.application;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A TimeParser converts time units to milliseconds.
 * <br>
 * 
 * <li>Valid units are ms and seconds</li>
 * 
 * <h3>Valid example inputs:</h3>
 * 
 * <pre>
 * 1s
 * 133ms
 * 1500ms
 * 2300s
 * 34s
 * </pre>
 * 
 */
public final class TimeParser implements ITimeParser {

	/**
	 * The whole string must match: digits, optional whitespace, then a unit ending in s. So "9 s"
	 * and "1300ms" pass, but "1.5s" or "-1s" throw.
	 */
	private static final Pattern PATTERN = Pattern.compile("(\\d+)\\s*([m]*s)");

	/** {@inheritDoc} */

	@Override
	public long parse(String strTime) {

		final Matcher matcher = TimeParser.PATTERN.matcher(strTime);
		if (!matcher.matches()) {
			throw new IllegalArgumentException("Invalid time string {" + strTime
					+ "}. Valid time strings are 1s, 9 s, 1300ms, 2120 ms");
		}

		final String amount = matcher.group(1);
		final String unit = matcher.group(2);

		// Long.valueOf throws NumberFormatException when the digit run is beyond long range.
		long result = Long.valueOf(amount);
		// Only a plain "s" is scaled, so "34s" gives 34000. Any other matched unit is returned as
		// given, so "1500ms" gives 1500.
		if (unit.equalsIgnoreCase("s")) {
			result = result * 1000;
		}

		return result;
	}

}
