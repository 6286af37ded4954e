package com.selvolix.mkv;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * An interface to receive notifications on subscription requests
 */
@Keep
@KeepPublicClassMemberNames
public interface MkvSubscriptionRequestListener {
	/**
	 * This callback is invoked when a subscription request is received by the
	 * local api for a record broadcast by a {@link MkvRecordset}.
	 * @param source the {@link MkvRecordset} that broadcasts the record
	 * @param req the {@link MkvSubscriptionRequest} object, that contains the info
	 * related to the subscription
	 */
	void onSubscriptionRequest(MkvRecordset source, MkvSubscriptionRequest req);
}
