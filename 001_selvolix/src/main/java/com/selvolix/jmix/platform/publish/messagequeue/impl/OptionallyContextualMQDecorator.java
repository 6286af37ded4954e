/*
 * Adapts an optionally contextual supplier to the message-queue supplier interface, where a call
 * id may or may not be set. Until setCallId runs, the decorator holds the sentinel
 * Integer.MIN_VALUE, every put goes through the supplier's unconditional put, and isValid reports
 * true. Once an id is set, puts go through the id-checked put and can be rejected. Each message
 * method passes its queue action to putWithAction, and only putSnapshot looks at the outcome.
 */
package com.selvolix.jmix.platform.publish.messagequeue.impl;

import com.selvolix.jmix.platform.publish.ISupplyMessage;
import com.selvolix.jmix.platform.publish.messagequeue.IMessageQueueSupplier;
import com.selvolix.jmix.platform.publish.messagequeue.IOptionallyContextualMQSupplier;
import com.selvolix.mkv.enums.MkvMQAction;
import com.selvolix.mkv.exceptions.MkvException;

class OptionallyContextualMQDecorator extends AbstractMQDecorator implements
        IMessageQueueSupplier {

    private final IOptionallyContextualMQSupplier supplier;
    /**
     * Integer.MIN_VALUE marks that no call id is set, so that value cannot serve as a real id
     * here.
     */
    private int callId = Integer.MIN_VALUE;
    private MkvMQAction defaultAction = MkvMQAction.ADD;

    OptionallyContextualMQDecorator(final IOptionallyContextualMQSupplier supplier) {
        super(supplier);
        this.supplier = supplier;
    }

    // without a call id the message is put unconditionally
    private boolean putWithAction(ISupplyMessage supply, MkvMQAction action) throws MkvException{
        
        // Returns the supplier's verdict so that putSnapshot can stop once the id is stale.
        if (callId != Integer.MIN_VALUE) {
            return supplier.put(supply.getSupply(), supply.getMessageId(),action, callId);
        }
        
        supplier.put(supply.getSupply(), supply.getMessageId(), action);
        // An unconditional put always counts as accepted.
        return true;
    }

    @Override
    public OptionallyContextualMQDecorator putSnapshot(Iterable<ISupplyMessage> snapshot) throws MkvException {

        // After kill, the snapshot runs between batchStart and batchEnd. A stale call id cuts the
        // loop short, and batchEnd still runs then.
        kill();
        batchStart();
        for (ISupplyMessage supply : snapshot)
            if (!putWithAction(supply, MkvMQAction.ADD))
                break;
        batchEnd();

        return this;
    }
    
    /* (non-Javadoc)
     * @see com.selvolix.jmix.platform.publish.messagequeue.IMessageQueueSupplier#putMessage(com.selvolix.jmix.platform.publish.ISupplyMessage)
     */
    @Override
    @Deprecated
    public OptionallyContextualMQDecorator putMessage(ISupplyMessage supply)
            throws MkvException {
        putWithAction(supply, defaultAction);
        return this;
    }

    @Override

    public OptionallyContextualMQDecorator addMessage(ISupplyMessage supply)
            throws MkvException {
        putWithAction(supply, MkvMQAction.ADD);
        return this;
    }

    @Override
    public OptionallyContextualMQDecorator deleteMessage(ISupplyMessage supply)
            throws MkvException {
        putWithAction(supply, MkvMQAction.DELETE);
        return this;
    }

    @Override
    public OptionallyContextualMQDecorator updateMessage(ISupplyMessage supply)
            throws MkvException {
        putWithAction(supply, MkvMQAction.REWRITE);
        return this;
    }

    @Override
    public OptionallyContextualMQDecorator setCallId(int callId) {
        // Can be called again later; setting Integer.MIN_VALUE returns the decorator to
        // unconditional puts.
        this.callId  = callId;
        return this;
    }

    @Override
    public boolean isValid() {
        // With no call id, nothing can make this decorator stale.
        if (callId == Integer.MIN_VALUE)
            return true;
        return supplier.isValid(callId);
    }

    /* (non-Javadoc)
     * @see com.selvolix.jmix.platform.publish.messagequeue.IMessageQueueSupplier#setDefaultAction(com.selvolix.mkv.enums.MkvMQAction)
     */
    @Override
    @Deprecated
    public OptionallyContextualMQDecorator setDefaultAction(MkvMQAction defaultAction) {
        this.defaultAction = defaultAction;
        return this;
    }

    @Override
    public IMessageQueueSupplier putMessage(ISupplyMessage supply,
            MkvMQAction action) throws MkvException {
        
        putWithAction(supply, action);
        return this;
    }
}
