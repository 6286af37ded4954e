package com.selvolix.mkv.events;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.EventListener;
import java.util.Iterator;

/**
 * The MkvMQListener interface specifies a listener able to respond to the events
 * raised when a component goes down and cleans all local and remote 
 * message queues.
 * 
 * 
 */
@Keep
@KeepPublicClassMemberNames
public interface MkvMQListener extends EventListener {
    /**
     * This method is called when all MQs are destroyed
     * @param propsiter an iterator containing the properties
     * of the Mkv that are going down
     */
    void onDestroy(Iterator propsiter);
}
