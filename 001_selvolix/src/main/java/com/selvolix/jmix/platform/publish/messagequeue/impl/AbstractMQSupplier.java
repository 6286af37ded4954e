/*
 * Holds the shared state of the queue suppliers. The queue is created on first demand by the
 * creator from qName and type. The logging strategy is built once, at construction. The executor
 * can be replaced at any time.
 */
package com.selvolix.jmix.platform.publish.messagequeue.impl;

import com.selvolix.jmix.core.IJmixType;
import com.selvolix.jmix.logging.ILogger;
import com.selvolix.jmix.platform.publish.messagequeue.log.IMQEventsLoggingStrategy;
import com.selvolix.jmix.platform.publish.messagequeue.log.IMQEventsLoggingStrategyFactory;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv_wrappers.IMkvMQ;

import java.util.concurrent.Executor;

/**
 * Holds the queue of a supplier, created on first use, with its executor and logging strategy.
 */
abstract class AbstractMQSupplier {

    private final MkvMQCreator creator;
    private final IJmixType type;
    private final String qName;
    private final IMQEventsLoggingStrategy loggingStrategy;
    /**
     * Volatile, so an executor set on one thread is seen by other threads that call getExecutor.
     */
    private volatile Executor executor;
    private IMkvMQ mq;

    AbstractMQSupplier(MkvMQCreator creator, IJmixType type, String qName,
            IMQEventsLoggingStrategyFactory mqEventsLoggingStrategyFactory,
            String loggerKey, ILogger logger) {
        this.creator = creator;
        this.type = type;
        this.qName = qName;
        // loggerKey and logger are used only here: they go to the strategy factory and are not
        // kept.
        this.loggingStrategy = mqEventsLoggingStrategyFactory.create(qName, loggerKey, logger);
    }

    /**
     * Synchronized, so concurrent first calls create the queue only once. If the creator throws,
     * mq stays null and the next call tries again.
     */
    final synchronized IMkvMQ getMQ() throws MkvException {
        if (mq == null)
            mq = creator.create(qName, type);
        return mq;
    }

    final void setExecutor(Executor executor) {
        this.executor = executor;
    }

    final Executor getExecutor() {
        return executor;
    }

    final IMQEventsLoggingStrategy getLoggingStrategy() {
        return loggingStrategy;
    }
}
