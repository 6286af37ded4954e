package com.selvolix.mkv.events;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * It can be published as a MKV object and add a RPC to a custom MKV Class. You
 * can also listen to transaction request events on a published transvaluable
 * simply registering a MkvTransactionListener with it. Alternatively, if you
 * are an MKV custom class implementer, you can override MkvCustom constructor.
 *
 *
 * @see com.selvolix.mkv.MkvObject
 *
 */
@Keep
@KeepPublicClassMemberNames
public interface MkvTransactable extends MkvTransactionListener {
}
