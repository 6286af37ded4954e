/*
 * Translates field types to and from two-letter codes. The first letter is S for a single value or
 * M for a multi-value, written lower-case in the output form. The second letter is one of N, D, T,
 * S or R for the type. Parsing accepts both letter cases through one shared table. Two helpers
 * test bit flags on a single char.
 */
package com.selvolix.utils;

import com.selvolix.mkv.enums.MkvFieldType;

import java.util.HashMap;

public class MkvFunctionTypes {

    /**
     * Filled once by the static block. Upper- and lower-case codes map to the same type, so
     * fstr2Type cannot tell the output form from the input form.
     */
    static HashMap str2Type = new HashMap();
    /**
     * fstr2VarArg clears the RVARG_MASK bit and then compares the rest to this value, so only the
     * char values 49 and 113 yield true.
     */
    private static final int VARG_MASK = 49;
    private static final int RVARG_MASK = 64;

    static {
        str2Type.put("SN", MkvFieldType.INT);
        str2Type.put("SD", MkvFieldType.DATE);
        str2Type.put("ST", MkvFieldType.TIME);
        str2Type.put("SS", MkvFieldType.STR);
        str2Type.put("SR", MkvFieldType.REAL);
        str2Type.put("MN", MkvFieldType.M_INT);
        str2Type.put("MT", MkvFieldType.M_TIME);
        str2Type.put("MD", MkvFieldType.M_DATE);
        str2Type.put("MS", MkvFieldType.M_STR);
        str2Type.put("MR", MkvFieldType.M_REAL);
        str2Type.put("sN", MkvFieldType.INT);
        str2Type.put("sD", MkvFieldType.DATE);
        str2Type.put("sT", MkvFieldType.TIME);
        str2Type.put("sS", MkvFieldType.STR);
        str2Type.put("sR", MkvFieldType.REAL);
        str2Type.put("mN", MkvFieldType.M_INT);
        str2Type.put("mT", MkvFieldType.M_TIME);
        str2Type.put("mD", MkvFieldType.M_DATE);
        str2Type.put("mS", MkvFieldType.M_STR);
        str2Type.put("mR", MkvFieldType.M_REAL);
    }
    
    public final static String ftype2Str(int type) {
        switch (type) {
        case MkvFieldType.REAL_code:
            return "SR";
        case MkvFieldType.INT_code:
            return "SN";
        case MkvFieldType.STR_code:
            return "SS";
        case MkvFieldType.DATE_code:
            return "SD";
        case MkvFieldType.TIME_code:
            return "ST";
        case MkvFieldType.M_REAL_code:
            return "MR";
        case MkvFieldType.M_INT_code:
            return "MN";
        case MkvFieldType.M_STR_code:
            return "MS";
        case MkvFieldType.M_DATE_code:
            return "MD";
        case MkvFieldType.M_TIME_code:
            return "MT";
        }
        // Any unlisted code falls back to "SN", the code for INT, so an unknown type comes back as
        // INT after a round trip through fstr2Type.
        return "SN";
    }

    public final static String ftype2OStr(int type) {
        switch (type) {
        case MkvFieldType.REAL_code:
            return "sR";
        case MkvFieldType.INT_code:
            return "sN";
        case MkvFieldType.STR_code:
            return "sS";
        case MkvFieldType.DATE_code:
            return "sD";
        case MkvFieldType.TIME_code:
            return "sT";
        case MkvFieldType.M_REAL_code:
            return "mR";
        case MkvFieldType.M_INT_code:
            return "mN";
        case MkvFieldType.M_STR_code:
            return "mS";
        case MkvFieldType.M_DATE_code:
            return "mD";
        case MkvFieldType.M_TIME_code:
            return "mT";
        }
        return "sN";
    }

    public final static String ftype2Str(int type, boolean isOutput) {
        // The output direction selects the lower-case variants, for example "sR" instead of "SR"
        // for REAL.
        return (isOutput ? ftype2OStr(type) : ftype2Str(type));
    }
    
    public final static MkvFieldType fstr2Type(String str) {
        MkvFieldType code = (MkvFieldType)str2Type.get(str);
        if (code != null) {
        	return code;
        }
        // Any string not in the table, including mixed forms such as "Sn", resolves to INT.
        return MkvFieldType.INT;
    }

    public final static boolean fstr2VarArg(char IsVarArg) {
        return ((~RVARG_MASK) & IsVarArg) == VARG_MASK;
    }

    public final static boolean fstr2RetVarArg(char IsVarArg) {
        // True whenever bit 64 is set, whatever the other bits are, so 113 and 64 both qualify.
        return (RVARG_MASK & IsVarArg) != 0;
    }
}
