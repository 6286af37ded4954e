package com.selvolix.mkv.bulkentitlements;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMembers;

/**
 * Produces any {@link IMkvBulkEntitlementResourceStream} from a
 * resource filter.  
 */
@Keep
@KeepPublicClassMembers
public interface IMkvBulkEntitlementResourceStreamFactory {
	
	/**
	 * An event callback requesting your basic resource stream. 
	 * <li>Make one call per resource to {@link IMkvBulkEntitlementResourceCallback#onResourceAvailable(String)}
	 * <li>Make only one call per resource stream to {@link IMkvBulkEntitlementResourceCallback#onStreamEnd()}
	 * <li>At any time during operation, the engine may call
	 * 	{@link IMkvBulkEntitlementResourceStream#pause()} to stop streaming immediately and 
	 * 	{@link IMkvBulkEntitlementResourceStream#resume()} to continue streaming from the point at 
	 * 	which streaming was suspended.  Fully implementing this interface is strongly 
	 * 	suggested.
	 * 
	 * @param resourceFilter	The filter defining the resources to stream.
	 * @param callback		The callback through which a resource stream is passed
	 * 			into the Bulk entitlement engine for evaluation.
	 */
	public void openResourceStream(String resourceFilter, IMkvBulkEntitlementResourceCallback callback);

}
