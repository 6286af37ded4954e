/*
 * Describes field value types as ten singleton instances: five scalar types with codes 0 to 4 and
 * five M_ types whose codes are the scalar code plus 128. isCompatible decides whether two types
 * can stand in for each other, and get turns a raw code back into a scalar type only.
 */
package com.selvolix.mkv.enums;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public final class MkvFieldType {
    public final static int STR_code = 0;

    public final static int REAL_code = 1;

    public final static int INT_code = 2;

    public final static int DATE_code = 3;

    public final static int TIME_code = 4;

    public final static int M_STR_code = 128;

    public final static int M_REAL_code = 129;

    public final static int M_INT_code = 130;

    public final static int M_DATE_code = 131;

    public final static int M_TIME_code = 132;

    public final static MkvFieldType STR = new MkvFieldType(STR_code, "STR");

    public final static MkvFieldType REAL = new MkvFieldType(REAL_code, "REAL");

    public final static MkvFieldType INT = new MkvFieldType(INT_code, "INT");

    public final static MkvFieldType DATE = new MkvFieldType(DATE_code, "DATE");

    public final static MkvFieldType TIME = new MkvFieldType(TIME_code, "TIME");

    public final static MkvFieldType M_STR = new MkvFieldType(M_STR_code, "M_STR");

    public final static MkvFieldType M_REAL = new MkvFieldType(M_REAL_code, "M_REAL");

    public final static MkvFieldType M_INT = new MkvFieldType(M_INT_code, "M_INT");

    public final static MkvFieldType M_DATE = new MkvFieldType(M_DATE_code, "M_DATE");

    public final static MkvFieldType M_TIME = new MkvFieldType(M_TIME_code, "M_TIME");

    private final int code;

    private final String label;

    /**
     * @return int value associated to the current type
     */
    public int intValue() {
        return code;
    }

    @Override
    public String toString() {
        return label;
    }

    /**
     * Same instance is always compatible; otherwise both codes must lie in the INT to TIME range 2
     * to 4, so INT, DATE and TIME match each other while STR and REAL match only themselves. M_
     * codes fall outside the range, so M_INT against INT is false. A null argument throws
     * NullPointerException only when this is INT, DATE or TIME, since for the others the range
     * check on this.code fails first.
     */
    public boolean isCompatible(MkvFieldType type) {
        if (this == type) {
            return true;
        }
        return this.code >= INT_code && this.code <= TIME_code
                && type.code >= INT_code && type.code <= TIME_code;
    }

    /**
     * Resolves only codes 0 to 4; the M_ codes 128 to 132 and every other value return null, so
     * get(130) does not yield M_INT.
     */
    public static MkvFieldType get(int code) {
        switch (code) {
        case STR_code:
            return STR;

        case REAL_code:
            return REAL;

        case INT_code:
            return INT;

        case DATE_code:
            return DATE;

        case TIME_code:
            return TIME;
        }
        return null;
    }

    private MkvFieldType(int code, String label) {
        this.code = code;
        this.label = label;
    }
}
