package com.selvolix.mkv.enums;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * A <code>MkvRegistrationStatus</code> object is passed as parameter in a
 * registration call to the registered <code>MkvComponentImpl</code> object.
 * Let's analize, in the following, and describe the possible values a
 * <code>MkvRegistrationStatus</code> object may have. The possible
 * <code>MkvRegistrationStatus</code> values are: <br/>
 * <br/>
 * <code>ALREADY_LOGGED</code><br/>
 * This user is already logged in with another component or application and the
 * update mode is forbidden.<br/>
 * <br/>
 * <code>BAD_COMP</code><br/>
 * Invalid component name.<br/>
 * <br/>
 * <code>BAD_LICENSE</code><br/>
 * Invalid user licence key.<br/>
 * <br/>
 * <code>BAD_PWD</code><br/>
 * Invalid user password.<br/>
 * <br/>
 * <code>BAD_USER</code><br/>
 * Invalid user name.<br/>
 * <br/>
 * <code>BAD_VERSION</code><br/>
 * Client newer than server.<br/>
 * <br/>
 * <code>ERR</code><br/>
 * Generic /Registration error
 * <br/>
 * <code>NO_COMP</code><br/>
 * Component name not specified.<br/>
 * <br/>
 * <code>OK</code><br/>
 * Login successfully done.<br/>
 * <br/>
 * <code>USER_COMP_TYPE</code><br/>
 * Component and user implement the same protocol type (Full vs Quote)<br/>
 * **********************************************************************<br/>
 * <br/>
 * The following registration specific codes are returned by the
 * <code>MkvPlatformRegistrationInterface</code> <br/>
 * 
 * <code>EXTERNAL_COMPONENT_DISABLE</code><br/>
 * External component disabled by system administrator<br/>
 * <br/>
 * <code>EXTERNAL_COMP_NOT_CONFIGURED</code><br/>
 * External component is not configured in the system.<br/>
 * <br/>
 * <code>BAD_LOCAL_USER</code><br/>
 * Unable to find user in local database<br/>
 * <br/>
 * <code>DAEMON_DISCONNECTED</code><br/>
 * Registration failed, daemon disconnected during invocation.<br/>
 * <br/>
 * <code>EXTERNAL_AUTH_TIMEOUT</code><br/>
 * Time-out while waiting for daemon response <br/>
 * <br/>
 * <code>EXTERNAL_AUTH_UNPUBLISH</code><br/>
 * Authenticator unpublished during invocation, registration failed<br/>
 * <br/>
 * <code>AUTHENTICATION_ALREADY_PENDING</code><br/>
 * Registration already pending<br/>
 * <br/>
 * <code>UNAUTHORIZED_USER</code><br/>
 * User is not authorized<br/>
 * <br/>
 * <code>DISABLEDUSER</code><br/>
 * User is disabled, excluded from license<br/>
 * <br/>
 * <code>DUPLICATEUSER</code><br/>
 * User is present multiple times<br/>
 * <br/>
 * <code>PASSWORD_CHANGE_REQUIRED</code><br/>
 * Password change required.<br/>
 * <br/>
 * <code>PASSWORD_EXPIRED_CHANGE_REQUIRED</code><br/>
 * Password expired. Password change required.<br/>
 * <br/>
 * <code>ACCOUNT_EXPIRED</code><br/>
 * User account expired, check with administrator<br/>
 * <br/>
 * <code>INACTIVE_SERVICE</code><br/>
 * External component service is temporary stopped<br/>
 * <br/>
 * <code>EXTERNAL_AUTH_UNAVAILABLE</code><br/>
 * External component unavailable, daemon not found on the bus.<br/>
 * <br/>
 * <code>AUTHENTICATION_METHOD_NOT_SUPPORTED</code><br/>
 * Inappropriate authentication method: invalid challenge response OR invalid
 * authentication method<br/>
 * <br/>
 * <code>EXTERNAL_AUTH_MALFORMED_RESPONSE</code><br/>
 * External component auth provider daemon response is malformed or of an invalid
 * type<br/>
 * <br/>
 * <code>EXTERNAL_AUTH_REQUIRES_OTP</code><br/>
 * One Time Password Required<br/>
 * <br/>
 * <code>LICENSE_NOT_AVAILABLE</code><br/>
 * License is not available<br/>
 * <br/>
 * <code>LICENSE_EXPIRED</code><br/>
 * His/Her license has expired. Login refused.<br/>
 * <br/>
 * <code>LICENSE_EXHAUSTED</code><br/>
 * Licenses are already in use.<br/>
 * <br/>
 * <code>MISSING_USER</code><br/>
 * User name not found in current users file.<br/>
 */
@Keep
@KeepPublicClassMemberNames
public class MkvRegistrationStatus {

	/**
	 * Codes are sparse: 11-14, 21-27, 32-34, 36, 39-40 and 46-59 are unused. Each code must have a
	 * matching case in get(); a constant added without one comes back from get() as ERR.
	 */
	public final static int TRYING_code                                = 0;
	public final static int OK_code                                    = 1;
	public final static int BAD_USER_code                              = 2;
	public final static int BAD_PWD_code                               = 3;
	public final static int BAD_COMP_code                              = 4;
	public final static int ALREADY_LOGGED_code                        = 5;
	public final static int USER_COMP_TYPE_code                        = 6;
	public final static int NO_COMP_code                               = 7;
	public final static int ERR_code                                   = 8;
	public final static int BAD_LICENSE_code                           = 9;
	public final static int BAD_VERSION_code                           = 10;
	/**
	 * Codes from 15 upward are the registration specific results that the class documentation
	 * lists for MkvPlatformRegistrationInterface.
	 */
	public final static int EXTERNAL_COMPONENT_DISABLE_code            = 15;
	public final static int EXTERNAL_COMP_NOT_CONFIGURED_code          = 16;
	public final static int BAD_LOCAL_USER_code                        = 17;
	public final static int DAEMON_DISCONNECTED_code                   = 18;
	public final static int EXTERNAL_AUTH_TIMEOUT_code                 = 19;
	public final static int EXTERNAL_AUTH_UNPUBLISH_code               = 20;
	public final static int AUTHENTICATION_ALREADY_PENDING_code        = 28;
	public final static int UNAUTHORIZED_USER_code                     = 29;
	public final static int DISABLEDUSER_code                          = 30;
	public final static int DUPLICATEUSER_code                         = 31;
	public final static int PASSWORD_CHANGE_REQUIRED_code              = 35;
	public final static int PASSWORD_EXPIRED_CHANGE_REQUIRED_code      = 37;
	public final static int ACCOUNT_EXPIRED_code                       = 38;
	public final static int INACTIVE_SERVICE_code                      = 41;
	public final static int EXTERNAL_AUTH_UNAVAILABLE_code             = 42;
	public final static int AUTHENTICATION_METHOD_NOT_SUPPORTED_code   = 43;
	public final static int EXTERNAL_AUTH_MALFORMED_RESPONSE_code      = 44;
	public final static int EXTERNAL_AUTH_REQUIRES_OTP_code            = 45;
	/**
	 * Codes 60 to 63 are the highest; get() returns ERR for anything above 63.
	 */
	public final static int LICENSE_NOT_AVAILABLE_code                 = 60;
	public final static int LICENSE_EXPIRED_code                       = 61;
	public final static int LICENSE_EXHAUSTED_code                     = 62;
	public final static int MISSING_USER_code                          = 63;

	/**
	 * Each constant is a single shared instance built once at class load. toString() returns the
	 * second argument, which is not always the field name.
	 */
	public final static MkvRegistrationStatus TRYING = new MkvRegistrationStatus( TRYING_code, "TRYING" );
	public final static MkvRegistrationStatus OK = new MkvRegistrationStatus(OK_code, "OK"); 
	public final static MkvRegistrationStatus BAD_USER = new MkvRegistrationStatus(BAD_USER_code, "BAD_USER");
	public final static MkvRegistrationStatus BAD_PWD = new MkvRegistrationStatus(BAD_PWD_code, "BAD_PWD");
	public final static MkvRegistrationStatus BAD_COMP = new MkvRegistrationStatus(BAD_COMP_code, "BAD_COMP");
	public final static MkvRegistrationStatus ALREADY_LOGGED = new MkvRegistrationStatus(ALREADY_LOGGED_code, "ALREADY_LOGGED");
	public final static MkvRegistrationStatus USER_COMP_TYPE = new MkvRegistrationStatus(USER_COMP_TYPE_code, "USER_COMP_TYPE");
	public final static MkvRegistrationStatus NO_COMP = new MkvRegistrationStatus(NO_COMP_code, "NO_COMP");
	/**
	 * ERR prints as "ERROR", so code that matches on toString() must use that text, not the field
	 * name.
	 */
	public final static MkvRegistrationStatus ERR = new MkvRegistrationStatus(ERR_code, "ERROR");
	public final static MkvRegistrationStatus BAD_LICENSE = new MkvRegistrationStatus(BAD_LICENSE_code, "BAD_LICENSE");
	public final static MkvRegistrationStatus BAD_VERSION = new MkvRegistrationStatus(BAD_VERSION_code, "BAD_VERSION");
	public final static MkvRegistrationStatus EXTERNAL_COMPONENT_DISABLE = new MkvRegistrationStatus(EXTERNAL_COMPONENT_DISABLE_code, "EXTERNAL_COMPONENT_DISABLE");
	public final static MkvRegistrationStatus EXTERNAL_COMP_NOT_CONFIGURED = new MkvRegistrationStatus(EXTERNAL_COMP_NOT_CONFIGURED_code, "EXTERNAL_COMP_NOT_CONFIGURED");
	public final static MkvRegistrationStatus BAD_LOCAL_USER = new MkvRegistrationStatus(BAD_LOCAL_USER_code, "BAD_LOCAL_USER");
	public final static MkvRegistrationStatus DAEMON_DISCONNECTED = new MkvRegistrationStatus(DAEMON_DISCONNECTED_code, "DAEMON_DISCONNECTED");
	public final static MkvRegistrationStatus EXTERNAL_AUTH_TIMEOUT = new MkvRegistrationStatus(EXTERNAL_AUTH_TIMEOUT_code, "EXTERNAL_AUTH_TIMEOUT");
	public final static MkvRegistrationStatus EXTERNAL_AUTH_UNPUBLISH = new MkvRegistrationStatus(EXTERNAL_AUTH_UNPUBLISH_code, "EXTERNAL_AUTH_UNPUBLISH");
	public final static MkvRegistrationStatus AUTHENTICATION_ALREADY_PENDING = new MkvRegistrationStatus(AUTHENTICATION_ALREADY_PENDING_code, "AUTHENTICATION_ALREADY_PENDING");
	public final static MkvRegistrationStatus UNAUTHORIZED_USER = new MkvRegistrationStatus(UNAUTHORIZED_USER_code, "UNAUTHORIZED_USER");
	public final static MkvRegistrationStatus DISABLEDUSER = new MkvRegistrationStatus(DISABLEDUSER_code, "DISABLEDUSER");
	public final static MkvRegistrationStatus DUPLICATEUSER = new MkvRegistrationStatus(DUPLICATEUSER_code, "DUPLICATEUSER");
	public final static MkvRegistrationStatus PASSWORD_CHANGE_REQUIRED = new MkvRegistrationStatus(PASSWORD_CHANGE_REQUIRED_code, "PASSWORD_CHANGE_REQUIRED");
	public final static MkvRegistrationStatus PASSWORD_EXPIRED_CHANGE_REQUIRED = new MkvRegistrationStatus(PASSWORD_EXPIRED_CHANGE_REQUIRED_code, "PASSWORD_EXPIRED_CHANGE_REQUIRED");
	public final static MkvRegistrationStatus ACCOUNT_EXPIRED = new MkvRegistrationStatus(ACCOUNT_EXPIRED_code, "ACCOUNT_EXPIRED");
	public final static MkvRegistrationStatus INACTIVE_SERVICE = new MkvRegistrationStatus(INACTIVE_SERVICE_code, "INACTIVE_SERVICE");
	public final static MkvRegistrationStatus EXTERNAL_AUTH_UNAVAILABLE = new MkvRegistrationStatus(EXTERNAL_AUTH_UNAVAILABLE_code, "EXTERNAL_AUTH_UNAVAILABLE");
	public final static MkvRegistrationStatus AUTHENTICATION_METHOD_NOT_SUPPORTED = new MkvRegistrationStatus(AUTHENTICATION_METHOD_NOT_SUPPORTED_code, "AUTHENTICATION_METHOD_NOT_SUPPORTED");
	public final static MkvRegistrationStatus EXTERNAL_AUTH_MALFORMED_RESPONSE = new MkvRegistrationStatus(EXTERNAL_AUTH_MALFORMED_RESPONSE_code, "EXTERNAL_AUTH_MALFORMED_RESPONSE");
	public final static MkvRegistrationStatus EXTERNAL_AUTH_REQUIRES_OTP = new MkvRegistrationStatus(EXTERNAL_AUTH_REQUIRES_OTP_code, "EXTERNAL_AUTH_REQUIRES_OTP");
	public final static MkvRegistrationStatus LICENSE_NOT_AVAILABLE = new MkvRegistrationStatus(LICENSE_NOT_AVAILABLE_code, "LICENSE_NOT_AVAILABLE");
	public final static MkvRegistrationStatus LICENSE_EXPIRED = new MkvRegistrationStatus(LICENSE_EXPIRED_code, "LICENSE_EXPIRED");
	public final static MkvRegistrationStatus LICENSE_EXHAUSTED = new MkvRegistrationStatus(LICENSE_EXHAUSTED_code, "LICENSE_EXHAUSTED");
	public final static MkvRegistrationStatus MISSING_USER = new MkvRegistrationStatus(MISSING_USER_code, "MISSING_USER");

	/**
	 * Both fields are final, so a constant never changes once created.
	 */
	private final int code;
	private final String name;
		
	/**
	 * Returns the numeric code, the same value get() accepts to find this constant again.
	 */
	public int intValue() {
		return code;
	}

	/**
	 * Returns the display name given at construction, for example "ERROR" for ERR.
	 */
	@Override
	public String toString() {
		return name;
	}
	
	/**
	 * Maps a numeric code to its shared constant and never returns null. The case labels repeat
	 * the _code values as literals, so a renumbered constant needs its case changed too.
	 */
	public static MkvRegistrationStatus get(int code){
		switch( code ){
			// TRYING, code 0, is the one value not described in the class documentation.
			case 0:
				return TRYING;
			case 1:
				return OK;
			case 2:
				return BAD_USER;
			case 3:
				return BAD_PWD;
			case 4:
				return BAD_COMP;
			case 5:
				return ALREADY_LOGGED;
			case 6:
				return USER_COMP_TYPE;
			case 7:
				return NO_COMP;
			// Code 8 and every unmatched code return the same ERR constant, so a caller cannot
			// tell an explicit generic error from an unknown code.
			case 8:
				return ERR;
			case 9:
				return BAD_LICENSE;
			case 10:
				return BAD_VERSION;
			// The jump from 10 to 15 skips the unused codes 11 to 14; they reach the default
			// branch.
			case 15:
				return EXTERNAL_COMPONENT_DISABLE;
			case 16:
				return EXTERNAL_COMP_NOT_CONFIGURED;
			case 17:
				return BAD_LOCAL_USER;
			case 18:
				return DAEMON_DISCONNECTED;
			case 19:
				return EXTERNAL_AUTH_TIMEOUT;
			case 20:
				return EXTERNAL_AUTH_UNPUBLISH;
			// Codes 21 to 27 are unused and fall through to ERR.
			case 28:
				return AUTHENTICATION_ALREADY_PENDING;
			case 29:
				return UNAUTHORIZED_USER;
			case 30:
				return DISABLEDUSER;
			case 31:
				return DUPLICATEUSER;
			case 35:
				return PASSWORD_CHANGE_REQUIRED;
			case 37:
				return PASSWORD_EXPIRED_CHANGE_REQUIRED;
			case 38:
				return ACCOUNT_EXPIRED;
			case 41:
				return INACTIVE_SERVICE;
			case 42:
				return EXTERNAL_AUTH_UNAVAILABLE;
			case 43:
				return AUTHENTICATION_METHOD_NOT_SUPPORTED;
			case 44:
				return EXTERNAL_AUTH_MALFORMED_RESPONSE;
			case 45:
				return EXTERNAL_AUTH_REQUIRES_OTP;
			case 60:
				return LICENSE_NOT_AVAILABLE;
			case 61:
				return LICENSE_EXPIRED;
			case 62:
				return LICENSE_EXHAUSTED;
			case 63:
				return MISSING_USER;
			// Unknown, negative and gap codes all fall back to ERR. The mapping is then lossy:
			// get(12).intValue() is 8, not 12, so get(c).intValue() == c holds only for listed
			// codes.
			default:
				return ERR;
		}
	}
	
	/**
	 * Private, so the constants are the only instances; with equals not overridden, comparing by
	 * == and by equals gives the same answer.
	 */
	private MkvRegistrationStatus(int code, String name){
		this.code = code;
		this.name = name;
	}
}
