package com.selvolix.mkv.enums;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * <p>
 * This class enumerates all possible audited result.
 */

@Keep
@KeepPublicClassMemberNames
public class MkvGenericAuditResult {

    /**
     * Integer constant associated to server Undef audit message result
     */
    public static final int UNDEF_code = -1;

    /**
     * Integer constant associated to server Success audit message result
     */
    public static final int SUCCESS_code = 0;

    /**
     * Integer constant associated to server Error audit message result
     */
    public static final int ERROR_code = 1;

    /**
     * MkvGenericAuditResult Undef result
     */
    public static final MkvGenericAuditResult UNDEF = new MkvGenericAuditResult(
            UNDEF_code, "Undef");

    /**
     * MkvGenericAuditResult Success result
     */
    public static final MkvGenericAuditResult SUCCESS = new MkvGenericAuditResult(
            SUCCESS_code, "Success");

    /**
     * MkvGenericAuditResult Error result
     */
    public static final MkvGenericAuditResult ERROR = new MkvGenericAuditResult(
            ERROR_code, "Error");

    /**
     * Runs from -1 (UNDEF) to 1 (ERROR). The private constructor makes UNDEF, SUCCESS and ERROR
     * the only instances, so results can be compared with ==.
     */
    private final int value;

    /**
     * Labels are mixed case, e.g. "Success", unlike the field names. Compare instances or
     * intValue() rather than toString() text.
     */
    private final String name;

    /**
     * Constructor for MkvGenericAuditResult.
     * 
     * @param value
     *            Numeric generic audit result value.
     * @param name
     *            MkvGenericAuditResult name.
     */
    private MkvGenericAuditResult(int value, String name) {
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
     *         <code>MkvGenericAuditResult</code>.
     */
    @Override
    public final String toString() {
        return name;
    }

}
