package com.selvolix.mkv.events;

import com.selvolix.mkv.messagequeue.MkvMQ;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.EventListener;

/**
 * The MkvMQAckReplyListener interface specifies a listener able to respond to the reply
 * acknowledge that the message queue (both remote and local) has been cleaned.
 * 
 * 
 */
@Keep
@KeepPublicClassMemberNames
public interface MkvMQAckReplyListener extends EventListener {
    /**
     * This method is called when the acknowledgement reply is received
     * that the message queue has been cleaned.
     * @param mkvmq the mkv message queue analized
     */
    void onAckReply(MkvMQ mkvmq);
}
