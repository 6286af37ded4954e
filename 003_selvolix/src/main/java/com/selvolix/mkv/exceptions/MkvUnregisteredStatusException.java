package com.selvolix.mkv.exceptions;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Thrown when the MKV engine is not in the right registered/unregistered state.
 * 
 */
@Keep
@KeepPublicClassMemberNames
public class MkvUnregisteredStatusException extends MkvException {

    /**
     * Used when a call is made in the wrong registered or unregistered state.
     */
    public MkvUnregisteredStatusException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying cause for diagnostics.
     */
    public MkvUnregisteredStatusException(String message, Throwable cause) {
        super(message, cause);
    }
}
