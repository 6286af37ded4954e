/*
 * Represents a JVM release as four integers (major, middle, minor, update) and parses them from
 * version strings. parse first tries the full java.version form. Only if that fails does it read
 * major and middle from the specification version, leaving minor and update at zero. compareTo
 * orders versions field by field, and equals and hashCode rely on the same four fields.
 */
package com.selvolix.utils;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMembers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Keep
@KeepPublicClassMembers
public class JVMVersion implements Comparable {

	/**
	 * Nothing checks ranges here, so the constructor accepts negative parts as given.
	 */
	final int major, middle, minor, update;

	public JVMVersion(int major, int middle, int minor, int update) {
		this.major = major;
		this.middle = middle;
		this.minor = minor;
		this.update = update;
	}

	public int getMajor() {
		return major;
	}

	public int getMiddle() {
		return middle;
	}

	public int getMinor() {
		return minor;
	}

	public int getUpdate() {
		return update;
	}

	@Override
	public String toString() {
		// Always prints all four parts, so a version parsed from the specification string "11"
		// prints as 11.0.0_0.
		return major + "." + middle + "." + minor + "_" + update;
	}

	/**
	 * Parses a "java.version" value, falling back to the current "java.specification.version".
	 * 
	 * @param version
	 * @return JVMVersion
	 * @deprecated Use parse(String version, String specificationVersion) instead
	 */
	@Deprecated
	public static JVMVersion parse(String version) {
		// The fallback reads this property from the JVM running this code, not from the JVM that
		// produced version.
		return parse(version, System.getProperty("java.specification.version"));
	}

	/**
	 * Parses version; if it does not match, falls back to specificationVersion, like 1.8 or 11.
	 * 
	 * @param version              check "java.version" 8.0.121
	 * @param specificationVersion check "java.specification.version" 1.8 or 11
	 * @return JVMVersion
	 */
	public static JVMVersion parse(String version, String specificationVersion) {

		/* parse from java.version 8.0.121 or 1.9.0-b54 */
		Pattern pattern = Pattern.compile("(\\d+)\\.(\\d+).(\\d+)(_\\d+)?.*");

		// matches() needs the whole string to fit, and the final .* absorbs trailing text. So
		// "1.9.0-b54" gives 1, 9, 0 with update 0, and "1.8.0_121" gives 1, 8, 0, 121.
		Matcher matcher = pattern.matcher(version);
		if (!matcher.matches()) {
			/* parse from java.specification.version 1.8 or 11 */
			pattern = Pattern.compile("(\\d+)(.(\\d+))?.*");
			// Reached only when version fails the full pattern; a null argument makes the matcher
			// call throw NullPointerException rather than the IllegalStateException below.
			matcher = pattern.matcher(specificationVersion);
			if (!matcher.matches()) {
				throw new IllegalStateException("Unable to parse java version [" + version
						+ "] and java specification version [" + specificationVersion + "]");
			} else {
				// Example: "1.8" gives group 1 "1" and group 3 "8", so 1.8.0_0; "11" leaves group
				// 3 null and gives 11.0.0_0.
				int major = Integer.parseInt(matcher.group(1));
				int middle = 0;
				int groups = matcher.groupCount();
				if (groups >= 3) {
					String middleString = matcher.group(3);
					if (middleString != null) {
						middle = Integer.parseInt(matcher.group(3));
					}
				}
				return new JVMVersion(major, middle, 0, 0);
			}
		} else {
			/* regular java version format: major.middle.minor_update */
			int groups = matcher.groupCount();
			if (!(groups == 3 || groups == 4)) {
				throw new IllegalStateException("Unable to parse java version [" + version + "]");
			}
			try {
				int major = Integer.parseInt(matcher.group(1));
				int middle = Integer.parseInt(matcher.group(2));
				int minor = Integer.parseInt(matcher.group(3));
				int update = 0;
				// Group 4 is null when there is no "_digits" suffix, which leaves update at 0.
				if (groups == 4) { /* update is optional */
					String updateString = matcher.group(4);
					if (updateString != null && updateString.length() > 1) {
						/* remove the starting "_", like "_xxx" */
						update = Integer.parseInt(matcher.group(4).substring(1));
					}
				}
				return new JVMVersion(major, middle, minor, update);
			} catch (Exception e) {
				// Wraps any parse failure, such as a digit run too large for int, into an
				// IllegalStateException that names the input.
				throw new IllegalStateException(
						"Unable to parse java version [" + version + "] Ex [" + e + "]");
			}
		}

	}

	@Override
	public int compareTo(Object o) {
		// Any other type, including null, sorts below this version.
		if (!(o instanceof JVMVersion))
			return -1;

		JVMVersion other = (JVMVersion) o;

		// Returns at the first differing field; for example 1.8.0_121 against 1.8.0_60 ties until
		// update and returns 1.
		if (this.major > other.major) {
			return 1;
		} else if (this.major < other.major) {
			return -1;
		}
		if (this.middle > other.middle) {
			return 1;
		} else if (this.middle < other.middle) {
			return -1;
		}
		if (this.minor > other.minor) {
			return 1;
		} else if (this.minor < other.minor) {
			return -1;
		}
		if (this.update > other.update) {
			return 1;
		} else if (this.update < other.update) {
			return -1;
		}
		return 0;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object)
			return true;
		if (object == null)
			return false;
		if (!(object instanceof JVMVersion))
			return false;

		JVMVersion other = (JVMVersion) object;
		// Equal means compareTo returns 0, so all four fields must match.
		return this.compareTo(other) == 0 ? true : false;
	}

	@Override
	public int hashCode() {
		// Combines the same four fields that equals compares, so equal versions always hash alike.
		final int prime = 31;
		int result = 1;
		result = prime * result + major;
		result = prime * result + middle;
		result = prime * result + minor;
		result = prime * result + update;
		return result;
	}
}
