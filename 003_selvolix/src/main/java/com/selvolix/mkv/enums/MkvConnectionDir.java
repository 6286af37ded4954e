/*
 * Models a connection direction as one of four shared instances, each with a code and a name. isIn
 * and isOut test membership by identity: INOUT counts as both directions and UNKNOWN as neither.
 */
package com.selvolix.mkv.enums;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Represents the set of possible connection directions to use
 */

@Keep
@KeepPublicClassMemberNames
public final class MkvConnectionDir {

    public final int intValue() {
        return code;
    }

	/**
	 * Compares with == rather than by code, which works because the private constructor leaves
	 * only the four static instances. For example, OUT and INOUT return true, while IN and UNKNOWN
	 * return false.
	 */
	public boolean isOut() {
		return (this == INOUT || this == OUT);
	}

	public boolean isIn() {
		return (this == INOUT || this == IN);
	}

    @Override
    public String toString() {
        return name;
    }

    private MkvConnectionDir(int i, String s) {
        code = i;
        name = s;
    }

    private final int code;
    private final String name;

    public static final int UNKNOWN_code = 0;
    public static final int IN_code      = 1;
    public static final int OUT_code     = 2;
    public static final int INOUT_code   = 3;

    public static final MkvConnectionDir UNKNOWN  = new MkvConnectionDir(0, "UNKNOWN");
    public static final MkvConnectionDir IN  = new MkvConnectionDir(1, "IN");
    public static final MkvConnectionDir OUT = new MkvConnectionDir(2, "OUT");
    public static final MkvConnectionDir INOUT = new MkvConnectionDir(3, "INOUT");
}
