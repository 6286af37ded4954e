package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvGenericAuditServerError;
import com.selvolix.mkv.events.MkvFunctionCallEvent;
import com.selvolix.mkv.events.MkvFunctionCallListener;
import com.selvolix.mkv.events.MkvGenericAuditEvent;
import com.selvolix.mkv.events.MkvGenericAuditListener;

/**
 * Turns the audit server's function reply into a result for the user listener and, when enabled,
 * for the evaluator.
 */
final class AuditResultListener implements MkvFunctionCallListener {

    /** Constructor
     * @param evt_cpy Original event
     * @param lner User listener
     */
    AuditResultListener(MkvGenericAuditEvent evt_cpy, MkvGenericAuditListener lner, Mkv mkv) {
	event = evt_cpy;
	listener = lner;
        this.mkv = mkv;
    }

    /** Result listener */
    @Override
    public void onResult(MkvFunctionCallEvent event, MkvSupply result) {
	MkvGenericAuditServerError res = MkvGenericAuditServerError.AUDIT_SERVER_ERROR;
	// Starts empty so the log line has a value if reading the result throws.
	String resVal = "";
	String resMsg;
	try {
	    resVal = result.getString(0);
	    // expected format CODE:MESSAGE, a negative code means failure
	    String elems[] = resVal.split(":", 2);
	    // "0:done" gives OK with "done" and "-1:denied" gives an error; with no colon this throws
	    // and the catch sets the error.
	    resMsg = elems[1];
	    res = Integer.parseInt(elems[0]) < 0 ? MkvGenericAuditServerError.AUDIT_SERVER_ERROR : MkvGenericAuditServerError.AUDIT_SERVER_OK;
	} catch (Exception e) {
	    res = MkvGenericAuditServerError.AUDIT_SERVER_ERROR;
	    resMsg = "bad result message format";
	}

        if(mkv.checkLog(50))
	mkv.log.add(50, "PSH::GenericAudit,ServerAudit result received," + res + "," + resVal);
	
	// The evaluator hears first, so an exception from the user listener cannot skip it.
	notifyAuditResult(res == MkvGenericAuditServerError.AUDIT_SERVER_OK);
        
	try {
	    // Listener exceptions are logged at level 100 and not propagated.
	    listener.onResult(this.event, res, resMsg);
	} catch (Throwable t) {
	    if(mkv.checkLog(100))
		mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
	}
    }

    /** Error listener
     * @param event Event
     * @param errcode error code
     * @param errval error message
     */
    @Override
    public void onError(MkvFunctionCallEvent event, byte errcode, String errval) {
	notifyAuditResult(false);
	try {
	    // The error code and text are passed as one "code:text" message.
	    listener.onResult(this.event, MkvGenericAuditServerError.AUDIT_SERVER_ERROR, errcode + ":" + errval);
	} catch (Throwable t) {
	    if(mkv.checkLog(100))
		mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
	}
    }

    private void notifyAuditResult(boolean success) {
	if (mkv.getProperties().audit_journal)
	    mkv.journal.logAuditCall(event, success);
    }

    
    private final MkvGenericAuditEvent event;
    private final MkvGenericAuditListener listener;
    private Mkv mkv;
}
