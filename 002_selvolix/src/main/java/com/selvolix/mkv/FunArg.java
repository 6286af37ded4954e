package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvFieldType;

/**
 * Defines a function argument.
 */
final class FunArg {
    /** argument name*/
	final String name;
    /** argument type */
	final MkvFieldType type;
	
	/**
     * Constructor.
     * 
     * @param n argument's name; cannot be <code>null</code>
     * @param t argument's type; cannot be <code>null</code>
     */
	FunArg(String n, MkvFieldType t) {
		// Both fields are final and checked here, so name and type are never null after
		// construction.
		if (n == null || t == null)
			throw new NullPointerException();
		this.name = n;
		this.type = t;
	}
}
