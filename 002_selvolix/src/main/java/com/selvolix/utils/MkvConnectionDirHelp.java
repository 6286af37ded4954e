package com.selvolix.utils;

import com.selvolix.mkv.enums.MkvConnectionDir;

public class MkvConnectionDirHelp {

	public static MkvConnectionDir create(String dir) {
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
		case 1:
			return MkvConnectionDir.IN;
		case 2:
			return MkvConnectionDir.OUT;
		case 3:
			return MkvConnectionDir.INOUT;
		default:
			return MkvConnectionDir.UNKNOWN;
		}
		
	}

	public static MkvConnectionDir swap(MkvConnectionDir dir) {
		switch (dir.intValue()) {
		case 1:
			return MkvConnectionDir.OUT;
		case 2:
			return MkvConnectionDir.IN;
		default:
			return dir;
		}

	}

}
