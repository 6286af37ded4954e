/*
 * Translates the numeric status values of license checks and authentication attempts into a closed
 * set of registration results, each carrying an int code and a name. The class works as a
 * hand-written enum: the int constants give raw codes usable in switch statements, and a parallel
 * set of singleton instances, built through the private constructor, carries the same codes with
 * printable names. The two static converters read intValue() from an MkvLicenseError or an
 * MkvAuthenticationResult and return one of those shared instances. Callers can therefore compare
 * results by reference, or use intValue() and toString(). Nothing changes after class
 * initialisation.
 */
package com.selvolix.mkv.enums;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Instances exist only as the public constants below, because the constructor is private and no
 * code here creates others, so a result compares equal by reference exactly when its codes match.
 */
@Keep
@KeepPublicClassMemberNames
public class MkvOnBehalfOfRegistrationResult {
    /**
     * Each _code constant is a compile-time int that must equal the literal passed to the matching
     * instance further down, because the instances repeat the numbers rather than reading these
     * fields; a change to one side must be mirrored on the other.
     */
    public static final int REGISTRATION_SUCCESSFUL_code = 0;
    public static final int REGISTRATION_GENERIC_ERROR_code = 1;
    public static final int REGISTRATION_ALREADY_LOGGED_code = 2;
    public static final int REGISTRATION_LICENSE_ERROR_code = 3;
    public static final int REGISTRATION_LICENSE_NOT_AVAILABLE_code = 4;
    public static final int REGISTRATION_LICENSE_EXPIRED_code = 5;
    public static final int REGISTRATION_LICENSE_EXHAUSTED_code = 6;
    public static final int REGISTRATION_LICENSE_NOT_SUPPORTED_code = 7;
    public static final int REGISTRATION_LICENSE_WRONG_ARGS_code = 8;
    public static final int REGISTRATION_LICENSE_ALREADY_ACQUIRED_code = 9;
    public static final int REGISTRATION_LICENSE_INVALID_NAME_code = 10;
    public static final int REGISTRATION_LICENSE_BAD_COMPONENT_code = 11;
    public static final int REGISTRATION_LICENSE_INCOMPLETE_ACQUIRE_code = 12;
    public static final int REGISTRATION_LICENSE_UNREGISTER_code = 13;
    public static final int REGISTRATION_LICENSE_LICENSE_AUTH_ERR_code = 14;
    public static final int REGISTRATION_LICENSE_LICENSE_AUTH_OPERATION_NOT_ALLOWED_ERR_code = 15;
    public static final int REGISTRATION_BAD_USER_code = 16;
    public static final int REGISTRATION_BAD_PASSWORD_code = 17;
    public static final int REGISTRATION_UNAUTHORIZED_USER_code = 18;
    public static final int REGISTRATION_DISABLEDUSER_code = 19;
    public static final int REGISTRATION_DUPLICATEUSER_code = 20;
    public static final int REGISTRATION_DAEMON_DOESNT_SUPPORT_ON_BEHALF_OF_REG_code = 21;
    public static final int REGISTRATION_NOT_AUTHORIZED_TO_REGISTER_AS_code = 22;
    public static final int REGISTRATION_DAEMON_DOESNT_SUPPORT_PASSWORD_CHANGE_code = 23;
    public static final int REGISTRATION_MISSING_SESSION_code = 24;
    public static final int REGISTRATION_PASSWORD_CHANGE_REQUIRED_code = 25;
    public static final int REGISTRATION_NEW_PASSWORD_REJECTED_code = 26;
    public static final int REGISTRATION_PASSWORD_EXPIRED_CHANGE_REQUIRED_code = 27;
    public static final int REGISTRATION_ACCOUNT_EXPIRED_code = 28;
    public static final int REGISTRATION_DAEMON_DISCONNECTED_code = 29;
    /**
     * The numbering jumps from 29 to 41, so 30 to 40 belong to no result in this class.
     */
    public static final int REGISTRATION_INACTIVE_SERVICE_code = 41;
    public static final int REGISTRATION_EXTERNAL_AUTH_UNAVAILABLE_code = 42;
    public static final int REGISTRATION_EXTERNAL_AUTH_TIMEOUT_code = 43;
    public static final int REGISTRATION_EXTERNAL_AUTH_UNPUBLISH_code = 44;
    public static final int REGISTRATION_AUTHENTICATION_METHOD_NOT_SUPPORTED_code = 45;
    public static final int REGISTRATION_EXTERNAL_AUTH_MALFORMED_RESPONSE_code = 46;
    public static final int REGISTRATION_OTP_REQUIRED_code = 47;
    public static final int REGISTRATION_INVALID_OTP_code = 48;
    /**
     * Password policy codes run 50 to 59; 49 has no constant, so the gap after 48 is deliberate in
     * the numbering.
     */
    public static final int REGISTRATION_PASSWORD_POLICY_BADMINASCII_code = 50;
    public static final int REGISTRATION_PASSWORD_POLICY_BADDIFFUSER_code = 51;
    public static final int REGISTRATION_PASSWORD_POLICY_INVALIDCHAR_code = 52;
    public static final int REGISTRATION_PASSWORD_POLICY_BADSPECIALORDIGIT_code = 53;
    public static final int REGISTRATION_PASSWORD_POLICY_BADMINLOWER_code = 54;
    public static final int REGISTRATION_PASSWORD_POLICY_BADMINUPPER_code = 55;
    public static final int REGISTRATION_PASSWORD_POLICY_BADMINSPECIAL_code = 56;
    public static final int REGISTRATION_PASSWORD_POLICY_ALREADYINHISTORY_code = 57;
    public static final int REGISTRATION_PASSWORD_POLICY_BADMINLENGTH_code = 58;
    public static final int REGISTRATION_PASSWORD_POLICY_BADMINNUMERIC_code = 59;
    /**
     * The two custom codes sit at 198 and 199, well apart from the 50 to 59 policy block, and are
     * the highest codes this class defines.
     */
    public static final int REGISTRATION_CUSTOM_ERROR_code = 198;
    public static final int REGISTRATION_PASSWORD_POLICY_CUSTOM_ERROR_code = 199;
    /**
     * Instances are created in textual order during static initialisation, after the compile-time
     * int constants are already fixed; each pairs the same number as its _code twin with a name
     * string that toString() returns.
     */
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_SUCCESSFUL = new MkvOnBehalfOfRegistrationResult(0, "REGISTRATION_SUCCESSFUL");
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_GENERIC_ERROR = new MkvOnBehalfOfRegistrationResult(1, "REGISTRATION_GENERIC_ERROR");
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_ALREADY_LOGGED = new MkvOnBehalfOfRegistrationResult(2, "REGISTRATION_ALREADY_LOGGED");
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_LICENSE_ERROR = new MkvOnBehalfOfRegistrationResult(3, "REGISTRATION_LICENSE_ERROR");
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_LICENSE_NOT_AVAILABLE = new MkvOnBehalfOfRegistrationResult(4, "REGISTRATION_LICENSE_NOT_AVAILABLE");
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_LICENSE_EXPIRED = new MkvOnBehalfOfRegistrationResult(5, "REGISTRATION_LICENSE_EXPIRED");
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_LICENSE_EXHAUSTED = new MkvOnBehalfOfRegistrationResult(6, "REGISTRATION_LICENSE_EXHAUSTED");
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_LICENSE_NOT_SUPPORTED = new MkvOnBehalfOfRegistrationResult(7, "REGISTRATION_LICENSE_NOT_SUPPORTED");
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_LICENSE_WRONG_ARGS = new MkvOnBehalfOfRegistrationResult(8, "REGISTRATION_LICENSE_WRONG_ARGS");
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_LICENSE_ALREADY_ACQUIRED = new MkvOnBehalfOfRegistrationResult(9, "REGISTRATION_LICENSE_ALREADY_ACQUIRED");
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_LICENSE_INVALID_NAME = new MkvOnBehalfOfRegistrationResult(10, "REGISTRATION_LICENSE_INVALID_NAME");
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_LICENSE_BAD_COMPONENT = new MkvOnBehalfOfRegistrationResult(11, "REGISTRATION_LICENSE_BAD_COMPONENT");
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_LICENSE_INCOMPLETE_ACQUIRE = new MkvOnBehalfOfRegistrationResult(12, "REGISTRATION_LICENSE_INCOMPLETE_ACQUIRE");
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_LICENSE_UNREGISTER = new MkvOnBehalfOfRegistrationResult(13, "REGISTRATION_LICENSE_UNREGISTER");
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_LICENSE_LICENSE_AUTH_ERR = new MkvOnBehalfOfRegistrationResult(14, "REGISTRATION_LICENSE_LICENSE_AUTH_ERR");
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_LICENSE_LICENSE_AUTH_OPERATION_NOT_ALLOWED_ERR = new MkvOnBehalfOfRegistrationResult(15, "REGISTRATION_LICENSE_LICENSE_AUTH_OPERATION_NOT_ALLOWED_ERR");
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_BAD_USER = new MkvOnBehalfOfRegistrationResult(16, "REGISTRATION_BAD_USER");
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_BAD_PASSWORD = new MkvOnBehalfOfRegistrationResult(17, "REGISTRATION_BAD_PASSWORD");
    /**
     * The field is named REGISTRATION_UNAUTHORIZEDUSER, but its name string and its int twin use
     * REGISTRATION_UNAUTHORIZED_USER, so toString() prints the underscored form.
     */
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_UNAUTHORIZEDUSER = new MkvOnBehalfOfRegistrationResult(18, "REGISTRATION_UNAUTHORIZED_USER");
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_DISABLEDUSER = new MkvOnBehalfOfRegistrationResult(19, "REGISTRATION_DISABLEDUSER");
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_DUPLICATEUSER = new MkvOnBehalfOfRegistrationResult(20, "REGISTRATION_DUPLICATEUSER");
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_DAEMON_DOESNT_SUPPORT_ON_BEHALF_OF_REG = new MkvOnBehalfOfRegistrationResult(21, "REGISTRATION_DAEMON_DOESNT_SUPPORT_ON_BEHALF_OF_REG");
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_NOT_AUTHORIZED_TO_REGISTER_AS = new MkvOnBehalfOfRegistrationResult(22, "REGISTRATION_NOT_AUTHORIZED_TO_REGISTER_AS");
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_DAEMON_DOESNT_SUPPORT_PASSWORD_CHANGE = new MkvOnBehalfOfRegistrationResult(23, "REGISTRATION_DAEMON_DOESNT_SUPPORT_PASSWORD_CHANGE");
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_MISSING_SESSION = new MkvOnBehalfOfRegistrationResult(24, "REGISTRATION_MISSING_SESSION");
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_PASSWORD_CHANGE_REQUIRED = new MkvOnBehalfOfRegistrationResult(25, "REGISTRATION_PASSWORD_CHANGE_REQUIRED");
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_NEW_PASSWORD_REJECTED = new MkvOnBehalfOfRegistrationResult(26, "REGISTRATION_NEW_PASSWORD_REJECTED");
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_PASSWORD_EXPIRED_CHANGE_REQUIRED = new MkvOnBehalfOfRegistrationResult(27, "REGISTRATION_PASSWORD_EXPIRED_CHANGE_REQUIRED");
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_ACCOUNT_EXPIRED = new MkvOnBehalfOfRegistrationResult(28, "REGISTRATION_ACCOUNT_EXPIRED");
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_DAEMON_DISCONNECTED = new MkvOnBehalfOfRegistrationResult(29, "REGISTRATION_DAEMON_DISCONNECTED");
    /**
     * Codes 41 to 48 are this class's own numbering, and the authentication values that map onto
     * them differ; for example, authentication value 18 becomes code 43 here, as
     * convertRegistrationResult shows.
     */
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_INACTIVE_SERVICE = new MkvOnBehalfOfRegistrationResult(41, "REGISTRATION_INACTIVE_SERVICE");
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_EXTERNAL_AUTH_UNAVAILABLE = new MkvOnBehalfOfRegistrationResult(42, "REGISTRATION_EXTERNAL_AUTH_UNAVAILABLE");
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_EXTERNAL_AUTH_TIMEOUT = new MkvOnBehalfOfRegistrationResult(43, "REGISTRATION_EXTERNAL_AUTH_TIMEOUT");
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_EXTERNAL_AUTH_UNPUBLISH = new MkvOnBehalfOfRegistrationResult(44, "REGISTRATION_EXTERNAL_AUTH_UNPUBLISH");
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_AUTHENTICATION_METHOD_NOT_SUPPORTED = new MkvOnBehalfOfRegistrationResult(45, "REGISTRATION_AUTHENTICATION_METHOD_NOT_SUPPORTED");
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_EXTERNAL_AUTH_MALFORMED_RESPONSE = new MkvOnBehalfOfRegistrationResult(46, "REGISTRATION_EXTERNAL_AUTH_MALFORMED_RESPONSE");
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_OTP_REQUIRED = new MkvOnBehalfOfRegistrationResult(47, "REGISTRATION_OTP_REQUIRED");
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_INVALID_OTP = new MkvOnBehalfOfRegistrationResult(48, "REGISTRATION_INVALID_OTP");
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_PASSWORD_POLICY_BADMINASCII = new MkvOnBehalfOfRegistrationResult(50, "REGISTRATION_PASSWORD_POLICY_BADMINASCII");
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_PASSWORD_POLICY_BADDIFFUSER = new MkvOnBehalfOfRegistrationResult(51, "REGISTRATION_PASSWORD_POLICY_BADDIFFUSER");
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_PASSWORD_POLICY_INVALIDCHAR = new MkvOnBehalfOfRegistrationResult(52, "REGISTRATION_PASSWORD_POLICY_INVALIDCHAR");
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_PASSWORD_POLICY_BADSPECIALORDIGIT = new MkvOnBehalfOfRegistrationResult(53, "REGISTRATION_PASSWORD_POLICY_BADSPECIALORDIGIT");
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_PASSWORD_POLICY_BADMINLOWER = new MkvOnBehalfOfRegistrationResult(54, "REGISTRATION_PASSWORD_POLICY_BADMINLOWER");
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_PASSWORD_POLICY_BADMINUPPER = new MkvOnBehalfOfRegistrationResult(55, "REGISTRATION_PASSWORD_POLICY_BADMINUPPER");
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_PASSWORD_POLICY_BADMINSPECIAL = new MkvOnBehalfOfRegistrationResult(56, "REGISTRATION_PASSWORD_POLICY_BADMINSPECIAL");
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_PASSWORD_POLICY_ALREADYINHISTORY = new MkvOnBehalfOfRegistrationResult(57, "REGISTRATION_PASSWORD_POLICY_ALREADYINHISTORY");
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_PASSWORD_POLICY_BADMINLENGTH = new MkvOnBehalfOfRegistrationResult(58, "REGISTRATION_PASSWORD_POLICY_BADMINLENGTH");
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_PASSWORD_POLICY_BADMINNUMERIC = new MkvOnBehalfOfRegistrationResult(59, "REGISTRATION_PASSWORD_POLICY_BADMINNUMERIC");
    /**
     * REGISTRATION_CUSTOM_ERROR is reached only through authentication value 198;
     * convertLicenseError never returns it.
     */
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_CUSTOM_ERROR = new MkvOnBehalfOfRegistrationResult(198, "REGISTRATION_CUSTOM_ERROR");
    public static final MkvOnBehalfOfRegistrationResult REGISTRATION_PASSWORD_POLICY_CUSTOM_ERROR = new MkvOnBehalfOfRegistrationResult(199, "REGISTRATION_PASSWORD_POLICY_CUSTOM_ERROR");
    /**
     * Numeric result code, the value intValue() returns; it matches the corresponding _code
     * constant.
     */
    private final int resultCode;
    /**
     * Label returned by toString(); it is the string given at construction, not the Java field
     * name.
     */
    private final String resultName;

    /**
     * Private, so the public constants are the only instances and no other class can add results
     * or subclass this one.
     */
    private MkvOnBehalfOfRegistrationResult(int code, String name) {
        this.resultCode = code;
        this.resultName = name;
    }

    /**
     * Maps a license error to one of the license-related results, codes 3 to 15. A null argument
     * throws NullPointerException at the intValue() call, since nothing checks for it first.
     */
    public static MkvOnBehalfOfRegistrationResult convertLicenseError(MkvLicenseError licenseError) {
        // Dispatches on the license error's raw int, not on the object, so the match depends only
        // on the numbers MkvLicenseError reports.
        switch(licenseError.intValue()) {
            // -1 and every unlisted value, 0 included, give the generic license result with code
            // 3, so the method never returns null.
            case -1:
                return REGISTRATION_LICENSE_ERROR;
            // Values 1 to 12 map in order onto codes 4 to 15, each code being the input plus 3;
            // for example, license value 2 gives REGISTRATION_LICENSE_EXPIRED with code 5.
            case 1:
                return REGISTRATION_LICENSE_NOT_AVAILABLE;
            case 2:
                return REGISTRATION_LICENSE_EXPIRED;
            case 3:
                return REGISTRATION_LICENSE_EXHAUSTED;
            case 4:
                return REGISTRATION_LICENSE_NOT_SUPPORTED;
            case 5:
                return REGISTRATION_LICENSE_WRONG_ARGS;
            case 6:
                return REGISTRATION_LICENSE_ALREADY_ACQUIRED;
            case 7:
                return REGISTRATION_LICENSE_INVALID_NAME;
            case 8:
                return REGISTRATION_LICENSE_BAD_COMPONENT;
            case 9:
                return REGISTRATION_LICENSE_INCOMPLETE_ACQUIRE;
            case 10:
                return REGISTRATION_LICENSE_UNREGISTER;
            case 11:
                return REGISTRATION_LICENSE_LICENSE_AUTH_ERR;
            case 12:
                return REGISTRATION_LICENSE_LICENSE_AUTH_OPERATION_NOT_ALLOWED_ERR;
            // Catches any value outside -1 and 1 to 12, such as 0 or 13, and reports it as the
            // broad license error instead of failing.
            default:
                return REGISTRATION_LICENSE_ERROR;
        }
    }

    /**
     * Maps an authentication result to a registration result. The input numbers only partly line
     * up with this class's codes, so the switch is the sole place that relates them. A null
     * argument throws NullPointerException at intValue().
     */
    public static MkvOnBehalfOfRegistrationResult convertRegistrationResult(MkvAuthenticationResult registrationResult) {
        // The switch has no case for 0, 1 or 3, so those values, like every other unlisted value,
        // fall to the generic error at the end.
        switch(registrationResult.intValue()) {
                // Values 2 and 4 to 17 are not carried over as-is: value 2 keeps code 2, but 4 to
                // 17 become codes 16 to 29, each being the input plus 12; for example, 5 becomes
                // REGISTRATION_BAD_PASSWORD with code 17.
                case 2:
                    return REGISTRATION_ALREADY_LOGGED;
                case 4:
                    return REGISTRATION_BAD_USER;
                case 5:
                    return REGISTRATION_BAD_PASSWORD;
                case 6:
                    return REGISTRATION_UNAUTHORIZEDUSER;
                case 7:
                    return REGISTRATION_DISABLEDUSER;
                case 8:
                    return REGISTRATION_DUPLICATEUSER;
                case 9:
                    return REGISTRATION_DAEMON_DOESNT_SUPPORT_ON_BEHALF_OF_REG;
                case 10:
                    return REGISTRATION_NOT_AUTHORIZED_TO_REGISTER_AS;
                case 11:
                    return REGISTRATION_DAEMON_DOESNT_SUPPORT_PASSWORD_CHANGE;
                case 12:
                    return REGISTRATION_MISSING_SESSION;
                case 13:
                    return REGISTRATION_PASSWORD_CHANGE_REQUIRED;
                case 14:
                    return REGISTRATION_NEW_PASSWORD_REJECTED;
                case 15:
                    return REGISTRATION_PASSWORD_EXPIRED_CHANGE_REQUIRED;
                case 16:
                    return REGISTRATION_ACCOUNT_EXPIRED;
                case 17:
                    return REGISTRATION_DAEMON_DISCONNECTED;
                // Authentication values 18 and 19 jump into the external-auth block, becoming
                // codes 43 and 44 rather than 30 and 31.
                case 18:
                    return REGISTRATION_EXTERNAL_AUTH_TIMEOUT;
                case 19:
                    return REGISTRATION_EXTERNAL_AUTH_UNPUBLISH;
                // Values 41 and 42 keep the same number, but 43 to 46 shift up by 2 to codes 45 to
                // 48, because codes 43 and 44 are already used by values 18 and 19.
                case 41:
                    return REGISTRATION_INACTIVE_SERVICE;
                case 42:
                    return REGISTRATION_EXTERNAL_AUTH_UNAVAILABLE;
                // Worked example of the shift: authentication value 43 yields
                // REGISTRATION_AUTHENTICATION_METHOD_NOT_SUPPORTED, whose code is 45, not 43.
                case 43:
                    return REGISTRATION_AUTHENTICATION_METHOD_NOT_SUPPORTED;
                case 44:
                    return REGISTRATION_EXTERNAL_AUTH_MALFORMED_RESPONSE;
                case 45:
                    return REGISTRATION_OTP_REQUIRED;
                case 46:
                    return REGISTRATION_INVALID_OTP;
                // From 50 to 59 and for 198 and 199, the authentication value and the result code
                // are the same number, so these cases pass the number through unchanged.
                case 50:
                    return REGISTRATION_PASSWORD_POLICY_BADMINASCII;
                case 51:
                    return REGISTRATION_PASSWORD_POLICY_BADDIFFUSER;
                case 52:
                    return REGISTRATION_PASSWORD_POLICY_INVALIDCHAR;
                case 53:
                    return REGISTRATION_PASSWORD_POLICY_BADSPECIALORDIGIT;
                case 54:
                    return REGISTRATION_PASSWORD_POLICY_BADMINLOWER;
                case 55:
                    return REGISTRATION_PASSWORD_POLICY_BADMINUPPER;
                case 56:
                    return REGISTRATION_PASSWORD_POLICY_BADMINSPECIAL;
                case 57:
                    return REGISTRATION_PASSWORD_POLICY_ALREADYINHISTORY;
                case 58:
                    return REGISTRATION_PASSWORD_POLICY_BADMINLENGTH;
                case 59:
                    return REGISTRATION_PASSWORD_POLICY_BADMINNUMERIC;
                // 198 and 199 are the only values above 59 with their own case; any other large
                // value, for example 60 or 200, takes the default branch.
                case 198:
                    return REGISTRATION_CUSTOM_ERROR;
                case 199:
                    return REGISTRATION_PASSWORD_POLICY_CUSTOM_ERROR;
                // Every unmatched value ends up here, including the ones below 2 and the gaps 20
                // to 40 and 47 to 49, so the method always returns a non-null result.
                default:
                    return REGISTRATION_GENERIC_ERROR;
                        }
    }

    /**
     * Final, so every instance reports the code fixed at construction; this is the number that
     * matches the corresponding _code constant.
     */
    public final int intValue() {
        return this.resultCode;
    }

    /**
     * Returns the stored name string instead of the default class-and-hash form, so logs show
     * labels such as REGISTRATION_BAD_USER.
     */
    @Override
    public String toString() {
        return this.resultName;
    }
}
