package com.selvolix.mkv.events;

import com.selvolix.mkv.MkvEntitlementRequest;
import com.selvolix.mkv.enums.MkvEntitlementPermission;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.EventListener;

/**
 * A listener for receiving results of resources list evaluation.
 * 
 * 
 */
@Keep
@KeepPublicClassMemberNames
public interface MkvEntitlementListEvalListener extends EventListener {

	/**
	 * Callback called to receive one resource requests evaluation result. 
	 * 
	 * Delivery of <code>MkvEntitlementListEvalListener.onAuthorizationRule</code> event happens 
	 * asynchronously, that is in a thread in which <code>MkvEntitlements.execute</code> method
	 * is called.
	 * 
	 * @param mkvenreq		request object that was previously submitted for evaluation.
	 * @param userID		(possibly partial) user id for which it has been required to be evaluate resource's permissions.
	 * @param resourceID	resource on which permissions have been evaluated against given user.
	 * @param perm			permissions evaluation result.
	 */
	void onAuthorizationRule(MkvEntitlementRequest mkvenreq, String userID, String resourceID, MkvEntitlementPermission perm);

	/**
	 * Callback called when all results of the specified request object are published.
	 * 
	 * @param mkvenreq		request object that was previously submitted for evaluation.
	 */
	void onEnumerationEnded(MkvEntitlementRequest mkvenreq);

}
