/*
 * Maps entitlement service status codes 0 to 2 to three singleton instances, and get converts a
 * raw int back into its instance so callers can compare statuses with ==.
 */
package com.selvolix.mkv.enums;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public class MkvEntitlementServiceStatus {
	public final static int UP_code = 0;
	
	public final static int AVAILABLE_code = 1;
	
	public final static int DOWN_code = 2;		
	
    public final static MkvEntitlementServiceStatus UP = new MkvEntitlementServiceStatus(UP_code, "UP");

    public final static MkvEntitlementServiceStatus AVAILABLE = new MkvEntitlementServiceStatus(AVAILABLE_code, "AVAILABLE");
		
    public final static MkvEntitlementServiceStatus DOWN = new MkvEntitlementServiceStatus(DOWN_code, "DOWN");
    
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
	 * Returns UP, AVAILABLE or DOWN for 0, 1 or 2. Any other value, such as 3 or -1, returns null
	 * rather than a default status, so a caller must handle null.
	 */
	public static MkvEntitlementServiceStatus get(int serviceStatus)
	{
		switch(serviceStatus) 
		{
			case UP_code: return UP;
			case AVAILABLE_code: return AVAILABLE;
			case DOWN_code: return DOWN;
			default: return null;
		}
	}    
	
    /**
     * Private, so the three constants are the only instances.
     */
    private MkvEntitlementServiceStatus(int code, String label) {
        this.code = code;
        this.label = label;
    }
    
}
