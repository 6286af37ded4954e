/*
 * Exception raised by the Robot Framework helpers, built from a message only.
 */
package com.selvolix.tprm.robotframework;

import com.selvolix.tprm.util.TPRMException;

public class RFException extends TPRMException {
	private static final long serialVersionUID = 1L;

	public RFException(String msg){
		super(msg);
	}
}
