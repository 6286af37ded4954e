package com.selvolix.mkv.events;

import com.selvolix.mkv.MkvObject;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.EventListener;

/**
 * It is notified when a new MKV object is published and when its publication is
 * withdrawn.
 *
 */
@Keep
@KeepPublicClassMemberNames
public interface MkvPublishListener extends EventListener {

    /**
     * A MKV object has just been published or its publication is being
     * withdrawn.
     *
     * @param mkvObject
     *            The MKV object.
     * @param start
     *            is <code>true</code> if the object has just been published,
     *            <code>false</code> otherwise.
     * @param dwl
     *            is <code>true</code> if the object was already published from
     *            another connection and this notification refers to the
     *            subscription request from this connection
     */
    public void onPublish(MkvObject mkvObject, boolean start, boolean dwl);

    /**
     * Reported by component id rather than by object; start tells the two directions of the change
     * apart.
     */
    public void onPublishIdle(String componentId, boolean start);

    /**
     * Receives the object itself, not an MkvSubscribeEvent, so no connection or timestamp is
     * available here.
     */
    public void onSubscribe(MkvObject obj);
}
