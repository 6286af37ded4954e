package com.selvolix.mkv.enums;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

// ================================================================
// This is the list of log file formats
// ================================================================

@Keep
@KeepPublicClassMemberNames
public final class MkvLogFormat {

	/** Code for the ASCII format */
	public final static int ASCII_code = 0;

	/** Code for the NATIVE format */
	public final static int NATIVE_code = 1;

	/** Code for the UTF8 format */
	public final static int UTF8_code = 2;

	/** Code for the UNICODE format */
	public final static int UNICODE_code = 3;

	/** Plain ASCII format */
	public final static MkvLogFormat ASCII = new MkvLogFormat(ASCII_code,
			"ASCII");

	/** Native format */
	public final static MkvLogFormat NATIVE = new MkvLogFormat(NATIVE_code,
			"NATIVE");

	/** UTF-8 format with no escapes */
	public final static MkvLogFormat UTF8 = new MkvLogFormat(UTF8_code, "UTF8");

	/** UTF-8 format with escapes */
	public final static MkvLogFormat UNICODE = new MkvLogFormat(UNICODE_code,
			"UNICODE");

	/**
	 * Runs from 0 to 3. The class is final and the constructor private, so the four constants are
	 * the only instances and == comparison is valid. No method here maps an int back to a format,
	 * so a code has to be matched against the _code constants.
	 */
	private final int code;

	private final String label;

	/**
	 * @return int value associated with actual object
	 */
	public int intValue() {
		return code;
	}

	@Override
	public String toString() {
		return label;
	}

	private MkvLogFormat(int code, String label) {
		this.code = code;
		this.label = label;
	}

}
