package com.selvolix.mkv.events;

import com.selvolix.mkv.enums.MkvGenericAuditServerError;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * The MkvGenericAuditListener interface specifies a listener able to respond to
 * the event notifying that an MkvGenericAuditEvent has been localy processed.
 * 
 * The ION Mkv API guarantees that the invocation of {@link #onResult} methods
 * happens asynchronously, that is in a different thread than the one the
 * generic audit event has been sent in. Users should consider from where the
 * result of the generic audit request is needed in order to decide how and when
 * the asynchronous event should generate.
 *
 */
@Keep
@KeepPublicClassMemberNames
public interface MkvGenericAuditListener {
    /**
     * This method is called by ION Mkv core to respond to a generic audit event
     * send request. Assuming that the <code>MkvGenericAuditEvent</code> value
     * object might have not modified during the processing of the request, the
     * same instance passed to the send call is returned.
     * 
     * @param request
     *            the generic audit request
     * @param code
     *            the code describing the result of the generic audit request
     *            processing
     * @param message
     *            a short textual description of the processing result
     */
    public void onResult(MkvGenericAuditEvent request,
	    MkvGenericAuditServerError code, String message);
}
