/*
 * Describes a subscription: the subscribed object, the connection tied to it, and a timestamp as a
 * long.
 */
package com.selvolix.mkv.events;

import com.selvolix.mkv.MkvObject;
import com.selvolix.mkv.Connection;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public interface MkvSubscribeEvent {

    MkvObject getObject();

    Connection getConnection();

    long getTimestamp();

}
