/*
 * Unchecked exception that carries only a message, with no cause or extra state.
 */
package com.selvolix.mkv.exceptions;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public class MkvIncompatibleTypeException extends MkvRuntimeException {

    public MkvIncompatibleTypeException(String message) {
        super(message);
    }

}
