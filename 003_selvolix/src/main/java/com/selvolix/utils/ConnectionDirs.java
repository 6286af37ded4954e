/*
 * Maps direction names and integer codes to MkvConnectionDir values, with UNKNOWN for anything
 * unrecognised, and swaps IN with OUT.
 */
package com.selvolix.utils;

import com.selvolix.mkv.enums.MkvConnectionDir;

public class ConnectionDirs {

	/**
	 * Matching is exact and case-sensitive; a null dir throws NullPointerException.
	 */
	public static MkvConnectionDir fromString(String dir) {
		if (dir.equals("IN")) {
			return MkvConnectionDir.IN;
		} else if (dir.equals("OUT")) {
			return MkvConnectionDir.OUT;
		} else if (dir.equals("INOUT")) {
			return MkvConnectionDir.INOUT;
		} else {
			return MkvConnectionDir.UNKNOWN;
		}
	}

	public static MkvConnectionDir fromCode(int code) {
		switch (code) {
		case MkvConnectionDir.IN_code:
			return MkvConnectionDir.IN;
		case MkvConnectionDir.OUT_code:
			return MkvConnectionDir.OUT;
		case MkvConnectionDir.INOUT_code:
			return MkvConnectionDir.INOUT;
		default:
			return MkvConnectionDir.UNKNOWN;
		}
	}

	/**
	 * INOUT and UNKNOWN come back unchanged.
	 */
	public static MkvConnectionDir reverse(MkvConnectionDir direction) {
		switch (direction.intValue()) {
		case MkvConnectionDir.IN_code:
			return MkvConnectionDir.OUT;
		case MkvConnectionDir.OUT_code:
			return MkvConnectionDir.IN;
		default:
			return direction;
		}
	}

}
