/*
 * Lists subscribe actions as four shared instances: SUPPLY (0), CLOSE (1), IDLE (2) and ERROR (3).
 * CLOSE is 1 here and also 1 in MkvMQStatus, but IDLE is 2 here and 4 there, so codes from the two
 * classes cannot be swapped. This class has no lookup from a code to an instance.
 */
package com.selvolix.mkv.enums;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public class MkvMQSubscribeAction 
{
    public static final int SUPPLY_code = 0;
    public static final int CLOSE_code = 1;
    public static final int IDLE_code = 2;
    public static final int ERROR_code = 3;
    
	public static final MkvMQSubscribeAction SUPPLY = new MkvMQSubscribeAction(SUPPLY_code, "SUPPLY");
	public static final MkvMQSubscribeAction CLOSE = new MkvMQSubscribeAction(CLOSE_code, "CLOSE");
	public static final MkvMQSubscribeAction IDLE = new MkvMQSubscribeAction(IDLE_code, "IDLE");
	public static final MkvMQSubscribeAction ERROR = new MkvMQSubscribeAction(ERROR_code, "ERROR");

    public final int intValue()
    {
        return code;
    }
    
    @Override
    public String toString()
    {
        return label;
    }
    
	private final int code;
	private final String label;
	
	private MkvMQSubscribeAction(int code, String label) 
	{
	    this.code = code;
	    this.label = label;
	}
}
