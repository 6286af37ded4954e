package com.selvolix.mkv.exceptions;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Creates MqvConnectionException object
 */
@Keep
@KeepPublicClassMemberNames
@SuppressWarnings("serial")
public class MkvConnectionException extends MkvException {

    /**
     * Creates Mkv Connection Exception Exception object with error message
     *
     * @param msg error message
     */
    public MkvConnectionException(String msg) {
        // Extends the checked MkvException, so catch blocks for MkvException also take connection
        // failures.
        super(msg);
    }

    /**
     * Creates Mkv Connection Exception Exception object with error message and cause
     *
     * @param msg error message
     * @param cause Throwable that causes this exception
     */
    public MkvConnectionException(String msg, Throwable cause) {
        // Keeps the cause so the underlying failure stays visible in the stack trace.
        super(msg, cause);
    }
}
