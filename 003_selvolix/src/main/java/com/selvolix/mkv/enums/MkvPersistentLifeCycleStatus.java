/*
 * Describes the lifecycle state of a persistent session as a code, a name and an error message,
 * with five shared constants from UNDEF (-1) to FAILED (3). Callers can also build new instances
 * that carry a message, either as FAILED or as a copy of another status. Such instances compare
 * equal to the constant with the same code, because equals and hashCode look at the code alone.
 */
package com.selvolix.mkv.enums;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * The possible <code>MkvPersistentLifeCycleStatus</code> values are:<br/>
 * <br/>
 * <code>UNDEF</code><br/>
 * Undefined status<br/>
 * <br/>
 * <code>PENDING</code><br/>
 * Session initalization pending<br/>
 * <br/>
 * <code>AVAILABLE</code><br/>
 * Session up and running and connected<br/>
 * <br/>
 * <code>NOT_AVAILABLE</code><br/>
 * Session not available<br/>
 * <br/>
 * <code>FAILED</code><br/>
 * Session initalization failed<br/>
 * <br/>
 * 
 */

@Keep
@KeepPublicClassMemberNames
public class MkvPersistentLifeCycleStatus {

	public final static int UNDEF_code          = -1;
	public final static int PENDING_code        =  0;
	public final static int AVAILABLE_code      =  1;
	public final static int NOT_AVAILABLE_code  =  2;
    public final static int FAILED_code         =  3;
	
    public final static MkvPersistentLifeCycleStatus  UNDEF          = new MkvPersistentLifeCycleStatus(UNDEF_code,         "UNDEF");
    public final static MkvPersistentLifeCycleStatus  PENDING        = new MkvPersistentLifeCycleStatus(PENDING_code,       "PENDING");
	public final static MkvPersistentLifeCycleStatus  AVAILABLE      = new MkvPersistentLifeCycleStatus(AVAILABLE_code,     "AVAILABLE");
	public final static MkvPersistentLifeCycleStatus  NOT_AVAILABLE  = new MkvPersistentLifeCycleStatus(NOT_AVAILABLE_code, "NOT_AVAILABLE");
	public final static MkvPersistentLifeCycleStatus  FAILED         = new MkvPersistentLifeCycleStatus(FAILED_code,        "FAILED");

	private int value;
	private String name;
	private String errorMessage;

	public MkvPersistentLifeCycleStatus(int value, String name) {
		// Defaults the message to an empty string, so getErrorMessage on the shared constants
		// returns "" rather than null.
		this(value, name, "");
	}

	/**
	 * Builds a FAILED status carrying the message: new MkvPersistentLifeCycleStatus("timeout") has
	 * code 3, prints as FAILED and equals FAILED.
	 */
	public MkvPersistentLifeCycleStatus(String message) {
		this(MkvPersistentLifeCycleStatus.FAILED.value, MkvPersistentLifeCycleStatus.FAILED.name, message);
	}
	
	/**
	 * Copies the code and name of evt and attaches the message; evt must not be null.
	 */
	public MkvPersistentLifeCycleStatus(MkvPersistentLifeCycleStatus evt, String message) {
		this(evt.value, evt.name, message);
	}	

	public MkvPersistentLifeCycleStatus(int value, String name, String message) {
		this.value = value;
		this.name = name;
		this.errorMessage = message;
    }
	
	public int intValue() {
		return value;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String toString() {
		return name;
	}
	
	/**
	 * Hashes the code only, to match equals: 31 * 1 + value, so FAILED hashes to 34 and UNDEF to
	 * 30.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + value;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison, so a subclass instance never equals an instance of this class
		// even with the same code.
		if (getClass() != obj.getClass())
			return false;
		MkvPersistentLifeCycleStatus other = (MkvPersistentLifeCycleStatus) obj;
		if (value != other.value)
			return false;
		return true;
	}
}
