/*
 * Result codes for bulk queries, each pairing a number with readable text; getDescription joins
 * the two, so NAMESPACE_NOT_REGISTERED gives "1:Namespace not registered".
 */
package com.selvolix.mkv.bulkentitlements;

public enum BulkResultCode {
	OK(0), NAMESPACE_NOT_REGISTERED(1), ESLIB_NOT_READY_TIMEOUT(2), GENERIC_ERROR(255);

	public static BulkResultCode[] all() {
		return values().clone();
	}

	public static BulkResultCode fromName(String name) {
		// Matches the exact constant name and throws IllegalArgumentException for any other
		// string.
		return BulkResultCode.valueOf(BulkResultCode.class, name);
	}

	private int code;
	BulkResultCode(int c) {
		code = c;
	}
	
	@Override
	public String toString() {
		switch (this) {
			case OK:
				return "Ok";
			case NAMESPACE_NOT_REGISTERED:
				return "Namespace not registered";
			case ESLIB_NOT_READY_TIMEOUT:
				return "ESLib not ready, timeout expired while contacting the ES";
			default:
				return "Generic error";
		}
	}

	public String getDescription() {
		return code + ":" + toString();
	}
}
