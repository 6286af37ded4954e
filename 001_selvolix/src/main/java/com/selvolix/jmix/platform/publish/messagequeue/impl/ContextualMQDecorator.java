/*
 * Adapts a contextual supplier to the message-queue supplier interface by binding one call id at
 * construction and passing it on every put. Each message method picks a queue action (ADD, DELETE,
 * REWRITE or one given by the caller) and forwards the message's supply, with its message id as
 * key. Only putSnapshot looks at the supplier's boolean result. Once the supplier's current call
 * id moves on, the supplier drops every put from this decorator, and isValid reports that.
 */
package com.selvolix.jmix.platform.publish.messagequeue.impl;

import com.selvolix.jmix.platform.publish.ISupplyMessage;
import com.selvolix.jmix.platform.publish.messagequeue.IContextualMQSupplier;
import com.selvolix.jmix.platform.publish.messagequeue.IMessageQueueSupplier;
import com.selvolix.mkv.enums.MkvMQAction;
import com.selvolix.mkv.exceptions.MkvException;

class ContextualMQDecorator extends AbstractMQDecorator implements IMessageQueueSupplier {

    private final IContextualMQSupplier supplier;
    /**
     * The constructor overwrites this value, and setCallId throws, so the id stays fixed for the
     * decorator's life.
     */
    private int callId = Integer.MIN_VALUE;
    private MkvMQAction defaultAction = MkvMQAction.ADD;
    
    ContextualMQDecorator(IContextualMQSupplier supplier, int callId) {
        super(supplier);
        this.callId = callId;
        this.supplier = supplier;
    }
    
    @Override
    public ContextualMQDecorator putSnapshot(Iterable<ISupplyMessage> snapshot) throws MkvException {
        // kill, batchStart and batchEnd come from the base decorator, and the snapshot puts run
        // between batchStart and batchEnd.
        kill();
        batchStart();
        // Stops at the first rejected put, that is, as soon as the call id is no longer current.
        // batchEnd still runs after such a stop, but it is skipped if a put throws.
        for (ISupplyMessage supply : snapshot)
            if (!supplier.put(supply.getSupply(), supply.getMessageId(),
                    MkvMQAction.ADD, callId))
                break;
        batchEnd();
        return this;
    }
    
    /* (non-Javadoc)
     * @see com.selvolix.jmix.platform.publish.messagequeue.IMessageQueueSupplier#putMessage(com.selvolix.jmix.platform.publish.ISupplyMessage)
     */
    @Override
    @Deprecated
    public ContextualMQDecorator putMessage(ISupplyMessage supply) throws MkvException {
        // Uses the action set by setDefaultAction, which is ADD until it is changed.
        supplier.put(supply.getSupply(), supply.getMessageId(), defaultAction, callId);
        return this;
    }

    @Override
    public ContextualMQDecorator addMessage(ISupplyMessage supply)
            throws MkvException {
        supplier.put(supply.getSupply(), supply.getMessageId(),
                MkvMQAction.ADD, callId);
        return this;
    }

    @Override
    public ContextualMQDecorator deleteMessage(ISupplyMessage supply)
            throws MkvException {
        supplier.put(supply.getSupply(), supply.getMessageId(), MkvMQAction.DELETE, callId);
        return this;
    }

    @Override
    public ContextualMQDecorator updateMessage(ISupplyMessage supply)
            throws MkvException {
        supplier.put(supply.getSupply(), supply.getMessageId(),
                MkvMQAction.REWRITE, callId);
        return this;
    }

    @Override
    public ContextualMQDecorator setCallId(int callId) {
        // The call id is bound at construction, so rebinding it is refused.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isValid() {
        return supplier.isValid(callId);
    }

    /* (non-Javadoc)
     * @see com.selvolix.jmix.platform.publish.messagequeue.IMessageQueueSupplier#setDefaultAction(com.selvolix.mkv.enums.MkvMQAction)
     */
    @Override
    @Deprecated
    public ContextualMQDecorator setDefaultAction(MkvMQAction defaultAction) {
        this.defaultAction = defaultAction;
        return this;
    }

    @Override
    public final IMessageQueueSupplier putMessage(ISupplyMessage supply,
            MkvMQAction action) throws MkvException {
       
        supplier.put(supply.getSupply(), supply.getMessageId(), action, callId);
        return this;
    }
}
