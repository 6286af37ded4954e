package com.selvolix.mkv;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * An object that contains the info related to a subscription request, that 
 * can be captured by a {@link MkvSubscriptionRequestListener}
 */
@Keep
@KeepPublicClassMemberNames
public interface MkvSubscriptionRequest {
	/**
	 * @return the name of the subscriber
	 */
	public String getSubscriber();
	/**
	 * @return the name of the required record
	 */
	public String getRecordName();
	/**
	 * @return the list of fields requested for subscription
	 */
	public String[] getFieldNames();
}
