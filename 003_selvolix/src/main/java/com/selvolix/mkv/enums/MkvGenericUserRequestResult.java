/*
 * Carries the result of a user request as an int code, a message and an optional exception, all
 * fixed at construction and read back through the getters. Unlike the other types here, the codes
 * are plain int constants rather than shared instances. They are grouped by range: 0 for SUCCESS,
 * then 1–4, 50–55 with 99, 100–110, and 200–209 with 299.
 */
package com.selvolix.mkv.enums;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public class MkvGenericUserRequestResult {
	public static final int SUCCESS = 0;
	
	public static final int PROTOCOL_ERROR = 1;
	public static final int UNSUPPORTED_ACTION = 2;
	public static final int ILLEGAL_ARGUMENTS  = 3;
	
	public static final int INACTIVE_EXTERNAL_SERVICE = 4;

	public static final int MISSING_USER = 50;
	public static final int DISCONNECTED_DAEMON = 51;
	public static final int UNAVAILABLE_EXTERNAL_SERVICE = 52;
	public static final int EXPIRED_REQUEST = 53;
	public static final int BROKEN_REQUEST = 54;
	public static final int FAILED_TRANSACTION = 55;
	public static final int INTERNAL_ERROR = 99;
	
	public static final int INVALID_USER = 100;
	public static final int INVALID_PASSWORD = 101;
	public static final int DISABLED_USER = 102;
	public static final int EXPIRED_USER = 103;
	public static final int EXPIRED_PASSWORD = 104;
	public static final int PASSWORD_CHANGE_REQUIRED = 105;
	public static final int NEW_PASSWORD_REJECTED = 106;
	public static final int OTP_REQUIRED = 107;
	public static final int AUTHENTICATION_METHOD_NOT_SUPPORTED = 108;
	public static final int UNAUTHORIZED_USER = 109;
	public static final int INVALID_OTP = 110;
	
	/**
	 * The password policy block runs from 200 to 209, with 299 kept apart for
	 * PASSWORD_POLICY_CUSTOM_ERROR.
	 */
	public static final int PASSWORD_POLICY_TOO_SHORT = 200;
	public static final int PASSWORD_POLICY_SAME_AS_USERNAME = 201;
	public static final int PASSWORD_POLICY_ALREADY_IN_HISTORY = 202;
	public static final int PASSWORD_POLICY_UNSUPPORTED_CHARACTERS = 203;
	public static final int PASSWORD_POLICY_FEW_ASCII_CHARACTERS = 204;
	public static final int PASSWORD_POLICY_FEW_NUMERIC_CHARACTERS = 205;
	public static final int PASSWORD_POLICY_FEW_SPECIAL_CHARACTERS = 206;
	public static final int PASSWORD_POLICY_MISSING_NUMERIC_OR_SPECIAL_CHARACTERS = 207;
	public static final int PASSWORD_POLICY_FEW_LOWER_CASE_LETTERS = 208;
	public static final int PASSWORD_POLICY_FEW_UPPER_CASE_LETTERS = 209;
	public static final int PASSWORD_POLICY_CUSTOM_ERROR = 299;

	/**
	 * errorCode may hold any int, because neither constructor checks it against the constants
	 * above; a code outside them passes through unchanged.
	 */
	private final int errorCode;
	private final String errorMessage;
	private final Exception exception;

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public Exception getException() {
		return exception;
	}

	/**
	 * Delegates to the three-argument constructor with a null exception, so getException returns
	 * null for any result built this way.
	 */
	public MkvGenericUserRequestResult(int code, String message)
	{
		this(code, message, null);
	}

	/**
	 * Stores the arguments exactly as given; message and ex may each be null.
	 */
	public MkvGenericUserRequestResult(int code, String message, Exception ex)
	{
		this.errorCode = code;
		this.errorMessage = message;
		this.exception = ex;
	}
}
