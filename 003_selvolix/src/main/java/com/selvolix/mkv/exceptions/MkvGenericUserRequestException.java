/*
 * Checked exception that carries a byte error code with its message.
 */
package com.selvolix.mkv.exceptions;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public class MkvGenericUserRequestException extends MkvException {

    private static final long serialVersionUID = -6771939450628126308L;
    private final byte errorCode;

    public MkvGenericUserRequestException(byte errcode, String error) {
        super(error);
        this.errorCode = errcode;
    }

    public MkvGenericUserRequestException(String error, Throwable t) {
        super(error, t);
        // The form with a cause has no code, so it stores -1.
        this.errorCode = -1;
    }

    /**
     * The byte is sign-extended to int, so the stored -1 and any other negative byte code come
     * back negative.
     */
    public int getErrorCode() {
        return errorCode;
    }

}
