package com.selvolix.mkv.enums;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

// ===================================================================
// The class is used to define the Error Codes by the licensing API 
// ===================================================================

@Keep
@KeepPublicClassMemberNames
public final class MkvLicenseError {

	/** MkvLicenseError code GENERIC_ERROR */
	public static final int GENERIC_ERROR_code = -1;

	/** MkvLicenseError code OK */
	public static final int OK_code = 0;

	/** MkvLicenseError code NOT_AVAILABLE */
	public static final int NOT_AVAILABLE_code = 1;

	/** MkvLicenseError code EXPIRED */
	public static final int EXPIRED_code = 2;

	/** MkvLicenseError code EXHAUSTED */
	public static final int EXHAUSTED_code = 3;

	/** MkvLicenseError code NOT_SUPPORTED */
	public static final int NOT_SUPPORTED_code = 4;

	/** MkvLicenseError code WRONG_ARGS */
	public static final int WRONG_ARGS_code = 5;

	/** MkvLicenseError code ALREADY_ACQUIRED */
	public static final int ALREADY_ACQUIRED_code = 6;

	/** MkvLicenseError code INVALID_NAME */
	public static final int INVALID_NAME_code = 7;

	/** MkvLicenseError code BAD_COMPONENT */
	public static final int BAD_COMPONENT_code = 8;

	/** MkvLicenseError code INCOMPLETE_ACQUIRE */
	public static final int INCOMPLETE_ACQUIRE_code = 9;

	/** MkvLicenseError code UNREGISTER */
	public static final int UNREGISTER_code = 10;

	/** MkvLicenseError code LICENSE_AUTH_ERR */
	public static final int LICENSE_AUTH_ERR_code = 11;

	/** MkvLicenseError code LICENSE_AUTH_OPERATION_NOT_ALLOWED_ERR */
	public static final int LICENSE_AUTH_OPERATION_NOT_ALLOWED_ERR_code = 12;

	/** Generic error */
	public static final MkvLicenseError GENERIC_ERROR = new MkvLicenseError(
			GENERIC_ERROR_code, "GENERIC_ERROR");

	/**
	 * The operation was executed successfully
	 */
	public static final MkvLicenseError OK = new MkvLicenseError(OK_code, "OK");

	/** Generic error, component not available */
	public static final MkvLicenseError NOT_AVAILABLE = new MkvLicenseError(
			NOT_AVAILABLE_code, "NOT_AVAILABLE");

	/** License is expired */
	public static final MkvLicenseError EXPIRED = new MkvLicenseError(
			EXPIRED_code, "EXPIRED");

	/** Component is exhausted */
	public static final MkvLicenseError EXHAUSTED = new MkvLicenseError(
			EXHAUSTED_code, "EXHAUSTED");

	/** Operation is not supported */
	public static final MkvLicenseError NOT_SUPPORTED = new MkvLicenseError(
			NOT_SUPPORTED_code, "NOT_SUPPORTED");

	/** Wrong arguments */
	public static final MkvLicenseError WRONG_ARGS = new MkvLicenseError(
			WRONG_ARGS_code, "WRONG_ARGS");

	/** Component already acquired from same process */
	public static final MkvLicenseError ALREADY_ACQUIRED = new MkvLicenseError(
			ALREADY_ACQUIRED_code, "ALREADY_ACQUIRED");

	/** Invalid component name */
	public static final MkvLicenseError INVALID_NAME = new MkvLicenseError(
			INVALID_NAME_code, "INVALID_NAME");

	/** A required component was not acquired */
	public static final MkvLicenseError BAD_COMPONENT = new MkvLicenseError(
			BAD_COMPONENT_code, "BAD_COMPONENT");

	/** Failed to acquire some components */
	public static final MkvLicenseError INCOMPLETE_ACQUIRE = new MkvLicenseError(
			INCOMPLETE_ACQUIRE_code, "INCOMPLETE_ACQUIRE");

	/** Failed to unregister */
	public static final MkvLicenseError UNREGISTER = new MkvLicenseError(
			UNREGISTER_code, "UNREGISTER");

	/** Authorization has failed */
	public static final MkvLicenseError LICENSE_AUTH_ERR = new MkvLicenseError(
			LICENSE_AUTH_ERR_code, "LICENSE_AUTH_ERR");

	/** This operation is not allowed on authorization module */
	public static final MkvLicenseError LICENSE_AUTH_OPERATION_NOT_ALLOWED_ERR = new MkvLicenseError(
			LICENSE_AUTH_OPERATION_NOT_ALLOWED_ERR_code,
			"LICENSE_AUTH_OPERATION_NOT_ALLOWED_ERR");

	/**
	 * Runs from -1 (GENERIC_ERROR) to 12. The class is final and the constructor private, so the
	 * fourteen constants are the only instances and == comparison is valid.
	 */
	private final int code;

	private final String label;

	/**
	 * @return int value associated with actual object
	 */
	public int intValue() {
		return code;
	}

	/**
	 * @return A string that contains the label of this
	 *         <code>MkvLicenseError</code> enumeration.
	 */
	@Override
	public String toString() {
		// The label always equals the constant's field name, e.g. "WRONG_ARGS".
		return label;
	}

	/**
	 * Return the MkvLicenseError object related to a particular error (int)
	 * code.
	 * 
	 * @param code
	 *            Error code.
	 * @return the expected MkvLicenseError object.
	 */
	public static MkvLicenseError get(int code) {
		// Each case key is the _code constant of the instance it returns, so get(x.intValue()) ==
		// x holds for every instance. This includes GENERIC_ERROR, which is reached through the
		// fallthrough. A newly added code needs its own case here, or it will be reported as
		// GENERIC_ERROR.
		switch (code) {
		case OK_code:
			return OK;
		case NOT_AVAILABLE_code:
			return NOT_AVAILABLE;
		case EXPIRED_code:
			return EXPIRED;
		case EXHAUSTED_code:
			return EXHAUSTED;
		case NOT_SUPPORTED_code:
			return NOT_SUPPORTED;
		case WRONG_ARGS_code:
			return WRONG_ARGS;
		case ALREADY_ACQUIRED_code:
			return ALREADY_ACQUIRED;
		case INVALID_NAME_code:
			return INVALID_NAME;
		case BAD_COMPONENT_code:
			return BAD_COMPONENT;
		case INCOMPLETE_ACQUIRE_code:
			return INCOMPLETE_ACQUIRE;
		case UNREGISTER_code:
			return UNREGISTER;
		case LICENSE_AUTH_ERR_code:
			return LICENSE_AUTH_ERR;
		case LICENSE_AUTH_OPERATION_NOT_ALLOWED_ERR_code:
			return LICENSE_AUTH_OPERATION_NOT_ALLOWED_ERR;

		}
		// GENERIC_ERROR_code has no case of its own. Both -1 and every unknown code, e.g. 13 or
		// -5, end here. get() therefore never returns null, unlike the lookups for entitlement
		// permission, service status, field type and queue action.
		return GENERIC_ERROR;
	}

	/**
	 * Constructor for MkvLicenseError object.
	 * 
	 * @param code
	 *            Error code.
	 * @param label
	 *            MkvLicenseError label.
	 */
	private MkvLicenseError(int code, String label) {
		this.code = code;
		this.label = label;
	}

}
