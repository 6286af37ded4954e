/*
 * Interface with a single method that records an audit event and whether it succeeded.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.events.MkvGenericAuditEvent;

public interface IMkvJournal {
	public void logAuditCall(MkvGenericAuditEvent audit, boolean success);
}
