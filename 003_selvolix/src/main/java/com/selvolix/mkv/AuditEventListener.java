package com.selvolix.mkv;

import com.selvolix.mkv.events.MkvGenericAuditEvent;

/**
 * This interface models a listener for audit events.
 */
public interface AuditEventListener {
    /**
     * Notifies a listener that an audit event has been raised.
     *
     * @param event the audit event
     * @param isLocal "true" if it is a local event; "false" otherwise.
     */
    void onAuditEvent (MkvGenericAuditEvent event, boolean isLocal);
}
