package com.selvolix.iontesterrobotlib;

import com.selvolix.tprm.util.TPRMException;

/**
 * An Exception as tester raise in case of errors.
 * 
 * 
 */
public class TPRMTesterException extends TPRMException {
	/**
	 * A fixed serialVersionUID keeps serialized instances compatible while the class stays
	 * unchanged.
	 */
	private static final long serialVersionUID = -1494705008828796557L;

	/**
	 * Calls the
	 * {@link com.selvolix.tprm.util.TPRMException#TPRMException(String)
	 * TPRMException constructor}.
	 * 
	 * @param msg
	 *            Message string containing the error description
	 */
	public TPRMTesterException(String msg) {
		super(msg);
	}
}
