package com.selvolix.utils;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Text forms of the name and id collections that the entitlement log lines show.
 */
public final class PlatformConnection {

	private PlatformConnection() {
	}

	/**
	 * Joins the elements with ","; null gives "".
	 */
	public static String join(Collection<?> items) {
		return items == null ? "" : items.stream().map(String::valueOf).collect(Collectors.joining(","));
	}

	public static String format(Collection<?> items) {
		return join(items);
	}

	public static String toDisplayString(Collection<?> items) {
		return join(items);
	}
}
