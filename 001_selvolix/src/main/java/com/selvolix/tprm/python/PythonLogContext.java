/*
 * Builds the log context placed around each Python call: on entry it logs "Calling" with the
 * function and its arguments, and on exit "Returned from" with the function. Both are written at
 * the default level and tagged with a fresh "PyCall {n}" label.
 */
package com.selvolix.tprm.python;

import com.selvolix.tprm.mkv.AutoLogContext;
import com.selvolix.tprm.mkv.CountedLogContextFactory;
import com.selvolix.tprm.mkv.MkvLogger;
import com.selvolix.tprm.util.UtilString;

import org.python.core.PyObject;

public class PythonLogContext extends AutoLogContext {
	// customized logging context for python calls, using the python function name
	public static AutoLogContext createCall(PyObject pyObject, Object ... params) {
		StringBuilder sbEnteringMsg = new StringBuilder();
		sbEnteringMsg.append("Calling ");
		sbEnteringMsg.append(pyObject.toString());
		sbEnteringMsg.append('(');
		UtilString.appendArrayAsCommaSeparatedStrings(params, sbEnteringMsg);
		sbEnteringMsg.append(')');
		Builder builder = new Builder()
				.setEnteringMessage(sbEnteringMsg.toString())
				.setLeavingMessage("Returned from " + pyObject.toString());
		
		return new PythonLogContext(MkvLogger.getLogger(), CountedLogContextFactory.create("PyCall"), builder);
	}
	
	private PythonLogContext(MkvLogger logger, Object logContext, Builder builder) {
		super(logger, logContext, builder);
	}
}
