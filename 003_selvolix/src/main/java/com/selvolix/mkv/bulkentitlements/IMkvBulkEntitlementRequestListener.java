package com.selvolix.mkv.bulkentitlements;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMembers;

/**
 * Provides callbacks for receiving test results for a 
 * {@link IMkvBulkEntitlementRequest} for which you assigned this
 * listener. 
 */
@Keep
@KeepPublicClassMembers
public interface IMkvBulkEntitlementRequestListener {
	
	/**
	 * The event callback notifying you that evaluation has begun of resources in
	 * request passed in as this method's argument.
	 * @param request	The same request object that was submitted with this listener,
	 * so that the user-level can correlate this callback to the original query.
	 */
	public void onQueryStarted(IMkvBulkEntitlementRequest request);
	
	/**
	 * The event callback notifying you that all resources in the request have 
	 * been processed.
	 * @param request	The same request object that was submitted with this listener,
	 * so that the user-level can correlate this callback to the original query.
	 */
	public void onQueryEnded(IMkvBulkEntitlementRequest request);
	
	/**
	 * The event callback notifying you the evaluation of one resource of interest.
	 * <p>One query might result in numerous invocations of this method for the same
	 * <code>resource</code> and <code>feature</code> combination, if 
	 * multiple qualifying namespaces are evaluated.
	 * @param request	The same request object that was submitted with this listener,
	 * so that the user-level can correlate this callback to the original query.
	 * @param resource	The resource shortname for which this test result applies
	 * @param feature	The feature to which this test result applies.
	 * @param result	The result of evaluation.
	 */
	public void onResourceEvaluated(IMkvBulkEntitlementRequest request, String resource, 
			String feature, MkvEntitlementEngine.MkvSingleEntitlementResult result);
	
    /**
     * This notification is called if some error occurs in processing the query.
     * <p>Implementers should set their own concurrency guards.
     * @param request		The request that failed.
     * @param code			The error code.
     * @param description	The human-readable explanatory text.
     */    
	public void onQueryError(IMkvBulkEntitlementRequest request, byte code, String description);
	
	/**
	 * The event callback notifying you that evaluation has timed out.
	 * @param request	The same request object that was submitted with this listener,
	 * so that the user-level can correlate this callback to the original query.
	 */	
	public void onQueryTimeout(IMkvBulkEntitlementRequest request);

}
