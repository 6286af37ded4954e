package com.selvolix.jmix.platform.publish.messagequeue;

import com.selvolix.jmix.platform.publish.IPublishableFunctionRequest;

/**
 * Serves the function calls that fill a queue: validates each request, fills the queue for an
 * accepted one and learns when a queue is closed.
 */
public interface IMQFunctionListener<T> {

    boolean onValidation(IPublishableFunctionRequest request);

    /**
     * Runs on the supplier's executor; the queue drops the puts once a newer call takes over.
     */
    void onRequest(IMessageQueueSupplier queue, IPublishableFunctionRequest request);

    void mqClosed(T supplier);
}
