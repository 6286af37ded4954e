/*
 * Models a connection direction as one of four singleton instances carrying an int code and a
 * label, with isIn and isOut testing identity against the constants so that INOUT counts as both
 * directions.
 */
package com.selvolix.mkv.enums;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public final class MkvConnectionDir {
    public final static int UNKNOWN_code = 0;

    public final static int IN_code = 1;

    public final static int OUT_code = 2;

    public final static int INOUT_code = 3;

    public final static MkvConnectionDir UNKNOWN = new MkvConnectionDir(UNKNOWN_code, "UNKNOWN");

    public final static MkvConnectionDir IN = new MkvConnectionDir(IN_code, "IN");

    public final static MkvConnectionDir OUT = new MkvConnectionDir(OUT_code, "OUT");

    public final static MkvConnectionDir INOUT = new MkvConnectionDir(INOUT_code, "INOUT");

    private final int code;

    private final String label;

    /**
     * @return int value associated to the current type
     */
    public final int intValue() {
        return code;
    }

    /**
     * True for OUT and INOUT, false for IN and UNKNOWN; == is enough because the private
     * constructor allows only the four constants.
     */
    public boolean isOut() {
        return this == INOUT || this == OUT;
    }

    /**
     * True for IN and INOUT; UNKNOWN is neither in nor out.
     */
    public boolean isIn() {
        return this == INOUT || this == IN;
    }

    @Override
    public String toString() {
        return label;
    }

    private MkvConnectionDir(int code, String label) {
        this.code = code;
        this.label = label;
    }
}
