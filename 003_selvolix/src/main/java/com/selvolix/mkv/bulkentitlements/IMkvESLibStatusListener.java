package com.selvolix.mkv.bulkentitlements;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Defines a callback interface for notification of status changes
 * of the bulk entitlement service. 
 * <p>Implementers are responsible for setting thread concurrency guards around
 * 	user-level objects.
 */
@Keep
@KeepPublicClassMemberNames
public interface IMkvESLibStatusListener {
	
	/**
	 * Reports status changes of the component.
	 * <p>Implementers: This method is called from <em>several</em> thread contexts.
	 * @param status	The new status of the bulk entitlement server
	 */
	public void onStatusChange(MkvESLibStatus status);
}
