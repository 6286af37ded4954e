package com.selvolix.utils;

import com.selvolix.mkv.MkvLog;

import java.math.BigInteger;

/**
 * API version and component type. A version packs one byte each of major, minor, release and
 * build, most significant first (1.3.5 gives 0x01030500), as MkvQoS.setComponentVersion does.
 */
public class MkvConstants {
	/**
	 * Set by Mkv.setComponentType; zero until then.
	 */
	public static BigInteger component_type = BigInteger.ZERO;

	public static final int[] split_version = new int[4];

	public static final int api_version = getSplittedVersion(MkvVersion.engine_version, split_version);

	public static final String API_TYPE = "Java";

	/**
	 * No licence data is held.
	 */
	public static byte[] d;

	/**
	 * Parses "major.minor.release.build", anything from a '-' or ' ' on ignored and missing parts 0,
	 * into parts and returns the packed version. Throws NumberFormatException on a part that is
	 * not a number.
	 */
	public static int getSplittedVersion(String version, int[] parts) {
		String[] s = version.split("[- ]")[0].split("\\.");
		int res = 0;
		for (int i = 0; i < 4; i++) {
			parts[i] = i < s.length ? Integer.parseInt(s[i]) : 0;
			res = (res << 8) | (parts[i] & 0xff);
		}
		return res;
	}

	public static int getComponentVersion(String version, int[] parts) {
		return getSplittedVersion(version, parts);
	}

	public static String stringifyVersion(int v) {
		return (v >>> 24) + "." + (v >> 16 & 0xff) + "." + (v >> 8 & 0xff) + "." + (v & 0xff);
	}

	public static boolean isValidVersion(String version) {
		try {
			getSplittedVersion(version, new int[4]);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * The version in the "major.minor.release.build" form.
	 */
	public static String washVersion(String version) {
		return stringifyVersion(getSplittedVersion(version, new int[4]));
	}

	public static void log(MkvLog log) {
		log.add("PSH::Constants APIVersion {" + MkvVersion.engine_version + "} Type {" + API_TYPE + "}");
	}
}
