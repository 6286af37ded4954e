/*
 * Maps entitlement permission codes 100 to 103 to four singleton instances, and get turns a raw
 * int code back into the matching instance so results can be compared with ==.
 */
package com.selvolix.mkv.enums;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public class MkvEntitlementPermission {

	/**
	 * Codes start at 100 rather than 0, so a zero int is not a valid permission and get(0) yields
	 * null.
	 */
	public final static int ALLOW_code = 100;
	
	public final static int DENY_code = 101;
	
	public final static int NOTAVAIL_code = 102;		
	
	public final static int PERMERROR_code = 103;
	
		
    public final static MkvEntitlementPermission ALLOW = new MkvEntitlementPermission(ALLOW_code, "ALLOW");

    public final static MkvEntitlementPermission DENY = new MkvEntitlementPermission(DENY_code, "DENY");
		
    public final static MkvEntitlementPermission NOTAVAIL = new MkvEntitlementPermission(NOTAVAIL_code, "NOTAVAIL");
		
    public final static MkvEntitlementPermission PERMERROR = new MkvEntitlementPermission(PERMERROR_code, "PERMERROR");
	
    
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
	 * Picks the instance whose code equals perm, e.g. 101 gives DENY and 103 gives PERMERROR. Any
	 * value outside 100 to 103 returns null instead of PERMERROR, so callers must check for null
	 * before calling intValue or toString on the result.
	 */
	public static MkvEntitlementPermission get(int perm)
	{
		switch(perm)
		{
			case ALLOW_code: return ALLOW;
			case DENY_code: return DENY;
			case NOTAVAIL_code: return NOTAVAIL;
			case PERMERROR_code: return PERMERROR;
			default: return null;		
		}
	}    
    
    private MkvEntitlementPermission(int code, String label) {
        this.code = code;
        this.label = label;
    }
    
    
}
