package com.selvolix.mkv.exceptions;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Creates MkvInvalidSupplyException object.
 */
@Keep
@KeepPublicClassMemberNames
@SuppressWarnings("serial")
public class MkvInvalidSupplyException extends MkvException {
    /**
     * Creates MkvInvalidSupplyException object with error message.
     *
     * @param msg error message
     */
    public MkvInvalidSupplyException(String msg) {
        // Checked, unlike MkvFieldNotFoundException, so callers must declare or handle it.
        super(msg);
    }

    /**
     * Creates MkvInvalidSupplyException object with error message and cause.
     *
     * @param msg error message
     * @param cause Throwable that causes this exception
     */
    public MkvInvalidSupplyException(String msg, Throwable cause) {
        // Passes the cause on so getCause and stack traces show the originating failure.
        super(msg, cause);
    }
}
