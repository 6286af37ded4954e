package com.selvolix.jmix.platform.publish.messagequeue.impl;

import com.selvolix.jmix.platform.publish.messagequeue.IContextualMQSupplier;
import com.selvolix.mkv.enums.MkvMQAction;
import com.selvolix.mkv.exceptions.MkvException;

/**
 * Base of the decorators: queue-wide actions on the supplier's queue, skipped like the puts once
 * the decorator is no longer valid.
 */
abstract class AbstractMQDecorator {

    private final IContextualMQSupplier supplier;

    AbstractMQDecorator(IContextualMQSupplier supplier) {
        this.supplier = supplier;
    }

    public abstract boolean isValid();

    final void kill() throws MkvException {
        put(MkvMQAction.KILL);
    }

    final void batchStart() throws MkvException {
        put(MkvMQAction.BATCHSTART);
    }

    final void batchEnd() throws MkvException {
        put(MkvMQAction.BATCHEND);
    }

    private void put(MkvMQAction action) throws MkvException {
        // The suppliers of this package all extend AbstractMQSupplier, which holds the queue.
        if (isValid())
            ((AbstractMQSupplier) supplier).getMQ().put(action);
    }
}
