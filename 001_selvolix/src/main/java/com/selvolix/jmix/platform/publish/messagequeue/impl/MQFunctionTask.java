package com.selvolix.jmix.platform.publish.messagequeue.impl;

import com.selvolix.jmix.platform.publish.messagequeue.IContextualMQSupplier;
import com.selvolix.jmix.platform.publish.messagequeue.IMQFunctionListener;

/**
 * Serves one request: the listener fills the queue through a decorator bound to the request's
 * call id. Skipped when cancelled or when a newer call has already taken over.
 */
final class MQFunctionTask<T extends IContextualMQSupplier> extends CancellableMQTask {

    private final IMQFunctionListener<T> listener;
    private final T supplier;
    private final MQRequest request;

    MQFunctionTask(IMQFunctionListener<T> listener, T supplier, MQRequest request) {
        this.listener = listener;
        this.supplier = supplier;
        this.request = request;
    }

    @Override
    public void run() {
        if (!isCancelled() && supplier.isValid(request.getId()))
            listener.onRequest(new ContextualMQDecorator(supplier, request.getId()), request.getRequest());
    }
}
