package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvAuthenticationRequestCreationResult;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Callback interface providing the outcome of building an authentication request.
 */
@Keep
@KeepPublicClassMemberNames
public interface MkvAuthenticationRequestCreationListener {
	/**
	 * Notifies that the authentication request was built successfully.
	 * 
	 * @param info	Details of how to submit the authentication request.
	 */
	public void onSuccess(MkvAuthenticationRequestInfo info);
	
	/**
	 * Notifies that building the authentication request failed.
	 * 
	 * @param result	An enumeration which provides more details of the outcome
	 * @param errorMessage  Contains details about the error
	 */
	public void onFailure(MkvAuthenticationRequestCreationResult result, String errorMessage);
}
