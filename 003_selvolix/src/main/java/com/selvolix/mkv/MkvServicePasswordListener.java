package com.selvolix.mkv;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * The interface for receiving callbacks when the local api
 * requests a password associated with a login to a service (the user
 * login to a component should not be confused with this). 
 */
@Keep
@KeepPublicClassMemberNames
public interface MkvServicePasswordListener {
	/**
	 * This callback is invoked when a request to retrieve a password
	 * associated with a login on a service is successful.
	 *   
	 * @param encryptProtocol the protocol by which the password is encrypted. 
	 * @param login a login to the service
	 * @param password an encrypted password.  
	 */
	void onRequestCompleted(String encryptProtocol, String login, String password);
	
	/**
	 * This callback is invoked when a request to retrieve a password
	 * associated with a login on a service is unsuccessful.
	 * 
	 * @param status the reason.
	 * @param description a description of the failure. 
	 */
	void onRequestFailed(byte status, String description);
}
