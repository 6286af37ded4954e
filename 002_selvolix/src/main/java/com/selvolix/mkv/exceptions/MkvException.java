package com.selvolix.mkv.exceptions;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Creates MqvException object.
 */
@Keep
@KeepPublicClassMemberNames
@SuppressWarnings("serial")
public class MkvException extends Exception {

    /**
     * Creates empty MkvException object.
     */
    public MkvException() {
        // getMessage returns null for this form.
        super();
    }

    /**
     * Creates MkvException object with error message
     *
     * @param msg error message
     */
    public MkvException(String msg) {
        super(msg);
    }

    /**
     * Creates MkvException object with error message and cause.
     *
     * @param msg error message
     * @param cause Throwable that causes this MkvException
     */
    public MkvException(String msg, Throwable cause) {
        // Checked base class; MkvRuntimeException does not extend it, so catching this misses
        // unchecked failures.
        super(msg, cause);
    }
}
