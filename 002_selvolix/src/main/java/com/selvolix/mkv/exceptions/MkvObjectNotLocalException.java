package com.selvolix.mkv.exceptions;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Creates MkvObjectNotLocalException object.
 */
@Keep
@KeepPublicClassMemberNames
@SuppressWarnings("serial")
public class MkvObjectNotLocalException extends MkvRuntimeException {

    /**
     * Creates an MkvObjectNotLocalException object without error message.
     */
    public MkvObjectNotLocalException() {
        // Unchecked, unlike MkvObjectNotAvailableException, so callers need not declare it.
        super();
    }

    /**
     * Creates an MkvObjectNotLocalException object with error message.
     *
     * @param error error message.
     */
    public MkvObjectNotLocalException(String error) {
        super(error);
    }

    /**
     * Creates MkvObjectNotLocalException object with Throwable object.
     *
     * @param cause Throwable that causes this MkvObjectNotLocalException
     */
    public MkvObjectNotLocalException(Throwable cause) {
        // With only a cause, the message becomes the cause's toString, or null when cause is null.
        super(cause);
    }

    /**
     * Creates an MkvObjectNotLocalException object with error message and
     * Throwable object.
     *
     * @param error error message.
     * @param cause Throwable that causes this MkvObjectNotLocalException
     */
    public MkvObjectNotLocalException(String error, Throwable cause) {
        // Both message and cause are kept; the message does not include the cause's text.
        super(error, cause);
    }
}
