package com.selvolix.mkv.enums;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * The possible <code>MkvOnBehalfOfUnRegistrationResult</code> values are:<br/>
 * <br/>
 * <code>UNREGISTRATION_SUCCESSFUL</code><br/>
 * The requested local session removed.<br/>
 * <br/>
 * <code>UNREGISTRATION_MISSING_SESSION</code><br/>
 * Un-registration failed, no matching session found.<br/>
 * <br/>
 * <code>UNREGISTRATION_DAEMON_DISCONNECTED</code><br/>
 * Un-registration failed, daemon disconnected.<br/>
 * <br/>
 * <code>UNREGISTRATION_DAEMON_NOT_AUTHORIZED</code><br/>
 * Un registration failed, the daemon used for registration is different from the one used for un registration.<br/>
 * <br/>
 * <code>UNREGISTRATION_COMPONENT_ALREADY_UNREGISTERED</code><br/>
 * Un-registration failed, the session has already been removed.<br/>
 * <br/>
 * <code>UNREGISTRATION_GENERIC_ERROR</code><br/>
 * Unregistration failed due to some error appened remotely.<br/>
 * 
 */
@Keep
@KeepPublicClassMemberNames
public class MkvOnBehalfOfUnRegistrationResult{
	
	/**
	 * Local codes reported by intValue(). They are not the wire codes read by getFromNetCode; for
	 * example, wire code 0x01 gives code 0.
	 */
	public final static int UNREGISTRATION_SUCCESSFUL_code             = 0; 
	public final static int UNREGISTRATION_MISSING_SESSION_code        = 1;
	public final static int UNREGISTRATION_GENERIC_ERROR_code          = 2;
	public final static int UNREGISTRATION_DAEMON_DISCONNECTED_code    = 3;
	public final static int UNREGISTRATION_DAEMON_NOT_AUTHORIZED_code  = 4;
	public final static int UNREGISTRATION_COMPONENT_ALREADY_UNREGISTERED_code = 5;

	public final int intValue() {
		return code;
	}

	@Override
	public String toString() {
		return name;
	}
	
	/**
	 * Each constant pairs its local code with a name equal to its field name, which toString()
	 * returns.
	 */
	public final static MkvOnBehalfOfUnRegistrationResult UNREGISTRATION_SUCCESSFUL = new MkvOnBehalfOfUnRegistrationResult(UNREGISTRATION_SUCCESSFUL_code, "UNREGISTRATION_SUCCESSFUL");
	public final static MkvOnBehalfOfUnRegistrationResult UNREGISTRATION_MISSING_SESSION = new MkvOnBehalfOfUnRegistrationResult(UNREGISTRATION_MISSING_SESSION_code, "UNREGISTRATION_MISSING_SESSION");
	public final static MkvOnBehalfOfUnRegistrationResult UNREGISTRATION_DAEMON_DISCONNECTED = new MkvOnBehalfOfUnRegistrationResult(UNREGISTRATION_DAEMON_DISCONNECTED_code, "UNREGISTRATION_DAEMON_DISCONNECTED");
	public final static MkvOnBehalfOfUnRegistrationResult UNREGISTRATION_DAEMON_NOT_AUTHORIZED = new MkvOnBehalfOfUnRegistrationResult(UNREGISTRATION_DAEMON_NOT_AUTHORIZED_code, "UNREGISTRATION_DAEMON_NOT_AUTHORIZED");
	public final static MkvOnBehalfOfUnRegistrationResult UNREGISTRATION_COMPONENT_ALREADY_UNREGISTERED = new MkvOnBehalfOfUnRegistrationResult(UNREGISTRATION_COMPONENT_ALREADY_UNREGISTERED_code, "UNREGISTRATION_COMPONENT_ALREADY_UNREGISTERED");
	public final static MkvOnBehalfOfUnRegistrationResult UNREGISTRATION_GENERIC_ERROR = new MkvOnBehalfOfUnRegistrationResult(UNREGISTRATION_GENERIC_ERROR_code, "UNREGISTRATION_GENERIC_ERROR");

	private final int code;
	private final String name;
	
	/**
	 * Maps a wire code to one of the shared constants. Any code not listed, including 0 and
	 * negatives, yields UNREGISTRATION_GENERIC_ERROR, so the result is never null. Example: 0x27
	 * (39) gives UNREGISTRATION_MISSING_SESSION, whose intValue() is 1.
	 */
	public static MkvOnBehalfOfUnRegistrationResult getFromNetCode(int netCode){
		switch(netCode){
			case 0x01 : 
				return UNREGISTRATION_SUCCESSFUL;
			case 0x07 : 
				return UNREGISTRATION_COMPONENT_ALREADY_UNREGISTERED;
			case 0x12 : 
				return UNREGISTRATION_DAEMON_DISCONNECTED;
			case 0x27 : 
				return UNREGISTRATION_MISSING_SESSION;
			case 0x28 : 
				return UNREGISTRATION_DAEMON_NOT_AUTHORIZED;
			default : 
				return UNREGISTRATION_GENERIC_ERROR;
		}
	}

	/**
	 * Private, so the six constants are the only instances and can be compared with ==; equals is
	 * not overridden.
	 */
	private MkvOnBehalfOfUnRegistrationResult(int code, String name){
		this.code = code;
		this.name = name;
	}	
}
