/*
 * Registration phase outcomes, from TRYING through OK to the failure kinds, each with a code from
 * 0 to 10 and a name. The get method maps a code back to its constant and treats any unknown code
 * as ERR, so it never returns null. Names match the field names except for ERR, whose toString
 * gives "ERROR".
 */
package com.selvolix.mkv.enums;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * The status of the registration phase.
 */
@Keep
@KeepPublicClassMemberNames
public class MkvRegistrationStatus {

	/**
	 * These are compile-time constants used as case labels in get, so each must stay a literal and
	 * all must stay distinct, or the switch no longer compiles.
	 */
	public static final int TRYING_code = 0;
	public static final int OK_code = 1;
	public static final int BAD_USER_code = 2;
	public static final int BAD_PWD_code = 3;
	public static final int BAD_COMP_code = 4;
	public static final int ALREADY_LOGGED_code = 5;
	public static final int USER_COMP_TYPE_code = 6;
	public static final int NO_COMP_code = 7;
	public static final int ERR_code = 8;
	public static final int BAD_LICENSE_code = 9;
	public static final int BAD_VERSION_code = 10;

	public static final MkvRegistrationStatus TRYING 			  = new MkvRegistrationStatus(TRYING_code, 				"TRYING");
	public static final MkvRegistrationStatus OK 				    = new MkvRegistrationStatus(OK_code, 					"OK");
	public static final MkvRegistrationStatus BAD_USER 			= new MkvRegistrationStatus(BAD_USER_code, 			"BAD_USER");
	public static final MkvRegistrationStatus BAD_PWD 			= new MkvRegistrationStatus(BAD_PWD_code, 				"BAD_PWD");
	public static final MkvRegistrationStatus BAD_COMP 			= new MkvRegistrationStatus(BAD_COMP_code, 			"BAD_COMP");
	public static final MkvRegistrationStatus ALREADY_LOGGED 	= new MkvRegistrationStatus(ALREADY_LOGGED_code, 		"ALREADY_LOGGED");
	public static final MkvRegistrationStatus USER_COMP_TYPE 	= new MkvRegistrationStatus(USER_COMP_TYPE_code, 		"USER_COMP_TYPE");
	public static final MkvRegistrationStatus NO_COMP           = new MkvRegistrationStatus(NO_COMP_code, 		        "NO_COMP");
	/**
	 * Named "ERROR" rather than "ERR", so code that compares toString output must expect "ERROR".
	 */
	public static final MkvRegistrationStatus ERR        = new MkvRegistrationStatus(ERR_code, 				"ERROR");
	public static final MkvRegistrationStatus BAD_LICENSE		  = new MkvRegistrationStatus(BAD_LICENSE_code, 		      "BAD_LICENSE");
	public static final MkvRegistrationStatus BAD_VERSION 		=	new MkvRegistrationStatus(BAD_VERSION_code, 		"BAD_VERSION");

	
	/** Returns the code of this MkvRegistrationStatus.
	 * @return The code of this MkvRegistrationStatus.
	 */
	public int intValue() {
		return code;
	}
	
	public String toString(){
  	return name;
  }	

	/** Returns the status for the given code; unknown codes give ERR. */
	public static MkvRegistrationStatus get(int code){
		// Each code from 0 to 10 has its own case, while input such as 11 or -1 reaches the
		// default and returns ERR, the same constant as code 8, so a caller cannot tell an unknown
		// code from a real ERR after the call.
		switch (code) {
				
		case  TRYING_code : 
			return TRYING;
			
		case  OK_code : 
			return OK;
		
		case  BAD_USER_code : 
			return BAD_USER;
		
		case  BAD_PWD_code : 
			return BAD_PWD;
		
		case  BAD_COMP_code : 
			return BAD_COMP;
		
		case  ALREADY_LOGGED_code : 
			return ALREADY_LOGGED;
		
		case  USER_COMP_TYPE_code : 
			return USER_COMP_TYPE;
		
		case  NO_COMP_code : 
			return NO_COMP;

		case  BAD_LICENSE_code : 
			return BAD_LICENSE;
		
		case  ERR_code : 
			return ERR;
			
		case  BAD_VERSION_code:
		  return BAD_VERSION;
			
		default:
			return ERR; 
		}
	}
	
	/**
	 * Set once by the private constructor; no other code in the class writes them.
	 */
	private final int code;
	private final String name;

	private MkvRegistrationStatus(int code, String name){
		this.code = code;
		this.name = name;
	}
}
