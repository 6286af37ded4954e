/*
 * Turns the reply to an audit function call into a server audit result for one listener. Both
 * onResult and onError record the call in the journal when audit journaling is enabled, then call
 * the listener with the stored event. Any exception thrown by the listener is logged, not
 * propagated.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvGenericAuditServerError;
import com.selvolix.mkv.events.MkvFunctionCallEvent;
import com.selvolix.mkv.events.MkvFunctionCallListener;
import com.selvolix.mkv.events.MkvGenericAuditEvent;
import com.selvolix.mkv.events.MkvGenericAuditListener;

final class AuditFunctionCallListener implements MkvFunctionCallListener {

	private final MkvGenericAuditEvent evt_cpy;

	private final MkvGenericAuditListener lner;

	private Mkv mkv;

	AuditFunctionCallListener(MkvGenericAuditEvent evt_cpy,
			MkvGenericAuditListener lner, Mkv mkv) {
		this.evt_cpy = evt_cpy;
		this.lner = lner;
		this.mkv = mkv;
	}

	public void onResult(MkvFunctionCallEvent event, MkvSupply result) {
		MkvGenericAuditServerError res = MkvGenericAuditServerError.AUDIT_SERVER_ERROR;
		String resVal = "";
		String resMsg = null;
		try {
			// result format is "<code>:<message>"
			resVal = result.getString(0);
			// With limit 2, "0:done" gives code 0 and message "done", and any colon inside the
			// message stays in it. A reply with no colon makes elems[1] throw, which is caught
			// below as a format error.
			String[] elems = resVal.split(":", 2);
			resMsg = elems[1];
			int codeSort = Integer.parseInt(elems[0]);
			// Any non-negative code means success, so "-3:denied" is an error and "7:ok" is a
			// success.
			if (codeSort < 0) {
				res = MkvGenericAuditServerError.AUDIT_SERVER_ERROR;
			} else {
				res = MkvGenericAuditServerError.AUDIT_SERVER_OK;
			}
		} catch (Exception e) {
			res = MkvGenericAuditServerError.AUDIT_SERVER_ERROR;
			resMsg = "bad result message format";
		}

		// resVal goes into the log as received, even when parsing failed.
		if (mkv.checkLog(50)) {
			mkv.log.add(50, "PSH::GenericAudit,ServerAudit result"
					+ " received," + res + "," + resVal);
		}

		logAuditCall(res.equals(MkvGenericAuditServerError.AUDIT_SERVER_OK));
		
		try {
			lner.onResult(evt_cpy, res, resMsg);
		} catch (Throwable t) {
			if (mkv.checkLog(100)) {
				mkv.log.add(100,
						"PSH:ERROR Exception in user-defined listener", t);
			}
		}
	}

	public void onError(MkvFunctionCallEvent event, byte errcode, String error) {
		logAuditCall(false);		
		try {
			// The transport code and text become the message, so errcode 5 with "timeout" gives
			// "5:timeout".
			lner.onResult(evt_cpy, MkvGenericAuditServerError.AUDIT_SERVER_ERROR, errcode
					+ ":" + error);
		} catch (Throwable t) {
			if (mkv.checkLog(100)) {
				mkv.log.add(100,
						"PSH:ERROR Exception in user-defined listener", t);
			}
		}
	}
	
	private void logAuditCall(boolean success) {
		if (mkv.getProperties().isAudit_journal()) {
			mkv.journal.logAuditCall(evt_cpy, success);
		}
	}
}
