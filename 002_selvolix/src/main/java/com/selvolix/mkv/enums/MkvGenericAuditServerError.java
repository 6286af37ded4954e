package com.selvolix.mkv.enums;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * <p>
 * This class enumerates all possible generic audit server error.
 */

@Keep
@KeepPublicClassMemberNames
public class MkvGenericAuditServerError {

    /**
     * Integer constant associated to an Ok server.
     */
    public static final int AUDIT_SERVER_OK_code = 0;

    /**
     * Integer constant associated to server an Error server.
     */
    public static final int AUDIT_SERVER_ERROR_code = 1;

    /**
     * MkvGenericAuditServerError Ok server.
     */
    public static final MkvGenericAuditServerError AUDIT_SERVER_OK = new MkvGenericAuditServerError(
            AUDIT_SERVER_OK_code, "AUDIT_SERVER_OK");

    /**
     * MkvGenericAuditServerError Error server.
     */
    public static final MkvGenericAuditServerError AUDIT_SERVER_ERROR = new MkvGenericAuditServerError(
            AUDIT_SERVER_ERROR_code, "AUDIT_SERVER_ERROR");

    /**
     * 0 for AUDIT_SERVER_OK and 1 for AUDIT_SERVER_ERROR. The private constructor limits instances
     * to these two, so == comparison is valid.
     */
    private final int value;

    /**
     * Unlike the audit action and result labels, this label repeats the constant name exactly,
     * e.g. "AUDIT_SERVER_OK".
     */
    private final String name;

    /**
     * Constructor for MkvGenericAuditServerError.
     * 
     * @param value
     *            Numeric generic audit error server value.
     * @param name
     *            MkvGenericAuditServerError name.
     */
    private MkvGenericAuditServerError(int value, String name) {
        this.value = value;
        this.name = name;
    }

    /**
     * @return int value associated to the actual object.
     */
    public final int intValue() {
        return value;
    }

    /**
     * @return A string that contains the name of this
     *         <code>MkvGenericAuditServerError</code>.
     */
    @Override
    public final String toString() {
        return name;
    }

}
