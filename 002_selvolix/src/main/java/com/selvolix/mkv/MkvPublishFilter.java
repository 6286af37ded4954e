package com.selvolix.mkv;

import com.selvolix.utils.AsciiBuffer;
import com.selvolix.utils.MkvStringBuffer;

/**
 * The publish filter (a NameFilter) under the names the 1.3.x engine uses, looked up by
 * MkvStringBuffer. A true result from the query methods means filtered out.
 */
final class MkvPublishFilter {

	private final NameFilter filter = new NameFilter();
	private final AsciiBuffer key = new AsciiBuffer();

	boolean includeOriginator(String orig) {
		return filter.addIncludeName(orig);
	}

	boolean excludeOriginator(String orig) {
		return filter.addExcludeName(orig);
	}

	boolean includeName(String name) {
		return filter.addIncludePattern(name);
	}

	boolean excludeName(String name) {
		return filter.addExcludePattern(name);
	}

	synchronized boolean filterByOriginator(MkvStringBuffer orig) {
		key.setChars(orig);
		return filter.isFiltered(key);
	}

	boolean filterByName(CharSequence name) {
		return filter.matchesPatterns(name);
	}

	boolean filter(MkvStringBuffer orig, MkvStringBuffer name) {
		return filterByOriginator(orig) || filterByName(name);
	}
}
