package com.selvolix.mkv.events;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Takes no arguments, unlike MkvSubscribeListener, so the subscribing connection is not reported.
 */
@Keep
@KeepPublicClassMemberNames
public interface MkvSubscribeable {

    /**
     * Method called when an MkvObject will be subscribed explicitly only if the
     * MkvObject is instantiated as custom class.
     *
     */
    public void onSubscribe();
}
