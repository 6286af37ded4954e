package com.selvolix.mkv.events;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.EventListener;

/**
 * The MkvMQSubscribeListener interface specifies a listener able to respond
 * to the MkvMQSubscribeEvent associated.
 * 
 */
@Keep
@KeepPublicClassMemberNames
public interface MkvMQSubscribeListener extends EventListener {
    /**
     * This method is called when a subscribe's action happen.
     * @param evt A reference to a MkvMQSubscribeEvent
     */
    void onUpdate(MkvMQSubscribeEvent evt);
}
