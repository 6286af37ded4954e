package com.selvolix.mkv.bulkentitlements;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMembers;

/**
 * Provides methods for passing resource data back to the 
 * bulk entitlement execution engine. 
 * <p>Only one instance of this object exists per stream
 * and it is not thread safe.
 */
@Keep
@KeepPublicClassMembers
public interface IMkvBulkEntitlementResourceCallback {
	
	/**
	 * This event callback will be invoked exactly once
	 * at the start of a query.
	 * @param stream	The stream through which the engine can pause, resume or cancel the query
	 * @see IMkvBulkEntitlementResourceStreamFactory#openResourceStream(String, IMkvBulkEntitlementResourceCallback)
	 */
	public void onStreamStart(IMkvBulkEntitlementResourceStream stream);
	
	/**
	 * This event callback will be invoked for each resource
	 * in the universe of resource requested for this stream's
	 * active {@link IMkvBulkEntitlementRequest}.
	 * @param Resource	The resource shortname
	 */
	public void onResourceAvailable(String Resource);

	/**
	 * This event callback will be called exactly once at the conclusion
	 * of this resource stream.  It represents a declaration by the
	 * user level that the stream is complete.
	 */
	public void onStreamEnd();
	
}
