package com.selvolix.mkv.events;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.EventListener;

/**
 * A listener for entitlements service status changes.
 * 
 * 
 */
@Keep
@KeepPublicClassMemberNames
public interface MkvEntitlementServiceListener extends EventListener {

	/**
	 * Callback called when entitlements service goes Up, i.e. entitlements service
	 * attempts to connect with DACS service and DACS is operational.
	 * 
	 * Delivery of <code>MkvEntitlementServiceListener.onServiceUp</code> event happens 
	 * asynchronously, that is in a thread in the private management.
	 */
	void onServiceUp();

	/**
	 * Callback called when entitlements service goes Down, i.e. entitlements service
	 * disconnected from DACS server.
	 * 
	 * Delivery of <code>MkvEntitlementServiceListener.onServiceDown</code> event happens 
	 * asynchronously, that is in a thread in the private management.
	 */
	void onServiceDown();

	/**
	 * Callback called each time entitlements service becomes available.
	 * 
	 * Delivery of <code>MkvEntitlementServiceListener.onServiceAvailable</code> event happens 
	 * asynchronously, that is in a thread in the private management.
	 */
	void onServiceAvailable();
}
