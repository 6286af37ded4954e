/*
 * Lists message queue actions as eight shared instances, coded 0 to 7, with labels equal to their
 * field names. intValue gives the code and get maps it back, so an action survives a round trip
 * through its int form: get(x.intValue()) == x for each instance. The private constructor ensures
 * no other instances exist.
 */
package com.selvolix.mkv.enums;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public class MkvMQAction 
{
	public static final int UNDEFINED_code = 0;
    public static final int ADD_code = 1;
    public static final int REWRITE_code = 2; 
    public static final int DELETE_code = 3; 
    public static final int KILL_code = 4;
    public static final int BATCHSTART_code = 5; 
    public static final int BATCHEND_code = 6; 
    public static final int USER_code = 7;
	
	public static final MkvMQAction UNDEFINED = new MkvMQAction(UNDEFINED_code, "UNDEFINED");
	public static final MkvMQAction ADD = new MkvMQAction(ADD_code, "ADD");
	public static final MkvMQAction REWRITE = new MkvMQAction(REWRITE_code, "REWRITE");
	public static final MkvMQAction DELETE = new MkvMQAction(DELETE_code, "DELETE");
	public static final MkvMQAction KILL = new MkvMQAction(KILL_code, "KILL");
	public static final MkvMQAction BATCHSTART = new MkvMQAction(BATCHSTART_code, "BATCHSTART");
	public static final MkvMQAction BATCHEND = new MkvMQAction(BATCHEND_code, "BATCHEND");
	public static final MkvMQAction USER = new MkvMQAction(USER_code, "USER");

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
	 * Codes 0–7 each return their instance, while negative codes or anything above 7 yield null,
	 * so a caller decoding a code should check the result. UNDEFINED is code 0 and is a real
	 * instance, distinct from the null returned for unknown codes.
	 */
	public static MkvMQAction get(int code)
	{
	    switch (code)
	    {
	    case UNDEFINED_code: return UNDEFINED;
	    case ADD_code: return ADD;
	    case REWRITE_code: return REWRITE;
	    case DELETE_code: return DELETE;
	    case KILL_code: return KILL;
	    case BATCHSTART_code: return BATCHSTART;
	    case BATCHEND_code: return BATCHEND;
	    case USER_code: return USER;
	    default: return null;
	    }
	}
	
	private final int code;
	private final String label;
	
	private MkvMQAction(int code, String label) 
	{
	    this.code = code;
	    this.label = label;
	}
}
