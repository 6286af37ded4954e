package com.selvolix.mkv.exceptions;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Creates MkvTypeNotFoundException object.
 */
@Keep
@KeepPublicClassMemberNames
@SuppressWarnings("serial")
public class MkvTypeNotFoundException extends MkvException {
    /**
     * Creates MkvTypeNotFoundException object with error message
     *
     * @param msg error message
     */
    public MkvTypeNotFoundException(String msg) {
        // Checked; code looking up types must declare or catch it, unlike the unchecked
        // MkvFieldNotFoundException.
        super(msg);
    }

    /**
     * Creates MkvTypeNotFoundException object with error message and cause.
     *
     * @param msg error message
     * @param cause the cause (which is saved for later retrieval by the
     * getCause() method). (A null value is permitted, and indicates that the
     * cause is nonexistent or unknown.)
     */
    public MkvTypeNotFoundException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
