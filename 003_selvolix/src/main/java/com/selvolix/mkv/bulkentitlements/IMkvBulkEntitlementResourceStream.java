package com.selvolix.mkv.bulkentitlements;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMembers;

/**
 * Represents an interface through which the user-level interface can operate
 * dynamic management of an actively streaming bulk entitlement report query.
 */
@Keep
@KeepPublicClassMembers
public interface IMkvBulkEntitlementResourceStream {

	/**
	 * An event notifying you that the bulk entitlement engine has paused
	 * a bulk entitlement evaluation query. 
	 * <p>Implementing a streaming interface that supports pausing is 
	 * strongly recommended.
	 * 
	 * @throws UnsupportedOperationException If the resource stream does not support simultaneous resource streaming and pausing
	 */
	public void pause() throws UnsupportedOperationException;

	/**
	 * This event callback notifies you that evaluation of a bulk 
	 * evaluation was started and paused, and has now resumed.
	 * 
	 * @throws UnsupportedOperationException If the resource stream does not support simultaneous resource streaming and pausing
	 */
	public void resume() throws UnsupportedOperationException;

	/**
	 * This event callback will notify you that the bulk evaluation that you 
	 * started with a call to {@link IMkvBulkEntitlementResourceStreamFactory}
	 * was cancelled.
	 * 
	 * <p>You should use this callback to terminate and release streams.
	 */
	public void cancel();
}
