/*
 * Gates writes to a message queue on a call id. Each put first checks that the id it is given
 * equals the id last stored by setCallId, and only then forwards the supply to the queue from
 * getMQ and logs it with the stored id as a CallerId token. Keys get the record prefix before they
 * reach the queue. The put, isValid and call-id accessor methods all synchronize on the instance,
 * so a gated put and a call-id change cannot interleave. Once setCallId stores a new id, gated
 * puts that carry an older id return false and write nothing.
 */
package com.selvolix.jmix.platform.publish.messagequeue.impl;

import com.google.common.collect.ImmutableList;
import com.selvolix.jmix.core.IJmixType;
import com.selvolix.jmix.logging.ILogger;
import com.selvolix.jmix.platform.publish.messagequeue.IContextualMQSupplier;
import com.selvolix.jmix.platform.publish.messagequeue.log.IMQEventsLoggingStrategy;
import com.selvolix.jmix.platform.publish.messagequeue.log.IMQEventsLoggingStrategyFactory;
import com.selvolix.jmix.platform.publish.messagequeue.log.MQEventsLoggingStrategyFactory;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.enums.MkvMQAction;
import com.selvolix.mkv.exceptions.MkvException;

import java.util.concurrent.Executor;

class BaseContextualMQSupplier extends AbstractMQSupplier implements
        IContextualMQSupplier {

    
    
    private final IJmixType type;
    private final ILogger logger;
    
    /**
     * Has no initializer, so it holds 0 until setCallId runs, and a put with id 0 passes until
     * then.
     */
    private volatile int callId;
    
    private final String recordPrefix;

    private static final String defaultLoggerKey = "ContextualMQSupplier";

    
    BaseContextualMQSupplier(MkvMQCreator creator, String qName,
            IJmixType type, Executor exec, String recordPrefix, ILogger logger) {
        
        // Uses a logging strategy factory from a default builder and the shared logger key.
        this(creator, qName, type, exec, recordPrefix, new MQEventsLoggingStrategyFactory.Builder().build(), defaultLoggerKey, logger);
    }

    BaseContextualMQSupplier(MkvMQCreator creator, String qName,
            IJmixType type, Executor exec, String recordPrefix,
            IMQEventsLoggingStrategyFactory mqEventsLoggingStrategyFactory, ILogger logger) {
        this(creator, qName, type, exec, recordPrefix, mqEventsLoggingStrategyFactory, defaultLoggerKey, logger);
    }

    protected BaseContextualMQSupplier(MkvMQCreator creator, String qName,
            IJmixType type, Executor exec, String recordPrefix,
            IMQEventsLoggingStrategyFactory mqEventsLoggingStrategyFactory,
            String loggerKey, ILogger logger) {
        super(creator, type, qName, mqEventsLoggingStrategyFactory, loggerKey, logger);
        this.logger = logger;
        this.type = type;
        this.recordPrefix = recordPrefix;
        // The executor is stored through the base class and is what submit later runs tasks on.
        setExecutor(exec);
    }

    @Override
    public final synchronized boolean isValid(int callId) {
        // Only exact equality with the stored id passes, so any other id, older or newer, is
        // rejected.
        if (this.callId == callId)
            return true;
        return false;
    }

    /**
     * Tags the record with the id stored at call time; in the gated puts this equals the caller's
     * id, because the check and the log run under the same lock.
     */
    protected final void logPutEvent(MkvSupply supply, String record, MkvMQAction action) throws MkvException{
        getLoggingStrategy().logPut(
                supply, record, action, 
                ImmutableList.of(
                        IMQEventsLoggingStrategy.LogToken.of("CallerId", callId)
                ));   
    }
    
    @Override
    public final synchronized boolean put(MkvSupply snapshot, int callId) throws MkvException {
        
        // The queue write comes before logging, so if the queue put throws, nothing is logged and
        // the exception reaches the caller.
        if (isValid(callId)) {
            getMQ().put(snapshot);
            logPutEvent(snapshot, null, null);
            return true;
        } else
            return false;
    }

    @Override
    public final synchronized boolean put(MkvSupply snapshot, String key, int callId) throws MkvException {
        
        if (isValid(callId)) {
            // Example: with record prefix "P." and key "42" the queue record is "P.42".
            getMQ().put(snapshot, getRecordPrefix() + key);
            logPutEvent(snapshot, key, null);
            return true;
        } else
            return false;
    }

    @Override
    public final synchronized boolean put(MkvSupply snapshot, String key, MkvMQAction action, int callId)
            throws MkvException {
        
        if (isValid(callId)) {
            getMQ().put(snapshot, getRecordPrefix() + key, action);
            logPutEvent(snapshot, key, action);
            return true;
        } else
            return false;
    }

    final synchronized int getCallId() {
        return callId;
    }
    final synchronized void setCallId(int callId) {
        this.callId = callId;
    }
    /**
     * Hands the task straight to the stored executor, with no call-id check.
     */
    final void submit(CancellableMQTask task) {
        getExecutor().execute(task);
    }

    protected final String getRecordPrefix() {
        return recordPrefix;
    }
}
