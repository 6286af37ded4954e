package com.selvolix.mkv;

import com.selvolix.utils.MkvStringBuffer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Publish filter filled from the PUBLISH_* properties: originators by exact name, object names by
 * glob pattern ("*" any run, "?" one character). An empty include list admits everything, and
 * exclusion wins over inclusion. A true result from the query methods means filtered out.
 */
final class MkvPublishFilter {

	// keys are MkvStringBuffer, so a lookup by MkvStringBuffer matches hash and equals
	private final HashSet includeOrigs = new HashSet();
	private final HashSet excludeOrigs = new HashSet();
	private final ArrayList includeNames = new ArrayList();
	private final ArrayList excludeNames = new ArrayList();

	synchronized boolean includeOriginator(String orig) {
		return includeOrigs.add(key(orig));
	}

	synchronized boolean excludeOriginator(String orig) {
		return excludeOrigs.add(key(orig));
	}

	synchronized boolean includeName(String name) {
		return addPattern(includeNames, name);
	}

	synchronized boolean excludeName(String name) {
		return addPattern(excludeNames, name);
	}

	synchronized boolean filterByOriginator(MkvStringBuffer orig) {
		return (!includeOrigs.isEmpty() && !includeOrigs.contains(orig)) || excludeOrigs.contains(orig);
	}

	synchronized boolean filterByName(CharSequence name) {
		return (!includeNames.isEmpty() && !matches(includeNames, name)) || matches(excludeNames, name);
	}

	synchronized boolean filter(MkvStringBuffer orig, MkvStringBuffer name) {
		return filterByOriginator(orig) || filterByName(name);
	}

	private static MkvStringBuffer key(String s) {
		final MkvStringBuffer b = new MkvStringBuffer();
		b.set(s);
		return b;
	}

	/**
	 * False if the glob gives no valid regex. Dots are escaped before "*" and "?" are turned into
	 * regex.
	 */
	private static boolean addPattern(ArrayList list, String glob) {
		try {
			list.add(Pattern.compile(glob.replaceAll("\\.", "\\\\.").replaceAll("\\*", ".*")
					.replace('?', '.')).matcher(""));
			return true;
		} catch (PatternSyntaxException e) {
			return false;
		}
	}

	private static boolean matches(ArrayList list, CharSequence name) {
		for (int i = list.size() - 1; i >= 0; i--) {
			if (((Matcher) list.get(i)).reset(name).matches()) {
				return true;
			}
		}
		return false;
	}
}
