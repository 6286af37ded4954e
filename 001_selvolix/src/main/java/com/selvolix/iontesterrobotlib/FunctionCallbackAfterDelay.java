/*
 * Holds a Python callable and its arguments and, in onDelayCompleted, invokes the callable with
 * those arguments, logging any exception instead of propagating it. The log text, including the
 * delay taken from the DelayedRunnable base, is built once in the constructor and returned by
 * toString.
 */
package com.selvolix.iontesterrobotlib;

import com.selvolix.tprm.util.DelayedRunnable;
import com.selvolix.tprm.util.UtilString;

import org.python.core.PyObject;

public class FunctionCallbackAfterDelay extends DelayedRunnable {
	
	private final PyObject callbackFunction;
	private final Object[] callParameters;
	private final String logContext;
	
	public FunctionCallbackAfterDelay(int delayMSecs, PyObject callbackFunction, Object ... callParameters) {
		super(delayMSecs);
		this.callbackFunction = callbackFunction;
		this.callParameters= callParameters;
		
		this.logContext = createLogContextString();
	}
	
	private String createLogContextString() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("%d msec delayed callback %s(",  delayMSecs, callbackFunction));
		
		UtilString.appendArrayAsCommaSeparatedStrings(callParameters, sb);
		sb.append(')');
		
		return sb.toString();
	}

	@Override
	public void onDelayCompleted() {
		try {
			callbackFunction._jcall(callParameters);
		} catch (Exception e) {
			Log("%s", e.toString());
		}
	}

	@Override
	public String toString() {
		return logContext;
	}

}
