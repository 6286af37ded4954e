/*
 * Holds a fixed set of authentication outcomes, each a shared instance carrying an int code and
 * its printable name. Callers get one either directly through the public constants or by
 * translating a raw number. getAuthenticationResult translates a byte code, and
 * getAuthenticateUserResult translates zero or a negative number. Both translators fall back to
 * AUTHENTICATION_GENERIC_ERROR for any value they do not list. The int constants repeat the codes
 * passed to the constructor so that intValue() can be used in switch statements, whose case labels
 * must be compile-time constants.
 */
package com.selvolix.mkv.enums;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Result of the authentication.
 */
@Keep
@KeepPublicClassMemberNames
public class MkvAuthenticationResult {

        /**
         * Compile-time copies of the codes given to the matching instances below. Each must stay
         * equal to the number in that instance's constructor call, because nothing in the class
         * checks that the two agree.
         */
        public static final int AUTHENTICATION_GRANTED_code                         =  0; 
        public static final int AUTHENTICATION_NOT_GRANTED_code                     =  1; 
        public static final int AUTHENTICATION_DUPLICATECOMP_code                   =  2; 
        public static final int AUTHENTICATION_GENERIC_ERROR_code                   =  3; 
        public static final int AUTHENTICATION_BAD_USER_code                        =  4; 
        public static final int AUTHENTICATION_BAD_PASSWORD_code                    =  5; 
        public static final int AUTHENTICATION_UNAUTHORIZEDUSER_code                =  6; 
        public static final int AUTHENTICATION_DISABLEDUSER_code                    =  7; 
        public static final int AUTHENTICATION_DUPLICATEUSER_code                   =  8; 
        public static final int AUTHENTICATION_DAEMON_DOESNT_SUPPORT_ON_BEHALF_OF_REG_code  =  9; 
        public static final int AUTHENTICATION_NOT_AUTHORIZED_TO_REGISTER_AS_code   = 10; 
        public static final int AUTHENTICATION_DAEMON_DOESNT_SUPPORT_PASSWORD_CHANGE_code = 
                                                                                 11; 
        public static final int AUTHENTICATION_MISSING_SESSION_code                 = 12; 
        public static final int AUTHENTICATION_PASSWORD_CHANGE_REQUIRED_code        = 13; 
        public static final int AUTHENTICATION_NEW_PASSWORD_REJECTED_code           = 14; 
        public static final int AUTHENTICATION_PASSWORD_EXPIRED_CHANGE_REQUIRED_code= 15; 
        public static final int AUTHENTICATION_ACCOUNT_EXPIRED_code                 = 16; 
        public static final int AUTHENTICATION_DAEMON_DISCONNECTED_code             = 17; 
        public static final int AUTHENTICATION_EXTERNAL_AUTH_TIMEOUT_code           = 18;
        public static final int AUTHENTICATION_EXTERNAL_AUTH_UNPUBLISH_code         = 19;
        /**
         * Codes jump from 19 to 41 here. From 41 through 59, each outcome's code equals the byte
         * that getAuthenticationResult maps to it, while below 20 the two numberings differ.
         */
        public static final int AUTHENTICATION_INACTIVE_SERVICE_code                = 41;
        public static final int AUTHENTICATION_EXTERNAL_AUTH_UNAVAILABLE_code       = 42;
        public static final int AUTHENTICATION_METHOD_NOT_SUPPORTED_code            = 43;
        public static final int AUTHENTICATION_EXTERNAL_AUTH_MALFORMED_RESPONSE_code= 44;
        public static final int AUTHENTICATION_OTP_REQUIRED_code                    = 45;
        public static final int AUTHENTICATION_INVALID_OTP_code                     = 46;
        public static final int AUTHENTICATION_PASSWORD_POLICY_BADMINASCII_code     = 50; 
        public static final int AUTHENTICATION_PASSWORD_POLICY_BADDIFFUSER_code     = 51;
        public static final int AUTHENTICATION_PASSWORD_POLICY_INVALIDCHAR_code     = 52;
        public static final int AUTHENTICATION_PASSWORD_POLICY_BADSPECIALORDIGIT_code = 53;
        public static final int AUTHENTICATION_PASSWORD_POLICY_BADMINLOWER_code     = 54;
        public static final int AUTHENTICATION_PASSWORD_POLICY_BADMINUPPER_code     = 55;
        public static final int AUTHENTICATION_PASSWORD_POLICY_BADMINSPECIAL_code   = 56;
        public static final int AUTHENTICATION_PASSWORD_POLICY_ALREADYINHISTORY_code= 57;
        public static final int AUTHENTICATION_PASSWORD_POLICY_BADMINLENGTH_code    = 58;
        public static final int AUTHENTICATION_PASSWORD_POLICY_BADMINNUMERIC_code   = 59;
        /**
         * The two custom error codes are 100 above the bytes 98 and 99 that
         * getAuthenticationResult translates into them.
         */
        public static final int AUTHENTICATION_CUSTOM_ERROR_code                    = 198;
        public static final int AUTHENTICATION_PASSWORD_POLICY_CUSTOM_ERROR_code    = 199;

        /**
         * Only these static instances exist, because the constructor is private, so results can be
         * compared with == as well as by intValue().
         */
        public static final MkvAuthenticationResult AUTHENTICATION_GRANTED = new MkvAuthenticationResult(0, "AUTHENTICATION_GRANTED");
        public static final MkvAuthenticationResult AUTHENTICATION_NOT_GRANTED = new MkvAuthenticationResult(1, "AUTHENTICATION_NOT_GRANTED");
        public static final MkvAuthenticationResult AUTHENTICATION_DUPLICATECOMP = new MkvAuthenticationResult(2, "AUTHENTICATION_DUPLICATECOMP");
        /**
         * AUTHENTICATION_GENERIC_ERROR is the fallback result of both translators below.
         */
        public static final MkvAuthenticationResult AUTHENTICATION_GENERIC_ERROR = new MkvAuthenticationResult(3, "AUTHENTICATION_GENERIC_ERROR");
        public static final MkvAuthenticationResult AUTHENTICATION_BAD_USER = new MkvAuthenticationResult(4, "AUTHENTICATION_BAD_USER");
        public static final MkvAuthenticationResult AUTHENTICATION_BAD_PASSWORD = new MkvAuthenticationResult(5, "AUTHENTICATION_BAD_PASSWORD");
        public static final MkvAuthenticationResult AUTHENTICATION_UNAUTHORIZEDUSER = new MkvAuthenticationResult(6, "AUTHENTICATION_UNAUTHORIZEDUSER");
        public static final MkvAuthenticationResult AUTHENTICATION_DISABLEDUSER = new MkvAuthenticationResult(7, "AUTHENTICATION_DISABLEDUSER");
        public static final MkvAuthenticationResult AUTHENTICATION_DUPLICATEUSER = new MkvAuthenticationResult(8, "AUTHENTICATION_DUPLICATEUSER");
        public static final MkvAuthenticationResult AUTHENTICATION_DAEMON_DOESNT_SUPPORT_ON_BEHALF_OF_REG = new MkvAuthenticationResult(9, "AUTHENTICATION_DAEMON_DOESNT_SUPPORT_ON_BEHALF_OF_REG");
        public static final MkvAuthenticationResult AUTHENTICATION_NOT_AUTHORIZED_TO_REGISTER_AS = new MkvAuthenticationResult(10, "AUTHENTICATION_NOT_AUTHORIZED_TO_REGISTER_AS");
        public static final MkvAuthenticationResult AUTHENTICATION_DAEMON_DOESNT_SUPPORT_PASSWORD_CHANGE = new MkvAuthenticationResult(11, "AUTHENTICATION_DAEMON_DOESNT_SUPPORT_PASSWORD_CHANGE");
        public static final MkvAuthenticationResult AUTHENTICATION_MISSING_SESSION = new MkvAuthenticationResult(12, "AUTHENTICATION_MISSING_SESSION");
        public static final MkvAuthenticationResult AUTHENTICATION_PASSWORD_CHANGE_REQUIRED = new MkvAuthenticationResult(13, "AUTHENTICATION_PASSWORD_CHANGE_REQUIRED");
        public static final MkvAuthenticationResult AUTHENTICATION_NEW_PASSWORD_REJECTED = new MkvAuthenticationResult(14, "AUTHENTICATION_NEW_PASSWORD_REJECTED");
        public static final MkvAuthenticationResult AUTHENTICATION_PASSWORD_EXPIRED_CHANGE_REQUIRED = new MkvAuthenticationResult(15, "AUTHENTICATION_PASSWORD_EXPIRED_CHANGE_REQUIRED");
        public static final MkvAuthenticationResult AUTHENTICATION_ACCOUNT_EXPIRED = new MkvAuthenticationResult(16, "AUTHENTICATION_ACCOUNT_EXPIRED");
        public static final MkvAuthenticationResult AUTHENTICATION_DAEMON_DISCONNECTED = new MkvAuthenticationResult(17, "AUTHENTICATION_DAEMON_DISCONNECTED");
        /**
         * The timeout and unpublish outcomes carry codes 18 and 19, yet getAuthenticationResult
         * reaches them from bytes 19 and 20, the same two numbers that
         * MkvAuthenticationRequestCreationResult.convertFromCode reads as those conditions.
         */
        public static final MkvAuthenticationResult AUTHENTICATION_EXTERNAL_AUTH_TIMEOUT = new MkvAuthenticationResult(18, "AUTHENTICATION_EXTERNAL_AUTH_TIMEOUT");
        public static final MkvAuthenticationResult AUTHENTICATION_EXTERNAL_AUTH_UNPUBLISH = new MkvAuthenticationResult(19, "AUTHENTICATION_EXTERNAL_AUTH_UNPUBLISH");
        public static final MkvAuthenticationResult AUTHENTICATION_INACTIVE_SERVICE = new MkvAuthenticationResult(41, "AUTHENTICATION_INACTIVE_SERVICE");
        public static final MkvAuthenticationResult AUTHENTICATION_EXTERNAL_AUTH_UNAVAILABLE = new MkvAuthenticationResult(42, "AUTHENTICATION_EXTERNAL_AUTH_UNAVAILABLE");
        public static final MkvAuthenticationResult AUTHENTICATION_METHOD_NOT_SUPPORTED = new MkvAuthenticationResult(43, "AUTHENTICATION_METHOD_NOT_SUPPORTED");
        public static final MkvAuthenticationResult AUTHENTICATION_EXTERNAL_AUTH_MALFORMED_RESPONSE = new MkvAuthenticationResult(44, "AUTHENTICATION_EXTERNAL_AUTH_MALFORMED_RESPONSE");
        public static final MkvAuthenticationResult AUTHENTICATION_OTP_REQUIRED = new MkvAuthenticationResult(45, "AUTHENTICATION_OTP_REQUIRED");
        public static final MkvAuthenticationResult AUTHENTICATION_INVALID_OTP = new MkvAuthenticationResult(46, "AUTHENTICATION_INVALID_OTP");
        public static final MkvAuthenticationResult AUTHENTICATION_PASSWORD_POLICY_BADMINASCII = new MkvAuthenticationResult(50, "AUTHENTICATION_PASSWORD_POLICY_BADMINASCII");
        public static final MkvAuthenticationResult AUTHENTICATION_PASSWORD_POLICY_BADDIFFUSER = new MkvAuthenticationResult(51, "AUTHENTICATION_PASSWORD_POLICY_BADDIFFUSER");
        public static final MkvAuthenticationResult AUTHENTICATION_PASSWORD_POLICY_INVALIDCHAR = new MkvAuthenticationResult(52, "AUTHENTICATION_PASSWORD_POLICY_INVALIDCHAR");
        public static final MkvAuthenticationResult AUTHENTICATION_PASSWORD_POLICY_BADSPECIALORDIGIT = new MkvAuthenticationResult(53, "AUTHENTICATION_PASSWORD_POLICY_BADSPECIALORDIGIT");
        public static final MkvAuthenticationResult AUTHENTICATION_PASSWORD_POLICY_BADMINLOWER = new MkvAuthenticationResult(54, "AUTHENTICATION_PASSWORD_POLICY_BADMINLOWER");
        public static final MkvAuthenticationResult AUTHENTICATION_PASSWORD_POLICY_BADMINUPPER = new MkvAuthenticationResult(55, "AUTHENTICATION_PASSWORD_POLICY_BADMINUPPER");
        public static final MkvAuthenticationResult AUTHENTICATION_PASSWORD_POLICY_BADMINSPECIAL = new MkvAuthenticationResult(56, "AUTHENTICATION_PASSWORD_POLICY_BADMINSPECIAL");
        public static final MkvAuthenticationResult AUTHENTICATION_PASSWORD_POLICY_ALREADYINHISTORY = new MkvAuthenticationResult(57, "AUTHENTICATION_PASSWORD_POLICY_ALREADYINHISTORY");
        public static final MkvAuthenticationResult AUTHENTICATION_PASSWORD_POLICY_BADMINLENGTH = new MkvAuthenticationResult(58, "AUTHENTICATION_PASSWORD_POLICY_BADMINLENGTH");
        public static final MkvAuthenticationResult AUTHENTICATION_PASSWORD_POLICY_BADMINNUMERIC = new MkvAuthenticationResult(59, "AUTHENTICATION_PASSWORD_POLICY_BADMINNUMERIC");
        public static final MkvAuthenticationResult AUTHENTICATION_CUSTOM_ERROR = new MkvAuthenticationResult(198, "AUTHENTICATION_CUSTOM_ERROR");
        public static final MkvAuthenticationResult AUTHENTICATION_PASSWORD_POLICY_CUSTOM_ERROR = new MkvAuthenticationResult(199, "AUTHENTICATION_PASSWORD_POLICY_CUSTOM_ERROR");

        /**
         * Returns the stored code, such as 5 for AUTHENTICATION_BAD_PASSWORD, for comparison with
         * the *_code constants above.
         */
        public final int intValue() {
            return code;
        }

        /**
         * Returns the name passed at construction, which matches the constant's field name, for
         * example AUTHENTICATION_INVALID_OTP.
         */
        @Override
        public String toString() {
            return name;
        }

        /**
         * Private so that the class gains no instances beyond the static constants; i becomes the
         * code and s the name.
         */
        private MkvAuthenticationResult(int i, String s) {
            code = i;
            name = s;
        }

        /**
         * Translates a byte code into an outcome, using a numbering that differs from the outcome
         * codes. For example, byte 21 gives AUTHENTICATION_GRANTED (code 0), byte 19 gives
         * AUTHENTICATION_EXTERNAL_AUTH_TIMEOUT (code 18) and byte 98 gives
         * AUTHENTICATION_CUSTOM_ERROR (code 198). Any byte without a case, including 22, 27, 28,
         * 40, 47 to 49 and every negative value, leaves the switch and yields
         * AUTHENTICATION_GENERIC_ERROR.
         */
        public static MkvAuthenticationResult getAuthenticationResult(byte err) {
            switch (err) {
            // Bytes 18 to 20 map to the outcomes coded 17 to 19, one lower than the byte.
            case 18:
                return AUTHENTICATION_DAEMON_DISCONNECTED;
            case 19:
                return AUTHENTICATION_EXTERNAL_AUTH_TIMEOUT;
            case 20:
                return AUTHENTICATION_EXTERNAL_AUTH_UNPUBLISH;
            // Byte 21 is the only value that yields a granted result here, and
            // AUTHENTICATION_NOT_GRANTED has no case at all.
            case 21:
                return AUTHENTICATION_GRANTED;
            // Bytes 23 and 24 map to codes 4 and 5, 19 lower than the byte.
            case 23:
                return AUTHENTICATION_BAD_USER;
            case 24:
                return AUTHENTICATION_BAD_PASSWORD;
            // Two distinct bytes, 25 and 26, both collapse to AUTHENTICATION_DUPLICATECOMP, so the
            // byte cannot be recovered from the result.
            case 25:
            case 26:
                return AUTHENTICATION_DUPLICATECOMP;
            // Bytes 29 to 34 map to codes 6 to 11, 23 lower than the byte.
            case 29:
                return AUTHENTICATION_UNAUTHORIZEDUSER;
            case 30:
                return AUTHENTICATION_DISABLEDUSER;
            case 31:
                return AUTHENTICATION_DUPLICATEUSER;
            case 32:
                return AUTHENTICATION_DAEMON_DOESNT_SUPPORT_ON_BEHALF_OF_REG;
            case 33:
                return AUTHENTICATION_NOT_AUTHORIZED_TO_REGISTER_AS;
            case 34:
                return AUTHENTICATION_DAEMON_DOESNT_SUPPORT_PASSWORD_CHANGE;
            // Bytes 35 to 38 map to codes 13 to 16, 22 lower than the byte, while byte 39 gives
            // AUTHENTICATION_MISSING_SESSION with code 12.
            case 35:
                return AUTHENTICATION_PASSWORD_CHANGE_REQUIRED;
            case 36:
                return AUTHENTICATION_NEW_PASSWORD_REJECTED;
            case 37:
                return AUTHENTICATION_PASSWORD_EXPIRED_CHANGE_REQUIRED;
            case 38:
                return AUTHENTICATION_ACCOUNT_EXPIRED;
            case 39:
                return AUTHENTICATION_MISSING_SESSION;
            // From byte 41 up to 59, each listed byte returns the outcome whose code equals the
            // byte itself.
            case 41:
                return AUTHENTICATION_INACTIVE_SERVICE;
            case 42:
                return AUTHENTICATION_EXTERNAL_AUTH_UNAVAILABLE;
            case 43:
                return AUTHENTICATION_METHOD_NOT_SUPPORTED;
            case 44:
                return AUTHENTICATION_EXTERNAL_AUTH_MALFORMED_RESPONSE;
            case 45:
                return AUTHENTICATION_OTP_REQUIRED;
            case 46:
                return AUTHENTICATION_INVALID_OTP;
            case 50:
                return AUTHENTICATION_PASSWORD_POLICY_BADMINASCII;
            case 51:
                return AUTHENTICATION_PASSWORD_POLICY_BADDIFFUSER;
            case 52:
                return AUTHENTICATION_PASSWORD_POLICY_INVALIDCHAR;
            case 53:
                return AUTHENTICATION_PASSWORD_POLICY_BADSPECIALORDIGIT;
            case 54:
                return AUTHENTICATION_PASSWORD_POLICY_BADMINLOWER;
            case 55:
                return AUTHENTICATION_PASSWORD_POLICY_BADMINUPPER;
            case 56:
                return AUTHENTICATION_PASSWORD_POLICY_BADMINSPECIAL;
            case 57:
                return AUTHENTICATION_PASSWORD_POLICY_ALREADYINHISTORY;
            case 58:
                return AUTHENTICATION_PASSWORD_POLICY_BADMINLENGTH;
            case 59:
                return AUTHENTICATION_PASSWORD_POLICY_BADMINNUMERIC;
            // Bytes 98 and 99 map to the custom outcomes coded 198 and 199.
            case 98:
                return AUTHENTICATION_CUSTOM_ERROR;
            case 99:
                return AUTHENTICATION_PASSWORD_POLICY_CUSTOM_ERROR;
            }

            // Reached for every byte that has no case above.
            return AUTHENTICATION_GENERIC_ERROR;
    }

    /**
     * Translates a user-authentication return value, where 0 means granted and -1 to -6 name
     * specific failures; for example, -2 gives AUTHENTICATION_DISABLEDUSER (code 7). Any positive
     * value and anything below -6 falls to AUTHENTICATION_GENERIC_ERROR.
     */
    public static MkvAuthenticationResult getAuthenticateUserResult(int errcode) {
        switch (errcode) {
            case 0:
                return AUTHENTICATION_GRANTED;
            // In order, -1 maps to bad password, -2 to disabled user, -3 to account expired, -4 to
            // password expired with a change required, -5 to external authentication unavailable
            // and -6 to a malformed external response.
            case -1:
                return AUTHENTICATION_BAD_PASSWORD;
            case -2:
                return AUTHENTICATION_DISABLEDUSER;
            case -3:
                return AUTHENTICATION_ACCOUNT_EXPIRED;
            case -4:
                return AUTHENTICATION_PASSWORD_EXPIRED_CHANGE_REQUIRED;
            case -5:
                return AUTHENTICATION_EXTERNAL_AUTH_UNAVAILABLE;
            case -6:
                return AUTHENTICATION_EXTERNAL_AUTH_MALFORMED_RESPONSE;
            default:
                return AUTHENTICATION_GENERIC_ERROR;
            }
    }

    /**
     * Final code and name, fixed at construction and read back by intValue() and toString().
     */
    private final int		code;
    private final String	name;

}
