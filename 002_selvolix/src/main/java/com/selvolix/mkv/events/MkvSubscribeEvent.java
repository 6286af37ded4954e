package com.selvolix.mkv.events;

import com.selvolix.mkv.MkvConnection;
import com.selvolix.mkv.MkvObject;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Passed to both onSubscribe and onUnsubscribe of MkvSubscribeListener, so getConnection
 * identifies which subscriber arrived or left.
 */
@Keep
@KeepPublicClassMemberNames
public interface MkvSubscribeEvent {

    /**
     * Returns the subscribed object
     *
     * @return the object
     *
     */
    public MkvObject getObject();

    /**
     * Returns the subscribing connection
     *
     * @return the connection
     *
     */
    public MkvConnection getConnection();

    /**
     * Returns the timestamp of the operation
     *
     * @return the timestamp
     *
     */
    public long getTimestamp();
}
