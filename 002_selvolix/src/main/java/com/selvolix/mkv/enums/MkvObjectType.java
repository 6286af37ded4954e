/*
 * Fixed set of Mkv object kinds, each pairing an int code with a display name; the private
 * constructor keeps the six constants as the only instances, and get turns a code back into its
 * constant through a switch over the same _code values.
 */
package com.selvolix.mkv.enums;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Type of an Mkv object.
 */
@Keep
@KeepPublicClassMemberNames
public final class MkvObjectType {


	/**
	 * These are compile-time constants so get can use them as case labels; they are not
	 * contiguous, so codes 4 and 6 to 9 belong to no type.
	 */
	public static final int CHAIN_code		= 0;
	public static final int RECORD_code		= 1;
	public static final int VIEW_code 		  = 2;
	public static final int TYPE_code 		  = 3;
	public static final int FUNCTION_code	 = 5;
	public static final int PATTERN_code 	 = 10;
	
	
	public static final MkvObjectType CHAIN		  = new MkvObjectType(CHAIN_code,		"CHAIN");
	public static final MkvObjectType RECORD	  = new MkvObjectType(RECORD_code,	"RECORD");
	public static final MkvObjectType VIEW 		  = new MkvObjectType(VIEW_code, 		"VIEW");
	public static final MkvObjectType TYPE 		  = new MkvObjectType(TYPE_code, 		"TYPE");
	public static final MkvObjectType FUNCTION	= new MkvObjectType(FUNCTION_code,"FUNCTION");
	public static final MkvObjectType PATTERN 	= new MkvObjectType(PATTERN_code,	"PATTERN");


	/** Returns the code of this MkvObjectType.
	 * @return The code of this MkvObjectType.
	 */
	public final int intValue() {
		return code;
	}

	public String toString(){
		return name;
	}

	/** Returns the MkvObjectType for the given code, or null if the code is unknown. */
	public static MkvObjectType get(int code){
		// A code not listed here, such as 4 or a negative number, falls to the default and yields
		// null, so callers must check the result before calling intValue or toString on it.
		switch (code) {
			
		case CHAIN_code:
			return CHAIN;

		case RECORD_code:
			return RECORD;

		case VIEW_code:
			return VIEW; 
			
		case TYPE_code:
			return TYPE; 
			
		case FUNCTION_code:
			return FUNCTION;
			
		case PATTERN_code:
			return PATTERN;
			
		default:
			return null; 
		}
	}
	
	
	private final int code;
	private final String name;

	private MkvObjectType(int code, String name){
		this.code = code;
		this.name = name;
	}

}
