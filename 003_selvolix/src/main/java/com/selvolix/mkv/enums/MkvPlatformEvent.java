/*
 * Names the platform events as seven shared instances, each with a fixed code from 0 to 6 and a
 * name. An optional error message can be attached to an instance through the package-level setter,
 * which MkvPlatformEventUtils exposes publicly. Because the instances are shared constants, a
 * message set on one is seen by every holder of it until replaced.
 */
package com.selvolix.mkv.enums;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * MkvPlatformEvent describes all the possible platform events.
 * 
 */
@Keep
@KeepPublicClassMemberNames
public final class MkvPlatformEvent {

	public final static int START_code = 0;
	public final static int REGISTER_code = 1;
	public final static int UNREGISTER_code = 2;
	public final static int STOP_code = 3;
	public final static int REGISTER_SWITCH_code = 4;
	public final static int REGISTER_IDLE_code = 5;
	public final static int SHUTDOWN_REQUEST_code = 6;

	public final static MkvPlatformEvent START = new MkvPlatformEvent( START_code, "START" );
	public final static MkvPlatformEvent REGISTER = new MkvPlatformEvent( REGISTER_code, "REGISTER" );
	public final static MkvPlatformEvent UNREGISTER = new MkvPlatformEvent( UNREGISTER_code, "UNREGISTER" );
	public final static MkvPlatformEvent STOP = new MkvPlatformEvent( STOP_code, "STOP" );
	public final static MkvPlatformEvent REGISTER_SWITCH = new MkvPlatformEvent( REGISTER_SWITCH_code, "REGISTER_SWITCH" );
	public final static MkvPlatformEvent REGISTER_IDLE = new MkvPlatformEvent( REGISTER_IDLE_code, "REGISTER_IDLE" );
	public final static MkvPlatformEvent SHUTDOWN_REQUEST = new MkvPlatformEvent( SHUTDOWN_REQUEST_code, "SHUTDOWN_REQUEST" );

	private final int code;
	private final String name;
	private String customErrMsg;

	public int intValue() {
		return code;
	}

	@Override
	public String toString() {
		// With a message set, prints the name and message joined by " - ", e.g. "STOP - timeout";
		// otherwise prints the bare name.
		if( customErrMsg != null ){
			return name + " - " + customErrMsg;			
		} else {
			return name;
		}
	}

	public String getCustomErrMsg() {
		return customErrMsg;
	}

	private MkvPlatformEvent( int code, String name ) {
		this.code = code;
		this.name = name;
		this.customErrMsg = null;
	}

	/**
	 * Package-private; setting null restores the plain toString output.
	 */
	void setCustomErrMsg( String customErrMsg ) {
		this.customErrMsg = customErrMsg;
	}
}
