package com.selvolix.mkv.exceptions;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Creates MkvObjectNotAvailableException object.
 */
@Keep
@KeepPublicClassMemberNames
@SuppressWarnings("serial")
public class MkvObjectNotAvailableException extends MkvException {

    /**
     * Creates an MkvObjectNotAvailableException object without error message.
     */
    public MkvObjectNotAvailableException() {
        // getMessage is null in this form.
        super();
    }

    /**
     * Creates an MkvObjectNotAvailableException object with error message.
     *
     * @param error error message.
     */
    public MkvObjectNotAvailableException(String error) {
        // No constructor takes a cause; use initCause when an underlying failure must be kept.
        super(error);
    }
    
}
