package com.selvolix.mkv;

import com.selvolix.mkv.events.MkvEntitlementRequestEvalListener;
import com.selvolix.mkv.exceptions.MkvConnectionException;

/**
 * This interface models an object that is responsible for sending updates
 * to an <tt>MKV Platform</tt>.
 */
public interface DataPublisher {

	/**
	 * Request the <b>DataPublisher</b> to start publishing to the
	 * <b>MKV</b> platform.
	 */
	public void start();
	
	/**
	 * Requests the entitlement of the user specified in argument for a given object.
	 * 
	 * @param userName the user for which assess the entitlement rights.
	 * @param objectName the object for which assess the entitlement rights.
	 * @param listener the listener to receive the result of the entitlement.
	 */
	public boolean requestEntitlement(String userName, String objectName, MkvEntitlementRequestEvalListener listener);

	/**
	 * Publishes an update to a named record
	 * 
	 * @param name the record name to publish.
	 * @param scope
	 * @param idx an integer array of field indexes.
	 */
	public boolean publish(String name, Object scope, int[] idx);

	/**
	 * Publishes an update to a named record for the given destination
	 * 
	 * @param name the record name to publish.
	 * @param dest
	 * @param scope
	 * @param idx an integer array of field indexes.
	 */
	public boolean publishTo(String name, String dest, Object scope, int[] idx);

	/**
	 * Takes the same arguments as publish but returns nothing; failures surface as
	 * MkvConnectionException. The boolean results of the other methods are not documented here.
	 */
	public void publishAndWait(String name, Object scope, int[] idx) throws MkvConnectionException;

	/**
	 * Request the <b>DataPublisher</b> to stop publishing to the
	 * <b>MKV</b> platform.
	 */	
	public void stop();

	/**
	 * Sets an User Data 
	 */
	public void setUserData(Object userData);
}
