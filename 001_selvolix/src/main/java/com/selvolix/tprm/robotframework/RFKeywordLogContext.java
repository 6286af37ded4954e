/*
 * Builds the log context placed around a keyword call: it logs "Entering" with the keyword and its
 * arguments on install and "Leaving" with the keyword on close. Both are written at the default
 * level and tagged "KWCall {n}", whose counter is kept apart from PyCall's.
 */
package com.selvolix.tprm.robotframework;

import com.selvolix.tprm.mkv.AutoLogContext;
import com.selvolix.tprm.mkv.CountedLogContextFactory;
import com.selvolix.tprm.mkv.MkvLogger;
import com.selvolix.tprm.util.UtilString;

public class RFKeywordLogContext extends AutoLogContext {
	// customized logging context for keyword calls
	public static AutoLogContext create(String keyword, Object ... params) {
		StringBuilder sbEnteringMsg = new StringBuilder();
		sbEnteringMsg.append("Entering ");
		sbEnteringMsg.append(keyword);
		sbEnteringMsg.append('(');
		UtilString.appendArrayAsCommaSeparatedStrings(params, sbEnteringMsg);
		sbEnteringMsg.append(')');
		Builder builder = new Builder()
				.setEnteringMessage(sbEnteringMsg.toString())
				.setLeavingMessage("Leaving " + keyword);
		
		return new RFKeywordLogContext(MkvLogger.getLogger(), CountedLogContextFactory.create("KWCall"), builder);
	}
	
	private RFKeywordLogContext(MkvLogger logger, Object logContext, Builder builder) {
		super(logger, logContext, builder);
	}
}
