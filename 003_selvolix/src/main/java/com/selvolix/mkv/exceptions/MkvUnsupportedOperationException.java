/*
 * Checked exception for an unsupported operation. It is built from a message alone, or from a
 * message with an underlying cause kept for chaining.
 */
package com.selvolix.mkv.exceptions;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Thrown when an operation is unsupported.
 * 
 */
@Keep
@KeepPublicClassMemberNames
public class MkvUnsupportedOperationException extends MkvException {

    public MkvUnsupportedOperationException(String message) {
        super(message);
    }

    public MkvUnsupportedOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
