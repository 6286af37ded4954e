/*
 * Every method except isValid returns the supplier, so puts can be chained. setCallId sets the
 * call id that the supplier's puts belong to.
 */
package com.selvolix.jmix.platform.publish.messagequeue;

import com.selvolix.jmix.platform.publish.ISupplyMessage;
import com.selvolix.mkv.enums.MkvMQAction;
import com.selvolix.mkv.exceptions.MkvException;

/**
 * Writes messages to a queue, within the function call it belongs to.
 */
public interface IMessageQueueSupplier {

    IMessageQueueSupplier putSnapshot(Iterable<ISupplyMessage> snapshot) throws MkvException;

    @Deprecated
    IMessageQueueSupplier putMessage(ISupplyMessage supply) throws MkvException;

    /**
     * This overload takes the action for each message, beside the deprecated one-argument form.
     */
    IMessageQueueSupplier putMessage(ISupplyMessage supply, MkvMQAction action) throws MkvException;

    IMessageQueueSupplier addMessage(ISupplyMessage supply) throws MkvException;

    IMessageQueueSupplier deleteMessage(ISupplyMessage supply) throws MkvException;

    IMessageQueueSupplier updateMessage(ISupplyMessage supply) throws MkvException;

    IMessageQueueSupplier setCallId(int callId);

    boolean isValid();

    @Deprecated
    IMessageQueueSupplier setDefaultAction(MkvMQAction defaultAction);
}
