/*
 * Lists licence error outcomes as fourteen shared instances, each pairing an int code with a label
 * equal to its field name. Codes 0–12 cover OK and the specific errors, while GENERIC_ERROR uses
 * -1. get turns a numeric code into an instance and never returns null, unlike the get methods of
 * MkvEntitlementServiceStatus or MkvMQAction; any unrecognised code becomes GENERIC_ERROR. The
 * private constructor keeps these the only instances, so == comparison holds.
 */
package com.selvolix.mkv.enums;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public final class MkvLicenseError
{
    /**
     * GENERIC_ERROR sits at -1, outside the 0–12 range of the named outcomes. It is also the value
     * get falls back to.
     */
    public static final int GENERIC_ERROR_code = -1;
    public static final int OK_code = 0;
    public static final int NOT_AVAILABLE_code = 1;
    public static final int EXPIRED_code = 2;
    public static final int EXHAUSTED_code = 3;
    public static final int NOT_SUPPORTED_code = 4;
    public static final int WRONG_ARGS_code = 5;
    public static final int ALREADY_ACQUIRED_code = 6;
    public static final int INVALID_NAME_code = 7;
    public static final int BAD_COMPONENT_code = 8;    
    public static final int INCOMPLETE_ACQUIRE_code = 9;
    public static final int UNREGISTER_code = 10;
    public static final int LICENSE_AUTH_ERR_code = 11;
    public static final int LICENSE_AUTH_OPERATION_NOT_ALLOWED_ERR_code = 12;
    
    public static final MkvLicenseError GENERIC_ERROR  = new MkvLicenseError(GENERIC_ERROR_code, "GENERIC_ERROR");
    public static final MkvLicenseError OK = new MkvLicenseError(OK_code, "OK");
    public static final MkvLicenseError NOT_AVAILABLE = new MkvLicenseError(NOT_AVAILABLE_code, "NOT_AVAILABLE");
    public static final MkvLicenseError EXPIRED = new MkvLicenseError(EXPIRED_code, "EXPIRED");
    public static final MkvLicenseError EXHAUSTED = new MkvLicenseError(EXHAUSTED_code, "EXHAUSTED");
    public static final MkvLicenseError NOT_SUPPORTED = new MkvLicenseError(NOT_SUPPORTED_code, "NOT_SUPPORTED");
    public static final MkvLicenseError WRONG_ARGS  = new MkvLicenseError(WRONG_ARGS_code, "WRONG_ARGS");
    public static final MkvLicenseError ALREADY_ACQUIRED = new MkvLicenseError(ALREADY_ACQUIRED_code, "ALREADY_ACQUIRED");
    public static final MkvLicenseError INVALID_NAME = new MkvLicenseError(INVALID_NAME_code, "INVALID_NAME");
    public static final MkvLicenseError BAD_COMPONENT  = new MkvLicenseError(BAD_COMPONENT_code, "BAD_COMPONENT");
    public static final MkvLicenseError INCOMPLETE_ACQUIRE = new MkvLicenseError(INCOMPLETE_ACQUIRE_code, "INCOMPLETE_ACQUIRE");
    public static final MkvLicenseError UNREGISTER = new MkvLicenseError(UNREGISTER_code, "UNREGISTER");    
    public static final MkvLicenseError LICENSE_AUTH_ERR = new MkvLicenseError(LICENSE_AUTH_ERR_code, "LICENSE_AUTH_ERR");
    public static final MkvLicenseError LICENSE_AUTH_OPERATION_NOT_ALLOWED_ERR = new MkvLicenseError(LICENSE_AUTH_OPERATION_NOT_ALLOWED_ERR_code, "LICENSE_AUTH_OPERATION_NOT_ALLOWED_ERR");
 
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
     * Each of the codes 0–12 returns its own instance, and everything else falls to the default.
     * For example, get(42) returns GENERIC_ERROR, so a caller cannot tell an unknown code from a
     * genuine generic error by the result alone.
     */
    public static MkvLicenseError get(int code)
    {
        switch(code)
        {
        case OK_code: return OK;
        case NOT_AVAILABLE_code: return NOT_AVAILABLE;
        case EXPIRED_code: return EXPIRED;
        case EXHAUSTED_code: return EXHAUSTED;
        case NOT_SUPPORTED_code: return NOT_SUPPORTED;
        case WRONG_ARGS_code: return WRONG_ARGS;
        case ALREADY_ACQUIRED_code: return ALREADY_ACQUIRED;
        case INVALID_NAME_code: return INVALID_NAME;
        case BAD_COMPONENT_code: return BAD_COMPONENT;
		case INCOMPLETE_ACQUIRE_code: return INCOMPLETE_ACQUIRE;
        case UNREGISTER_code: return UNREGISTER;
        case LICENSE_AUTH_ERR_code: return LICENSE_AUTH_ERR;
        case LICENSE_AUTH_OPERATION_NOT_ALLOWED_ERR_code: return LICENSE_AUTH_OPERATION_NOT_ALLOWED_ERR;
        // The default also handles GENERIC_ERROR_code (-1) itself, which has no case of its own
        // above, so get(-1) still yields GENERIC_ERROR.
        default: return GENERIC_ERROR;
        }
    }
    
    private final int code;
    private final String label;
    
    private MkvLicenseError(int code, String label)
    {
        this.code = code;
        this.label = label;
    }
}
