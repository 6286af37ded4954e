package com.selvolix.mkv.events;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.EventListener;

/**
 * If you are a MKV component you can listen to subscription-related events on
 * published objects registering a MkvSubscribeListener with the publishing
 * object . Alternatively, if you are an MKV custom class implementer, you can
 * override the onSubscribe() and onUnsubscribe() methods.
 *
 * @see com.selvolix.mkv.MkvObject
 *
 */

@Keep
@KeepPublicClassMemberNames
public interface MkvSubscribeListener extends EventListener {

    /**
     * The subscription event is fired when an MKV connection subscribes with
     * this object.
     *
     * @param evt
     *            the event
     *
     */
    public void onSubscribe(MkvSubscribeEvent evt);

    /**
     * The unsubscription event is fired when an MKV connection has subscribed
     * to this object and then ends.
     *
     * @param evt
     *            the event
     *
     */
    public void onUnsubscribe(MkvSubscribeEvent evt);
}
