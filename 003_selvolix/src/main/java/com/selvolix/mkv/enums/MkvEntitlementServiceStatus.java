/*
 * Models the entitlement service status as three shared instances, UP (0), AVAILABLE (1) and DOWN
 * (2), each pairing an int code with a label equal to its field name. The constructor is private,
 * so these are the only instances and callers can compare them with ==. get turns a numeric code
 * back into an instance.
 */
package com.selvolix.mkv.enums;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public class MkvEntitlementServiceStatus
{
    public static final int UP_code = 0;
    public static final int AVAILABLE_code = 1;
    public static final int DOWN_code = 2;
    
    public static final MkvEntitlementServiceStatus UP = new MkvEntitlementServiceStatus(UP_code, "UP");
    public static final MkvEntitlementServiceStatus AVAILABLE = new MkvEntitlementServiceStatus(AVAILABLE_code, "AVAILABLE");
    public static final MkvEntitlementServiceStatus DOWN = new MkvEntitlementServiceStatus(DOWN_code, "DOWN");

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
     * Maps a code back to its shared instance. Any code other than 0, 1 or 2 yields null, so
     * callers must check the result before using it.
     */
    public static MkvEntitlementServiceStatus get(int code)
    {
        switch (code)
        {
            case UP_code: return UP;
            case AVAILABLE_code: return AVAILABLE;
            case DOWN_code: return DOWN;
            default: return null;
        }
    }

    private final int code;
    private final String label;
    
    private MkvEntitlementServiceStatus(int code, String label)
    {
        this.code = code;
        this.label = label;
    }
}
