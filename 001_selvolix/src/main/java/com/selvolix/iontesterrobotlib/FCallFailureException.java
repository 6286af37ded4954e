/*
 * Declares a package-private exception type that extends TPRMException and adds no behaviour.
 */
package com.selvolix.iontesterrobotlib;

import com.selvolix.tprm.util.TPRMException;

class FCallFailureException extends TPRMException {
	private static final long serialVersionUID = 1L;
}
