/*
 * Converts connection direction names or int codes to MkvConnectionDir constants, falling back to
 * UNKNOWN, and mirrors IN and OUT.
 */
package com.selvolix.utils;

import com.selvolix.mkv.enums.MkvConnectionDir;

public class MkvConnectionDirHelp {

	public static MkvConnectionDir create(String dir) {
		// Matching is exact and case-sensitive, so "in" or " IN" yields UNKNOWN.
		if (dir.equals("IN")) {
			return MkvConnectionDir.IN;
		}
		if (dir.equals("OUT")) {
			return MkvConnectionDir.OUT;
		}
		if (dir.equals("INOUT")) {
			return MkvConnectionDir.INOUT;
		}
		return MkvConnectionDir.UNKNOWN;
		
	}
	
	public static MkvConnectionDir create(int code) {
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

	public static MkvConnectionDir swap(MkvConnectionDir dir) {
		switch (dir.intValue()) {
		case MkvConnectionDir.IN_code:
			return MkvConnectionDir.OUT;
		case MkvConnectionDir.OUT_code:
			return MkvConnectionDir.IN;
		// INOUT, UNKNOWN and any other code are returned unchanged.
		default:
			return dir;
		}

	}

}
