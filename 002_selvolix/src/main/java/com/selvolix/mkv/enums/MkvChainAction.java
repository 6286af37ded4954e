/*
 * Defines a closed set of chain actions as seven singleton instances, each pairing an int code
 * with a label. The private constructor means these static fields are the only instances, so
 * callers can compare them with ==. The public int codes mirror the instances for use in switch
 * statements, and no lookup from a code back to its instance is provided here.
 */
package com.selvolix.mkv.enums;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public class MkvChainAction {

	public static final int DELETE_code = 0;

	public static final int INSERT_code = 1;

	public static final int APPEND_code = 2;

	public static final int RESET_code = 3;

	public static final int SET_code = 4;

	public static final int IDLE_code = 5;

	public static final int ERROR_code = 6;

	public static final MkvChainAction DELETE = new MkvChainAction(DELETE_code, "DELETE");

	public static final MkvChainAction INSERT = new MkvChainAction(INSERT_code, "INSERT");

	public static final MkvChainAction APPEND = new MkvChainAction(APPEND_code, "APPEND");

	public static final MkvChainAction RESET = new MkvChainAction(RESET_code, "RESET");

	public static final MkvChainAction SET = new MkvChainAction(SET_code, "SET");

	public static final MkvChainAction IDLE = new MkvChainAction(IDLE_code, "IDLE");

	public static final MkvChainAction ERROR = new MkvChainAction(ERROR_code, "ERROR");

	private final int code;

	private final String label;

	/**
	 * @return int value associated to the current type
	 */
	public final int intValue() {
		return code;
	}

	@Override
	public String toString() {
		return label;
	}

	/**
	 * Private so that no instance beyond the seven constants can exist, which is what makes
	 * identity comparison valid.
	 */
	private MkvChainAction(int code, String label) {
		this.code = code;
		this.label = label;
	}

}
