/*
 * When the executor rejects a task, removes every queued task, cancels each removed one that is a
 * cancellable MQ task, and resubmits the rejected task in their place.
 */
package com.selvolix.jmix.platform.publish.messagequeue.impl;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

class DrainingRejectionHandler implements RejectedExecutionHandler {

    @Override
    public void rejectedExecution(Runnable task, ThreadPoolExecutor executor) {

        // After shutdown the rejected task is dropped without notice.
        if (!executor.isShutdown()) {
            // Iterates over a copy so that removals do not disturb the loop; only tasks this call
            // actually removed are cancelled.
            Iterable<Runnable> queue = new ArrayList<Runnable>(executor.getQueue());
            
            for (Runnable toDrain: queue) {
                if (executor.remove(toDrain)) {
                    if (toDrain instanceof CancellableMQTask) {
                        ((CancellableMQTask) toDrain).cancel();
                    }
                }
            }
            executor.execute(task);
        }
    }
}
