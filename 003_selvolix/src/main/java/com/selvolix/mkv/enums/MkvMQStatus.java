/*
 * Lists message queue states as six shared instances, coded 0 (UNDEFINED) to 5 (WAITACK), with
 * labels equal to their field names. get and intValue convert between a code and an instance. The
 * private constructor keeps identity comparison valid.
 */
package com.selvolix.mkv.enums;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public class MkvMQStatus 
{
	public static final int UNDEFINED_code = 0;
	public static final int CLOSE_code = 1;
	public static final int DOWNLOAD_code = 2; 
	public static final int REPLAY_code = 3; 
 	public static final int IDLE_code = 4;
	public static final int WAITACK_code = 5; 

	public static final MkvMQStatus UNDEFINED = new MkvMQStatus(UNDEFINED_code, "UNDEFINED");	
	public static final MkvMQStatus CLOSE = new MkvMQStatus(CLOSE_code, "CLOSE");
	public static final MkvMQStatus DOWNLOAD = new MkvMQStatus(DOWNLOAD_code, "DOWNLOAD");
	public static final MkvMQStatus REPLAY = new MkvMQStatus(REPLAY_code, "REPLAY");
	public static final MkvMQStatus IDLE = new MkvMQStatus(IDLE_code, "IDLE");
	public static final MkvMQStatus WAITACK = new MkvMQStatus(WAITACK_code, "WAITACK");

    public final int intValue()
    {
        return code;
    }

	/**
	 * Returns the instance for codes 0–5 and null for anything else. A code of 0 gives UNDEFINED
	 * rather than null, so callers must tell those two cases apart.
	 */
	public static MkvMQStatus get(int code)
	{
		switch (code)
		{
		case UNDEFINED_code: return UNDEFINED;
		case CLOSE_code: return CLOSE;
		case DOWNLOAD_code: return DOWNLOAD;
		case REPLAY_code: return REPLAY;
		case IDLE_code: return IDLE;
		case WAITACK_code: return WAITACK;
		default: return null;
		}
	}
	
	@Override
	public String toString()
	{
	    return label;
	}
	
	private final int code;
	private final String label;
	
	private MkvMQStatus(int code, String label)
	{
	    this.code = code;
	    this.label = label;
	}
}
