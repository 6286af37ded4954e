package com.selvolix.robotframework.ionbotlibrary.keywords.japi.events;

import com.selvolix.mkv.events.MkvOnBehalfOfLicenseEvent;

/**
 * This class is responsible for Keeping Event received during Acquire of
 * License Use By this Library.
 *
 */
public class AcqLicOnBehalfOfEvt {

    /**
     * Enum to define the ErrorCode for a Successful or Failure Acquire of
     * License.
     *
     */
    public enum ErrorCode {
        /**
         * OK License successfully acquired
         */
        OK(0),
        /**
         * Failure While Asking License
         */
        FAILED(-1),
        /**
         * The License is Lost.
         */
        LOST(-2);
        /**
         * The numeric code is what toString prints as ErrCode: 0 for OK, negative for FAILED and
         * LOST.
         */
        private final int value;

        private ErrorCode(int n) {
            this.value = n;
        }

        /**
         * It will return
         *
         * @return the int associated with ErrorCode Enum
         */
        public int getCode() {
            return this.value;
        }
    };

    /**
     * All fields are final and set once in the constructor, so an event does not change after it
     * is built.
     */
    private final String token;
    private final String feature;
    private final int requested;
    private final int acquired;
    private final ErrorCode errorCode;
    private final String errorMessage;

    /**
     * Initialize the class with the parameters
     *
     * @param token
     *            Token
     * @param feature
     *            Feature
     * @param requested
     *            Requested
     * @param acquired
     *            Acquired
     * @param errorCode
     *            The Error Code
     * @param errorMessage
     *            The Error Message.
     */
    public AcqLicOnBehalfOfEvt(String token, String feature, int requested,
            int acquired, ErrorCode errorCode, String errorMessage) {
        this.token = token;
        this.feature = feature;
        this.requested = requested;
        this.acquired = acquired;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * Initialize the Class with the Parameters.
     *
     * @param event
     *            Event received by the Classes.
     * @param errorCode
     *            Error Code
     * @param errorMessage
     *            Error Message
     */
    public AcqLicOnBehalfOfEvt(final MkvOnBehalfOfLicenseEvent event,
            final ErrorCode errorCode, String errorMessage) {
        // The event's getNum becomes requested and getLocked becomes acquired. A null event throws
        // NullPointerException here, before any field is set.
        this(event.getToken(), event.getFeature(),
                event.getNum(), event.getLocked(), errorCode,
                errorMessage);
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
     * @return the associated Feature.
     */
    public final String getFeature() {
        return feature;
    }

    /**
     *
     * @return requested licenses No.
     */
    public final int getRequested() {
        return requested;
    }

    /**
     *
     * @return acquired licenses No.
     */
    public final int getAcquired() {
        return acquired;
    }

    /**
     * The ErrorCode of this event.
     *
     * @return error Code
     */
    public final ErrorCode getErrCode() {
        return errorCode;
    }

    /**
     * Error Message Description.
     *
     * @return Error Message
     */
    public final String getErrMsg() {
        return errorMessage;
    }

    /**
     *
     * @return a String allowing to identify the Error
     */
    @Override
    public String toString() {
        // errorCode must be non-null or this throws NullPointerException. A failed request prints
        // as, for example, {ErrCode= -1, ErrMsg= ..., Feature= ..., ReqsNum= 2, AcqNum= 0, Token=
        // ...}.
        return String.format("{ErrCode= %d, ErrMsg= %s, Feature= %s, ReqsNum= %d, AcqNum= %d, Token= %s}",
                errorCode.getCode(), errorMessage, feature, requested, acquired, token);
    }

}
