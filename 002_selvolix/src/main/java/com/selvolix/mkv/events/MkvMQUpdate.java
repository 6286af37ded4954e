package com.selvolix.mkv.events;

import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.enums.MkvMQAction;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * The ION MkvMQUpdate interface specifies a set of methods used to manage the events
 * send from consumer to producer and to receive a reply from the producer 
 * when consumer get the messages from the message queue.
 * 
 * 
 */
@Keep
@KeepPublicClassMemberNames
public interface MkvMQUpdate {
    /**
     * Return the MkvRecord's name description on the consumer side
     * @return Return the MkvRecord's name description on the consumer side
     */
    String getRecord();

    /**
     * Return the MkvMQAction of the Mkv update 
     * @return Return the MkvMQAction of the Mkv update 
     */
    MkvMQAction getAction();

    /**
     * Return the MkvSupply describing the data of the message
     * @return Return the MkvSupply describing the data of the message
     */
    MkvSupply getSupply();
}
