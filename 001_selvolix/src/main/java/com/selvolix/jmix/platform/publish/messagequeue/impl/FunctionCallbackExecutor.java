package com.selvolix.jmix.platform.publish.messagequeue.impl;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The executor requests run on. The default runs one task at a time and keeps only the newest
 * waiting one: DrainingRejectionHandler cancels the older tasks, whose call ids are stale anyway.
 */
final class FunctionCallbackExecutor {

    private final Executor executor;

    FunctionCallbackExecutor() {
        this(new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<Runnable>(1), new DrainingRejectionHandler()));
    }

    FunctionCallbackExecutor(Executor executor) {
        this.executor = executor;
    }

    Executor getExecutor() {
        return executor;
    }
}
