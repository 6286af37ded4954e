package com.selvolix.robotframework.ionbotlibrary.keywords.japi.events;

import com.selvolix.mkv.enums.MkvOnBehalfOfRegistrationResult;

/**
 * Registration On Behalf Of Event Received By Java API.
 *
 */
public class RegOnBehalfOfEvt {

    /**
     * enum defining the RegistrationResults.
     */
    final MkvOnBehalfOfRegistrationResult res;
    /**
     * Both fields are final and set once in the constructor.
     */
    final String token;

    /**
     * Initialize the class with the RegistrationResult and the Token.
     *
     * @param res
     *            the RegistrationResult
     * @param token
     *            the Token
     */
    public RegOnBehalfOfEvt(MkvOnBehalfOfRegistrationResult res, String token) {
        this.res = res;
        this.token = token;
    }

    /**
     *
     * @return an int containing the corresponding MkvOnBehalfOfRegistrationResult int
     *         representation.
     */
    public final int getErrCode() {
        // res must be non-null; getErrCode, getErrMsg and toString all call methods on it.
        return res.intValue();
    }

    /**
     *
     * @return the Error Description corresponding to the current MkvOnBehalfOfRegistrationResult
     */
    public final String getErrMsg() {
        return res.toString();
    }

    /**
     *
     * @return the Token.
     */
    public final String getToken() {
        return token;
    }

    /**
     *
     * @return a String allowing to identify the Error.
     */
    @Override
    public final String toString() {
        // ErrCode is res.intValue() and ErrMsg is res.toString(), the same values the two getters
        // return.
        return String.format("{ErrCode= %d, ErrMsg= %s, Token= %s}",
                res.intValue(), res, token);
    }

}
