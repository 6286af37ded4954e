package com.selvolix.mkv.events;

import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.enums.MkvMQAction;
import com.selvolix.mkv.enums.MkvMQSubscribeAction;
import com.selvolix.mkv.messagequeue.MkvMQSubscribe;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * The ION MkvMQSubscribeEvent interface specifies a set of methods used to
 * manage subscription actions.
 * 
 * 
 */
@Keep
@KeepPublicClassMemberNames
public interface MkvMQSubscribeEvent {
    /**
     * Return one of the constant describing the type of event
     * (one of REGISTER_SUCCESS, REQUEST_ACK or REGISTER_FAILURE)
     * 
     * @return Return one of the constant describing the type of event
     *         (one of REGISTER_SUCCESS, REQUEST_ACK or REGISTER_FAILURE)
     */
    MkvMQSubscribeAction getSubscribeAction(); 

    /**
     * Return the MkvRecord's name description in the message queue
     * 
     * @return Return the MkvRecord's name description in the message queue
     */
    String getRecord();

    /**
     * Return the user's type action associated with this event
     *  
     * @return Return the user's type action associated with this event 
     */
    String getUserAction();

    /**
     * Return the type action associated with event
     * 
     * @return Return the type action associated with event
     */
    MkvMQAction getAction();

    /**
     * Return the MkvSupply describing the data of the message
     * 
     * @return Return the MkvSupply describing the data of the message
     */
    MkvSupply getSupply();

    /**
     * Return the MkvMQSubscribe of the subscription associated with this 
     * event
     * 
     * @return Return the MkvMQSubscribe of the subscription associated with this 
     * event
     */
    MkvMQSubscribe getMessageQueueSubscribe();

    /**
     * Return the error if the subscribe is in error
     * 
     * @return Return the error if the subscribe is in error
     */
    String getError();
}
