package com.selvolix.mkv.exceptions;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Creates MkvRuntimeException object.
 */
@Keep
@KeepPublicClassMemberNames
@SuppressWarnings("serial")
public class MkvRuntimeException extends RuntimeException {

    /**
     * Creates MkvRuntimeException object without error message.
     */
    public MkvRuntimeException() {
        // Unchecked root that sits outside the MkvException hierarchy, so catching MkvException
        // misses it.
        super();
    }

    /**
     * Creates MkvRuntimeException object with error message.
     *
     * @param error error message.
     */
    public MkvRuntimeException(String error) {
        super(error);
    }

    /**
     * Creates MkvRuntimeException object with Throwable object.
     *
     * @param cause Throwable that causes this MkvRuntimeException
     */
    public MkvRuntimeException(Throwable cause) {
        // With only a cause, the message becomes the cause's toString, or null when cause is null.
        super(cause);
    }

    /**
     * Creates MkvRuntimeException object with error message and Throwable
     * object.
     *
     * @param error error message.
     * @param cause Throwable that causes this MkvRuntimeException
     */
    public MkvRuntimeException(String error, Throwable cause) {
        super(error, cause);
    }
}
