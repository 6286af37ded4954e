/*
 * Lists object kinds as seven shared instances, with labels equal to their field names. The codes
 * are not contiguous: 0–3 go to CHAIN, RECORD, VIEW and TYPE, then 5, 10 and 11 go to FUNCTION,
 * PATTERN and RECORDSET. A code therefore cannot serve as an array index over these kinds. get
 * converts a code to its instance and intValue goes the other way.
 */
package com.selvolix.mkv.enums;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public final class MkvObjectType
{
    public static final int CHAIN_code = 0;
    public static final int RECORD_code = 1;
    public static final int VIEW_code = 2;
    public static final int TYPE_code = 3;
    /**
     * Codes 4 and 6–9 have no type assigned, so get returns null for them.
     */
    public static final int FUNCTION_code = 5;
    public static final int PATTERN_code = 10;
    public static final int RECORDSET_code = 11;
    
    public static final MkvObjectType CHAIN = new MkvObjectType(CHAIN_code, "CHAIN");
    public static final MkvObjectType RECORD = new MkvObjectType(RECORD_code, "RECORD");
    public static final MkvObjectType VIEW = new MkvObjectType(VIEW_code, "VIEW");
    public static final MkvObjectType TYPE = new MkvObjectType(TYPE_code, "TYPE");
    public static final MkvObjectType FUNCTION = new MkvObjectType(FUNCTION_code, "FUNCTION");
    public static final MkvObjectType PATTERN = new MkvObjectType(PATTERN_code, "PATTERN");
    public static final MkvObjectType RECORDSET = new MkvObjectType(RECORDSET_code, "RECORDSET");
    
    public final int intValue()
    {
        return code;
    }
    
    @Override
    public String toString()
    {
        return label;
    }
    
    /**
     * Only the seven listed codes map to instances; any gap code, negative code or code above 11
     * yields null.
     */
    public static MkvObjectType get(int code)
    {
        switch (code)
        {
            case CHAIN_code: return CHAIN;
            case RECORD_code: return RECORD;
            case VIEW_code: return VIEW;
            case TYPE_code: return TYPE;
            case FUNCTION_code: return FUNCTION;
            case PATTERN_code: return PATTERN;
            case RECORDSET_code: return RECORDSET;
            default: return null;
        }
    }
    
    private final int code;
    private final String label;
    
    private MkvObjectType(int code, String label)
    {
        this.code = code;
        this.label = label;
    }
}
