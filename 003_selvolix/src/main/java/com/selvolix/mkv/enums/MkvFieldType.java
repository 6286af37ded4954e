/*
 * Describes field value types as shared instances that pair a code with a label: five scalar types
 * coded 0–4 and five M_ variants coded 128–132. isCompatible decides whether two types may be
 * treated alike. get turns a code back into an instance, and intValue goes the other way.
 */
package com.selvolix.mkv.enums;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public final class MkvFieldType
{
    public static final int STR_code  = 0;
    public static final int REAL_code = 1;
    public static final int INT_code  = 2;
    public static final int DATE_code = 3;
    public static final int TIME_code = 4;
    /**
     * Each M_ code equals its scalar code plus 128; for example, M_DATE is 3 + 128 = 131.
     */
    public static final int M_STR_code = 128;
    public static final int M_REAL_code = 129;
    public static final int M_INT_code = 130;
    public static final int M_DATE_code = 131;
    public static final int M_TIME_code = 132;

    public static final MkvFieldType STR = new MkvFieldType(STR_code, "STR");
    public static final MkvFieldType REAL = new MkvFieldType(REAL_code, "REAL");
    public static final MkvFieldType INT = new MkvFieldType(INT_code, "INT");
    public static final MkvFieldType DATE = new MkvFieldType(DATE_code, "DATE");
    public static final MkvFieldType TIME = new MkvFieldType(TIME_code, "TIME");
    public static final MkvFieldType M_STR = new MkvFieldType(M_STR_code, "M_STR");
    public static final MkvFieldType M_REAL = new MkvFieldType(M_REAL_code, "M_REAL");
    public static final MkvFieldType M_INT = new MkvFieldType(M_INT_code, "M_INT");
    public static final MkvFieldType M_DATE = new MkvFieldType(M_DATE_code, "M_DATE");
    public static final MkvFieldType M_TIME = new MkvFieldType(M_TIME_code, "M_TIME");
    
    public int intValue()
    {
        return code;
    }
    
    @Override
    public String toString()
    {
        return label;
    }

    /**
     * Returns true for the same instance, or when both codes lie in 2..4, so INT, DATE and TIME
     * are all compatible with one another. For example, INT (2) against TIME (4) gives true, REAL
     * (1) against INT (2) gives false, and M_INT (130) matches only itself. When the receiver is
     * INT, DATE or TIME, other must be non-null. For any other receiver the range test
     * short-circuits before other is read.
     */
    public boolean isCompatible(MkvFieldType other)
    {
        if (this == other) return true;
        if (intValue() >= INT_code
         && intValue() <= TIME_code
         && other.intValue() >= INT_code
         && other.intValue() <= TIME_code) return true;
        return false;
    }
    
    /**
     * Only codes 0–4 map to instances. Any other code, including 128–132, yields null.
     */
    public static MkvFieldType get(int code)
    {
        switch(code)
        {
        case STR_code: return STR;
        case REAL_code: return REAL;
        case INT_code: return INT;
        case DATE_code: return DATE;
        case TIME_code: return TIME;
        default: return null;
        }
    }
    
    private final int code;
    private final String label;

    private MkvFieldType(int code, String label)
    {
        this.code = code;
        this.label = label;
    }
}
