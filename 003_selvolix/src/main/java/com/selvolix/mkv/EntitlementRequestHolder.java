/*
 * Holds an entitlement request, a timestamp and one listener. Each constructor stores its own
 * listener kind and sets the other two to null, so the non-null field shows which callback the
 * request expects.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.events.MkvEntitlementListEvalListener;
import com.selvolix.mkv.events.MkvEntitlementRequestEvalListener;
import com.selvolix.mkv.events.MkvEntitlementsQueryExecuteListener;

class EntitlementRequestHolder {
	/**
	 * Stored exactly as the caller passes it; nothing here reads the clock.
	 */
	final long timestamp;

    final MkvEntitlementRequest request;
	final MkvEntitlementRequestEvalListener evalListener;
	final MkvEntitlementsQueryExecuteListener queryListener;
	final MkvEntitlementListEvalListener listListener;
    
    /**
     * Each of the three constructors differs only in which listener field receives its argument.
     */
    EntitlementRequestHolder(MkvEntitlementRequest request,
    		MkvEntitlementRequestEvalListener lner, long TS)
    {
    	this.request = request;
    	this.evalListener = lner;
    	this.queryListener = null;
		this.listListener = null;
		this.timestamp = TS;
    }

	EntitlementRequestHolder(MkvEntitlementRequest request,
			MkvEntitlementsQueryExecuteListener qlner, long TS) {
		this.request = request;
		this.evalListener = null;
    	this.queryListener = qlner;
		this.listListener = null;
    	this.timestamp = TS;
	}

	EntitlementRequestHolder(MkvEntitlementRequest request,
			MkvEntitlementListEvalListener llner, long TS) {
		this.request = request;
		this.evalListener = null;
    	this.queryListener = null;
		this.listListener = llner;
		this.timestamp = TS;
	}

}
