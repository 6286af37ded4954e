/*
 * Platform lifecycle events as a closed set of constants, each pairing a code from 0 to 6 with its
 * name. The private constructor keeps these seven as the only instances, so they can be compared
 * with ==. No lookup from a code back to an event exists in this class.
 */
package com.selvolix.mkv.enums;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Events of the Mkv platform.
 */
@Keep
@KeepPublicClassMemberNames
public final class MkvPlatformEvent {



	/**
	 * The codes are consecutive from START at 0 to SHUTDOWN_REQUEST at 6 and each is unique, so
	 * intValue alone identifies an event.
	 */
	public static final int START_code 				= 0;
	public static final int REGISTER_code 			= 1;
	public static final int UNREGISTER_code 		= 2;
	public static final int STOP_code 				= 3;
	public static final int REGISTER_SWITCH_code 	= 4;
	public static final int REGISTER_IDLE_code 		= 5;
	public static final int SHUTDOWN_REQUEST_code 	= 6;
		
	
	public static final MkvPlatformEvent START 				= new MkvPlatformEvent(START_code, 					"START");
	public static final MkvPlatformEvent REGISTER 			= new MkvPlatformEvent(REGISTER_code, 				"REGISTER");
	public static final MkvPlatformEvent UNREGISTER 		= new MkvPlatformEvent(UNREGISTER_code, 			"UNREGISTER");
	public static final MkvPlatformEvent STOP 				= new MkvPlatformEvent(STOP_code, 					"STOP");
	public static final MkvPlatformEvent REGISTER_SWITCH 	= new MkvPlatformEvent(REGISTER_SWITCH_code, 		"REGISTER_SWITCH");
	public static final MkvPlatformEvent REGISTER_IDLE 		= new MkvPlatformEvent(REGISTER_IDLE_code, 			"REGISTER_IDLE");
	public static final MkvPlatformEvent SHUTDOWN_REQUEST 	= new MkvPlatformEvent(SHUTDOWN_REQUEST_code, 		"SHUTDOWN_REQUEST");
	


	/** Returns the code of this MkvPlatformEvent.
	 * @return The code of this MkvPlatformEvent.
	 */
	public int intValue() {
		return code;
	}
	
	/**
	 * Returns the name passed at construction, which matches the constant's field name.
	 */
	public String toString(){
  	return name;
  }	
	
	private final int code;
	private final String name;

	private MkvPlatformEvent(int code, String name){
		this.code = code;
		this.name = name;
	}

}
