/*
 * Translates numeric result codes into the outcomes of an on-behalf-of authentication, from two
 * sources: a raw integer code, and the integer value of an MkvAuthenticationResult. Both
 * converters are stateless static switches that return a constant of this enum. Any number they
 * don't list falls back to AUTHENTICATION_GENERIC_ERROR, so they never return null. The two
 * numbering schemes differ, so the same integer can give a different outcome depending on which
 * converter is called, and some constants come from only one of them.
 */
package com.selvolix.mkv.enums.onbehalfof;

import com.selvolix.mkv.enums.MkvAuthenticationResult;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public enum MkvOnBehalfOfAuthenticationResult {
    AUTHENTICATION_SUCCESSFUL, 
    /**
     * No case in either converter names this constant; it is returned only through their default
     * branches, e.g. for input 22 or 0 in convertFromPshNetCode.
     */
    AUTHENTICATION_GENERIC_ERROR, 
    AUTHENTICATION_BAD_USER, 
    AUTHENTICATION_BAD_PASSWORD, 
    AUTHENTICATION_UNAUTHORIZED_USER, 
    AUTHENTICATION_DISABLEDUSER, 
    AUTHENTICATION_DUPLICATEUSER, 
    AUTHENTICATION_DAEMON_DOESNT_SUPPORT_ON_BEHALF_OF_REG, 
    AUTHENTICATION_NOT_AUTHORIZED_TO_REGISTER_AS, 
    AUTHENTICATION_DAEMON_DOESNT_SUPPORT_PASSWORD_CHANGE, 
    AUTHENTICATION_PASSWORD_CHANGE_REQUIRED, 
    AUTHENTICATION_NEW_PASSWORD_REJECTED, 
    AUTHENTICATION_PASSWORD_EXPIRED_CHANGE_REQUIRED, 
    AUTHENTICATION_ACCOUNT_EXPIRED, 
    AUTHENTICATION_SERVICE_NOT_AVAILABLE, 
    AUTHENTICATION_INACTIVE_SERVICE, 
    AUTHENTICATION_EXTERNAL_AUTH_UNAVAILABLE, 
    AUTHENTICATION_EXTERNAL_AUTH_TIMEOUT,
    AUTHENTICATION_EXTERNAL_AUTH_UNPUBLISH, 
    AUTHENTICATION_AUTHENTICATION_METHOD_NOT_SUPPORTED, 
    AUTHENTICATION_EXTERNAL_AUTH_MALFORMED_RESPONSE, 
    AUTHENTICATION_OTP_REQUIRED, 
    AUTHENTICATION_INVALID_OTP, 
    /**
     * The four constants from here through AUTHENTICATION_MISSING_USER come only from
     * convertFromPshNetCode (codes 47, 48, 49 and 63); convertFromOldMkvAuthenticationResult has
     * no case that returns them.
     */
    AUTHENTICATION_INVALID_SERVICE_ID, 
    AUTHENTICATION_INVALID_ENCODING, 
    AUTHENTICATION_INVALID_TOKEN, 
    AUTHENTICATION_MISSING_USER, 
    AUTHENTICATION_PASSWORD_POLICY_BADMINASCII,
    AUTHENTICATION_PASSWORD_POLICY_BADDIFFUSER,
    AUTHENTICATION_PASSWORD_POLICY_INVALIDCHAR,
    AUTHENTICATION_PASSWORD_POLICY_BADSPECIALORDIGIT,
    AUTHENTICATION_PASSWORD_POLICY_BADMINLOWER,
    AUTHENTICATION_PASSWORD_POLICY_BADMINUPPER,
    AUTHENTICATION_PASSWORD_POLICY_BADMINSPECIAL,
    AUTHENTICATION_PASSWORD_POLICY_ALREADYINHISTORY,
    AUTHENTICATION_PASSWORD_POLICY_BADMINLENGTH,
    AUTHENTICATION_PASSWORD_POLICY_BADMINNUMERIC,
    AUTHENTICATION_CUSTOM_ERROR,
    AUTHENTICATION_PASSWORD_POLICY_CUSTOM_ERROR;
    
    /**
     * Maps a raw integer by exact match. Cases need not be contiguous or in enum order (18 and 63
     * sit out of sequence), and anything unlisted, negatives included, reaches the default.
     * Example: 21 gives AUTHENTICATION_SUCCESSFUL, 22 gives AUTHENTICATION_GENERIC_ERROR.
     */
    public static MkvOnBehalfOfAuthenticationResult convertFromPshNetCode(int code) {
        switch(code) {
            case 21: {
                return AUTHENTICATION_SUCCESSFUL;
            }
            case 23: {
                return AUTHENTICATION_BAD_USER;
            }
            case 24: {
                return AUTHENTICATION_BAD_PASSWORD;
            }
            case 29: {
                return AUTHENTICATION_UNAUTHORIZED_USER;
            }
            case 30: {
                return AUTHENTICATION_DISABLEDUSER;
            }
            case 31: {
                return AUTHENTICATION_DUPLICATEUSER;
            }
            case 32: {
                return AUTHENTICATION_DAEMON_DOESNT_SUPPORT_ON_BEHALF_OF_REG;
            }
            case 33: {
                return AUTHENTICATION_NOT_AUTHORIZED_TO_REGISTER_AS;
            }
            case 34: {
                return AUTHENTICATION_DAEMON_DOESNT_SUPPORT_PASSWORD_CHANGE;
            }
            case 35: {
                return AUTHENTICATION_PASSWORD_CHANGE_REQUIRED;
            }
            case 36: {
                return AUTHENTICATION_NEW_PASSWORD_REJECTED;
            }
            case 37: {
                return AUTHENTICATION_PASSWORD_EXPIRED_CHANGE_REQUIRED;
            }
            case 38: {
                return AUTHENTICATION_ACCOUNT_EXPIRED;
            }
            // Code 18 here yields AUTHENTICATION_SERVICE_NOT_AVAILABLE, while the same 18 in
            // convertFromOldMkvAuthenticationResult yields AUTHENTICATION_EXTERNAL_AUTH_TIMEOUT,
            // so codes from the two numberings must not be passed to the wrong converter.
            case 18: {
                return AUTHENTICATION_SERVICE_NOT_AVAILABLE;
            }
            case 41: {
                return AUTHENTICATION_INACTIVE_SERVICE;
            }
            case 42: {
                return AUTHENTICATION_EXTERNAL_AUTH_UNAVAILABLE;
            }
            case 19: {
                return AUTHENTICATION_EXTERNAL_AUTH_TIMEOUT;
            }
            case 20: {
                return AUTHENTICATION_EXTERNAL_AUTH_UNPUBLISH;
            }
            case 43: {
                return AUTHENTICATION_AUTHENTICATION_METHOD_NOT_SUPPORTED;
            }
            case 44: {
                return AUTHENTICATION_EXTERNAL_AUTH_MALFORMED_RESPONSE;
            }
            case 45: {
                return AUTHENTICATION_OTP_REQUIRED;
            }
            case 46: {
                return AUTHENTICATION_INVALID_OTP;
            }
            case 47: {
                return AUTHENTICATION_INVALID_SERVICE_ID;
            }
            case 48: {
                return AUTHENTICATION_INVALID_ENCODING;
            }
            case 49: {
                return AUTHENTICATION_INVALID_TOKEN;
            }
            case 63: {
                return AUTHENTICATION_MISSING_USER;
            }
            case 50: {
                return AUTHENTICATION_PASSWORD_POLICY_BADMINASCII;
            }
            case 51: {
                return AUTHENTICATION_PASSWORD_POLICY_BADDIFFUSER;
            }
            case 52: {
                return AUTHENTICATION_PASSWORD_POLICY_INVALIDCHAR;
            }
            case 53: {
                return AUTHENTICATION_PASSWORD_POLICY_BADSPECIALORDIGIT;
            }
            case 54: {
                return AUTHENTICATION_PASSWORD_POLICY_BADMINLOWER;
            }
            case 55: {
                return AUTHENTICATION_PASSWORD_POLICY_BADMINUPPER;
            }
            case 56: {
                return AUTHENTICATION_PASSWORD_POLICY_BADMINSPECIAL;
            }
            case 57: {
                return AUTHENTICATION_PASSWORD_POLICY_ALREADYINHISTORY;
            }
            case 58: {
                return AUTHENTICATION_PASSWORD_POLICY_BADMINLENGTH;
            }
            case 59: {
                return AUTHENTICATION_PASSWORD_POLICY_BADMINNUMERIC;
            }
            // Custom errors use 98 and 99 here but 198 and 199 in the other converter.
            case 98: {
                return AUTHENTICATION_CUSTOM_ERROR;
            }
            case 99: {
                return AUTHENTICATION_PASSWORD_POLICY_CUSTOM_ERROR;
            }
            // Unknown codes are not rejected: every unmapped value collapses to the generic error,
            // so a caller can't tell an unlisted code from a genuine generic failure by the result
            // alone.
            default: {
                return AUTHENTICATION_GENERIC_ERROR;               
            }
        }
    }

    /**
     * Switches on old.intValue() rather than on the old constant, so the match depends only on
     * that integer; a null argument throws NullPointerException before any case is tried. Example:
     * intValue 13 gives AUTHENTICATION_PASSWORD_CHANGE_REQUIRED, while 12 has no case and gives
     * AUTHENTICATION_GENERIC_ERROR.
     */
    public static MkvOnBehalfOfAuthenticationResult convertFromOldMkvAuthenticationResult(MkvAuthenticationResult old) {
        switch(old.intValue()) {
            case 0: {
                return AUTHENTICATION_SUCCESSFUL;
            }
            case 4: {
                return AUTHENTICATION_BAD_USER;
            }
            case 5: {
                return AUTHENTICATION_BAD_PASSWORD;
            }
            case 6: {
                return AUTHENTICATION_UNAUTHORIZED_USER;
            }
            case 7: {
                return AUTHENTICATION_DISABLEDUSER;
            }
            case 8: {
                return AUTHENTICATION_DUPLICATEUSER;
            }
            case 9: {
                return AUTHENTICATION_DAEMON_DOESNT_SUPPORT_ON_BEHALF_OF_REG;
            }
            case 10: {
                return AUTHENTICATION_NOT_AUTHORIZED_TO_REGISTER_AS;
            }
            case 11: {
                return AUTHENTICATION_DAEMON_DOESNT_SUPPORT_PASSWORD_CHANGE;
            }
            case 13: {
                return AUTHENTICATION_PASSWORD_CHANGE_REQUIRED;
            }
            case 14: {
                return AUTHENTICATION_NEW_PASSWORD_REJECTED;
            }
            case 15: {
                return AUTHENTICATION_PASSWORD_EXPIRED_CHANGE_REQUIRED;
            }
            case 16: {
                return AUTHENTICATION_ACCOUNT_EXPIRED;
            }
            case 17: {
                return AUTHENTICATION_SERVICE_NOT_AVAILABLE;
            }
            case 41: {
                return AUTHENTICATION_INACTIVE_SERVICE;
            }
            case 42: {
                return AUTHENTICATION_EXTERNAL_AUTH_UNAVAILABLE;
            }
            // Here 18 and 19 sit one below their counterparts in convertFromPshNetCode (19 and 20
            // there), and 17 here stands where 18 does there for
            // AUTHENTICATION_SERVICE_NOT_AVAILABLE.
            case 18: {
                return AUTHENTICATION_EXTERNAL_AUTH_TIMEOUT;
            }
            case 19: {
                return AUTHENTICATION_EXTERNAL_AUTH_UNPUBLISH;
            }
            case 43: {
                return AUTHENTICATION_AUTHENTICATION_METHOD_NOT_SUPPORTED;
            }
            case 44: {
                return AUTHENTICATION_EXTERNAL_AUTH_MALFORMED_RESPONSE;
            }
            case 45: {
                return AUTHENTICATION_OTP_REQUIRED;
            }
            case 46: {
                return AUTHENTICATION_INVALID_OTP;
            }
            // From 41 to 46 and from 50 to 59 both converters use the same numbers for the same
            // constants, unlike the lower range, where success is 0 here but 21 there.
            case 50: {
                return AUTHENTICATION_PASSWORD_POLICY_BADMINASCII;
            }
            case 51: {
                return AUTHENTICATION_PASSWORD_POLICY_BADDIFFUSER;
            }
            case 52: {
                return AUTHENTICATION_PASSWORD_POLICY_INVALIDCHAR;
            }
            case 53: {
                return AUTHENTICATION_PASSWORD_POLICY_BADSPECIALORDIGIT;
            }
            case 54: {
                return AUTHENTICATION_PASSWORD_POLICY_BADMINLOWER;
            }
            case 55: {
                return AUTHENTICATION_PASSWORD_POLICY_BADMINUPPER;
            }
            case 56: {
                return AUTHENTICATION_PASSWORD_POLICY_BADMINSPECIAL;
            }
            case 57: {
                return AUTHENTICATION_PASSWORD_POLICY_ALREADYINHISTORY;
            }
            case 58: {
                return AUTHENTICATION_PASSWORD_POLICY_BADMINLENGTH;
            }
            case 59: {
                return AUTHENTICATION_PASSWORD_POLICY_BADMINNUMERIC;
            }
            case 198: {
                return AUTHENTICATION_CUSTOM_ERROR;
            }
            case 199: {
                return AUTHENTICATION_PASSWORD_POLICY_CUSTOM_ERROR;
            }
            default: {
                return AUTHENTICATION_GENERIC_ERROR;               
            }
        }
    }
}
