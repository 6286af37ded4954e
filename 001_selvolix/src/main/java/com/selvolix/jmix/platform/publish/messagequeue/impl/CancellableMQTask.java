package com.selvolix.jmix.platform.publish.messagequeue.impl;

/**
 * Queue task that does nothing once cancelled before it runs.
 */
abstract class CancellableMQTask implements Runnable {

    private volatile boolean cancelled;

    final void cancel() {
        cancelled = true;
    }

    final boolean isCancelled() {
        return cancelled;
    }
}
