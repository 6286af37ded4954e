/*
 * Unchecked exception that records the name of a field and shows it in braces from toString.
 */
package com.selvolix.mkv.exceptions;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public class MkvFieldNotFoundException extends MkvRuntimeException {
    private final String field;

    public MkvFieldNotFoundException() {
        // The no-argument form stores an empty string rather than null.
        this.field = "";
    }

    public MkvFieldNotFoundException(String field) {
        this.field = field;
    }

    public final String getField() {
        return field;
    }

    @Override
    public final String toString() {
        // Final, and leaves out the message; for example, field price prints Field Not Found:
        // {price}.
        return "Field Not Found: {" + field + "}";
    }

}
