/*
 * Interface for starting entitlement handling and for tracking which users subscribe to which
 * subjects and field ids, with single or bulk unsubscribes.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.exceptions.MkvConnectionException;

public interface DataEntitlementManager {
	public void start();
	
	public boolean subscribe(String user, Object subject, int[] fids);
	
	public void unsubscribe(String user, Object subject, int[] fids)
			throws MkvConnectionException;
	
	public void unsubscribeAll(Object subject);
	
	public void unsubscribeAll();



}
