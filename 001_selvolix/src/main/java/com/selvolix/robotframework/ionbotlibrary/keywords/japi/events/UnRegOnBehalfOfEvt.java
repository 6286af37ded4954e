package com.selvolix.robotframework.ionbotlibrary.keywords.japi.events;

import com.selvolix.mkv.enums.MkvOnBehalfOfUnRegistrationResult;

/**
 * This class encapsulates logic to keep track of an UnRegOnBehalfOf Event
 * Received by this Library from Java API.
 *
 */
public class UnRegOnBehalfOfEvt {

    private final String token;
    /**
     * err must be non-null; getErrCode, getErrMsg and toString all call methods on it. Both fields
     * are set once.
     */
    private final MkvOnBehalfOfUnRegistrationResult err;

    /**
     * Initialize the Event with Token and Error some parameters to be kept and
     * then searched inside an EventCollector for example.
     *
     * @param token
     *            Token
     * @param err
     *            Error
     */
    public UnRegOnBehalfOfEvt(String token, MkvOnBehalfOfUnRegistrationResult err) {
        this.token = token;
        this.err = err;
    }

    /**
     *
     * @return the associated Token.
     */
    public final String getToken() {
        return token;
    }

    /**
     * An int containing the corresponding
     * MkvOnBehalfOfUnRegistrationResult int representation.
     *
     * @return the Error Code Associated with the Error.
     */
    public final int getErrCode() {
        return err.intValue();
    }

    /**
     *
     * @return Error Message Associated with the Error Code.
     */
    public final String getErrMsg() {
        return err.toString();
    }

    /**
     *
     * @return a String allowing to Identify the Error.
     */
    @Override
    public String toString() {
        // Same layout as RegOnBehalfOfEvt.toString, so both kinds of event print as {ErrCode= n,
        // ErrMsg= ..., Token= ...}.
        return String.format("{ErrCode= %d, ErrMsg= %s, Token= %s}",
                err.intValue(), err, token);
    }

}
