package com.selvolix.mkv.enums;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * <p>
 * This class enumerates all possible authentication results.
 * Each object represents a single authentication type, and can be
 * compared to others by instance comparison (==) instead of
 * equals() method invocation.
 */

@Keep
@KeepPublicClassMemberNames
public class MkvAuthenticationResult {


    /** Authentication result code: authentication granted */
    public final static int AUTHENTICATION_GRANTED_code = 0;


    /** Authentication result code: authentication not granted */
    public final static int AUTHENTICATION_NOT_GRANTED_code = 1;


    /** Authentication result code: authentication duplicate comp-id */
    public final static int AUTHENTICATION_DUPLICATECOMP_code = 2;


    /** Authentication result code: authentication generic error */
    public final static int AUTHENTICATION_GENERIC_ERROR_code = 3;


    /** Authentication result code: authentication bad user */
    public final static int AUTHENTICATION_BAD_USER_code = 4;


    /** Authentication result code: authentication bad password */
    public final static int AUTHENTICATION_BAD_PASSWORD_code = 5;


    /** Authentication result code: authentication disabled user */
    public final static int AUTHENTICATION_DISABLEDUSER_code = 6;


    /** Authentication result code: authentication duplicate user */
    public final static int AUTHENTICATION_DUPLICATEUSER_code = 7;


    /** Authentication result code: authentication password change required */
    public final static int AUTHENTICATION_PASSWORD_CHANGE_REQUIRED_code = 8;


    /** Authentication result code: authentication new password rejected */
    public final static int AUTHENTICATION_NEW_PASSWORD_REJECTED_code = 9;


    /** Authentication result code: authentication expired password, password change required */
    public final static int AUTHENTICATION_PASSWORD_EXPIRED_CHANGE_REQUIRED_code = 10;


    /** Authentication result code: authentication account expired */
    public final static int AUTHENTICATION_ACCOUNT_EXPIRED_code = 11;


    /** Authentication result code: authentication daemon disconnected */
    public final static int AUTHENTICATION_DAEMON_DISCONNECTED_code = 12;





    /** Authentication result: authentication granted */
    public final static MkvAuthenticationResult AUTHENTICATION_GRANTED = new MkvAuthenticationResult(AUTHENTICATION_GRANTED_code, "AUTHENTICATION_GRANTED");


    /** Authentication result: authentication not granted */
    public final static MkvAuthenticationResult AUTHENTICATION_NOT_GRANTED = new MkvAuthenticationResult(AUTHENTICATION_NOT_GRANTED_code, "AUTHENTICATION_NOT_GRANTED");

    /** Authentication result: authentication duplicate comp-id */
    public final static MkvAuthenticationResult AUTHENTICATION_DUPLICATECOMP = new MkvAuthenticationResult(AUTHENTICATION_DUPLICATECOMP_code, "AUTHENTICATION_DUPLICATECOMP");

    /** Authentication result: authentication generic error */
    public final static MkvAuthenticationResult AUTHENTICATION_GENERIC_ERROR = new MkvAuthenticationResult(AUTHENTICATION_GENERIC_ERROR_code, "AUTHENTICATION_GENERIC_ERROR");

    /** Authentication result: authentication bad user */
    public final static MkvAuthenticationResult AUTHENTICATION_BAD_USER = new MkvAuthenticationResult(AUTHENTICATION_BAD_USER_code, "AUTHENTICATION_BAD_USER");

    /** Authentication result: authentication bad password */
    public final static MkvAuthenticationResult AUTHENTICATION_BAD_PASSWORD = new MkvAuthenticationResult(AUTHENTICATION_BAD_PASSWORD_code, "AUTHENTICATION_BAD_PASSWORD");

    /** Authentication result: authentication disabled user */
    public final static MkvAuthenticationResult AUTHENTICATION_DISABLEDUSER = new MkvAuthenticationResult(AUTHENTICATION_DISABLEDUSER_code, "AUTHENTICATION_DISABLEDUSER");

    /** Authentication result: authentication duplicate user*/
    public final static MkvAuthenticationResult AUTHENTICATION_DUPLICATEUSER = new MkvAuthenticationResult(AUTHENTICATION_DUPLICATEUSER_code, "AUTHENTICATION_DUPLICATEUSER");

    /** Authentication result: authentication password change required */
    public final static MkvAuthenticationResult AUTHENTICATION_PASSWORD_CHANGE_REQUIRED = new MkvAuthenticationResult(AUTHENTICATION_PASSWORD_CHANGE_REQUIRED_code, "AUTHENTICATION_PASSWORD_CHANGE_REQUIRED");

    /** Authentication result: authentication new password rejected */
    public final static MkvAuthenticationResult AUTHENTICATION_NEW_PASSWORD_REJECTED = new MkvAuthenticationResult(AUTHENTICATION_NEW_PASSWORD_REJECTED_code, "AUTHENTICATION_NEW_PASSWORD_REJECTED");

    /** Authentication result: authentication expired password, password change required */
    public final static MkvAuthenticationResult AUTHENTICATION_PASSWORD_EXPIRED_CHANGE_REQUIRED = new MkvAuthenticationResult(AUTHENTICATION_PASSWORD_EXPIRED_CHANGE_REQUIRED_code, "AUTHENTICATION_PASSWORD_EXPIRED_CHANGE_REQUIRED");

    /** Authentication result: authentication account expired */
    public final static MkvAuthenticationResult AUTHENTICATION_ACCOUNT_EXPIRED = new MkvAuthenticationResult(AUTHENTICATION_ACCOUNT_EXPIRED_code, "AUTHENTICATION_ACCOUNT_EXPIRED");

    /** Authentication result: authentication daemon disconnected */
    public final static MkvAuthenticationResult AUTHENTICATION_DAEMON_DISCONNECTED = new MkvAuthenticationResult(AUTHENTICATION_DAEMON_DISCONNECTED_code, "AUTHENTICATION_DAEMON_DISCONNECTED");





    /**
     * Set once by the private constructor. Every instance is one of the static constants above, so
     * a constant's intValue() never changes and comparing results with == is reliable.
     */
    private final int code;

    /**
     * Returned unchanged by toString(). Each label spells the name of the constant that holds it,
     * e.g. "AUTHENTICATION_BAD_USER".
     */
    private final String label;

    /**
     * @return int value associated to actual object
     */
    public final int intValue() {
        // Returns the _code value given at construction, from 0 to 12 across the constants above.
        // It is not the byte that getAuthenticationResult accepts.
        return code;
    }

    /**
     * @return the string label associated to this MkvAuthenticationResult.
     */
    @Override
    public String toString() {
        return label;
    }

    /**
     * <p>Creates a new MkvAuthenticationResult object.
     * @param code the int value associated to the object.
     * @param label the string label associated to the object.
     */
    private MkvAuthenticationResult(int code, String label) {
        this.code = code;
        this.label = label;
    }



    /**
     * <p>Return the MkvAuthenticationResult object related to a particular result (byte) code.
     *
     * @param err the byte code of the expected MkvAuthenticationResult object.
     * @return the expected MkvAuthenticationResult object.
     */
    public static MkvAuthenticationResult getAuthenticationResult(byte err) {
        // The case keys are incoming byte values, not the _code constants.
        // AUTHENTICATION_GRANTED.intValue() is 0, yet it is returned for an input of 21, and an
        // input of 0 falls through to AUTHENTICATION_GENERIC_ERROR. Keep the two numberings apart
        // when adding cases.
        switch (err) {
            case 21:
                return AUTHENTICATION_GRANTED;
            // Both 25 and 26 map to the same duplicate comp-id result, so the input byte cannot be
            // recovered from the returned object.
            case 25:
            case 26:
                return AUTHENTICATION_DUPLICATECOMP;
            case 23:
                return AUTHENTICATION_BAD_USER;
            case 24:
                return AUTHENTICATION_BAD_PASSWORD;
            case 30:
                return AUTHENTICATION_DISABLEDUSER;
            case 31:
                return AUTHENTICATION_DUPLICATEUSER;
            case 35:
                return AUTHENTICATION_PASSWORD_CHANGE_REQUIRED;
            case 36:
                return AUTHENTICATION_NEW_PASSWORD_REJECTED;
            case 37:
                return AUTHENTICATION_PASSWORD_EXPIRED_CHANGE_REQUIRED;
            case 38:
                return AUTHENTICATION_ACCOUNT_EXPIRED;
            case 18:
                return AUTHENTICATION_DAEMON_DISCONNECTED;
        }
        // Any byte not listed, negative values included, yields AUTHENTICATION_GENERIC_ERROR, so
        // this method never returns null. No input produces AUTHENTICATION_NOT_GRANTED.
        return AUTHENTICATION_GENERIC_ERROR;

    }


}
