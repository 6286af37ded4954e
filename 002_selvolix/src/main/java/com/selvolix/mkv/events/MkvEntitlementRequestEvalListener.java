package com.selvolix.mkv.events;

import com.selvolix.mkv.MkvEntitlementRequest;
import com.selvolix.mkv.enums.MkvEntitlementPermission;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.EventListener;

/**
 * A listener for receiving results of authorization requests evaluation.
 * 
 * 
 */
@Keep
@KeepPublicClassMemberNames
public interface MkvEntitlementRequestEvalListener extends EventListener {

	/**
	 * Callback called to receive authorization request evaluation result. 
	 * 
	 * Delivery of <code>MkvEntitlementRequestEvalListener.onRequestEvaluated</code> event happens 
	 * asynchronously, that is in a thread in which <code>MkvEntitlementRequest.execute</code> method
	 * is called.
	 * 
	 * @param mkvenreq		request object that was previously submitted for evaluation.
	 * @param perm			permissions evaluation result.
	 */
	void onRequestEvaluated(MkvEntitlementRequest mkvenreq, MkvEntitlementPermission perm);

}
