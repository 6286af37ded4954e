package com.selvolix.mkv.events;

import com.selvolix.mkv.messagequeue.MkvMQSubscribe;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.EventListener;

/**
 * The MkvMQAckRequestListener interface specifies a listener able to get the request of 
 * the acknowledge to cleaning the message queue .
 * 
 * 
 */
@Keep
@KeepPublicClassMemberNames
public interface MkvMQAckRequestListener extends EventListener {
    /**
     * This method is called when a remote producer sends a
     * request to a consumer in order to get a message queue
     * acknowledgement.
     * @param mkvmqsubscribe the subscription whose acknowledgement is requested
     */
    void onAckRequest(MkvMQSubscribe mkvmqsubscribe);
}
