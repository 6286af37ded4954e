package com.selvolix.mkv.enums;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * <p>
 * This class enumerates all possible audited actions.
 */

@Keep
@KeepPublicClassMemberNames
public class MkvGenericAuditAction {

	/**
	 * Integer constant associated to server Undef audit message
	 */
	public static final int UNDEF_code = -1;

	/**
	 * Integer constant associated to server Insert audit message
	 */
	public static final int INSERT_code = 0;

	/**
	 * Integer constant associated to server Amend audit message
	 */
	public static final int AMEND_code = 1;

	/**
	 * Integer constant associated to server Delete audit message
	 */
	public static final int DELETE_code = 2;

	/**
	 * Integer constant associated to server Query audit message
	 */
	public static final int QUERY_code = 3;

	/**
	 * Integer constant associated to server Custom audit message
	 */
	public static final int CUSTOM_code = 4;

	/**
	 * Integer constant associated to server Dump audit message
	 */
	public static final int DUMP_code = 5;

	/** MkvGenericAuditAction Undef action */
	public static final MkvGenericAuditAction UNDEF = new MkvGenericAuditAction(
			UNDEF_code, "Undef");

	/** MkvGenericAuditAction Insert action */
	public static final MkvGenericAuditAction INSERT = new MkvGenericAuditAction(
			INSERT_code, "Insert");

	/** MkvGenericAuditAction Amend action */
	public static final MkvGenericAuditAction AMEND = new MkvGenericAuditAction(
			AMEND_code, "Amend");

	/** MkvGenericAuditAction Delete action */
	public static final MkvGenericAuditAction DELETE = new MkvGenericAuditAction(
			DELETE_code, "Delete");

	/** MkvGenericAuditAction Query action */
	public static final MkvGenericAuditAction QUERY = new MkvGenericAuditAction(
			QUERY_code, "Query");

	/** MkvGenericAuditAction Custom action */
	public static final MkvGenericAuditAction CUSTOM = new MkvGenericAuditAction(
			CUSTOM_code, "Custom");

	/** MkvGenericAuditAction Dump action */
	public static final MkvGenericAuditAction DUMP = new MkvGenericAuditAction(
			DUMP_code, "Dump");

	/**
	 * Runs from -1 (UNDEF) to 5 (DUMP) and is fixed at construction. The constructor is private,
	 * so the seven constants are the only instances and == comparison is valid.
	 */
	private final int value;

	/**
	 * Holds a mixed-case label such as "Insert", not the constant name INSERT. toString() output
	 * therefore does not match the field names.
	 */
	private final String name;

	/**
	 * Constructor for MkvGenericAuditAction.
	 * 
	 * @param value
	 *            Numeric generic audit action value.
	 * @param name
	 *            MkvGenericAuditAction Name
	 */
	private MkvGenericAuditAction(int value, String name) {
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
	 *         <code>MkvGenericAuditAction</code>.
	 */
	@Override
	public final String toString() {
		// Final, so the text is always the label given at construction. No method here converts an
		// int back to an action. UNDEF, with -1, is an ordinary constant and is not returned for
		// unknown values.
		return name;
	}

}
