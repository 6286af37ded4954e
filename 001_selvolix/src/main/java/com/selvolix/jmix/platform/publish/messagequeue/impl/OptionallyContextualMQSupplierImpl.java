/*
 * Adds unconditional puts to the call-id-gated supplier. These three writes skip the call-id check
 * and the instance lock, send the supply to the same queue with the record prefix on the key, and
 * log it the same way as the gated puts. The gated puts from the base class remain available, so a
 * caller with a call id can still have stale writes dropped.
 */
package com.selvolix.jmix.platform.publish.messagequeue.impl;

import com.selvolix.jmix.core.IJmixType;
import com.selvolix.jmix.logging.ILogger;
import com.selvolix.jmix.platform.publish.messagequeue.IOptionallyContextualMQSupplier;
import com.selvolix.jmix.platform.publish.messagequeue.log.IMQEventsLoggingStrategyFactory;
import com.selvolix.jmix.platform.publish.messagequeue.log.MQEventsLoggingStrategyFactory;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.enums.MkvMQAction;
import com.selvolix.mkv.exceptions.MkvException;

import java.util.concurrent.Executor;

class OptionallyContextualMQSupplierImpl extends BaseContextualMQSupplier
        implements IOptionallyContextualMQSupplier {

    private static final String loggerKey = "OptionallyContextualMQSupplier";

    
    public OptionallyContextualMQSupplierImpl(MkvMQCreator creator,
            String qName, IJmixType type, Executor exec, String recordPrefix, ILogger logger) {
        this(creator, qName, type, exec, recordPrefix, new MQEventsLoggingStrategyFactory.Builder().build(), logger);
    }

    public OptionallyContextualMQSupplierImpl(MkvMQCreator creator,
            String qName, IJmixType type, Executor exec, String recordPrefix,
            IMQEventsLoggingStrategyFactory mqEventsLoggingStrategyFactory, ILogger logger) {
        super(creator, qName, type, exec, recordPrefix, mqEventsLoggingStrategyFactory, loggerKey, logger);
    }

    @Override
    public final void put(MkvSupply snapshot) throws MkvException {
        // Not synchronized, so it can run while a gated put or a call-id change is in progress,
        // and the logged CallerId is whatever id is current at that moment.
        getMQ().put(snapshot);
        logPutEvent(snapshot, null, null);
    }

    @Override
    public final void put(MkvSupply snapshot, String key) throws MkvException {
        // The key gets the same prefix as in the gated puts; for example, prefix "P." and key "7"
        // give the record "P.7".
        getMQ().put(snapshot, getRecordPrefix() + key);
        logPutEvent(snapshot, key, null);
    }

    @Override
    public final void put(MkvSupply snapshot, String key, MkvMQAction action) throws MkvException {
        getMQ().put(snapshot, getRecordPrefix() + key, action);
        logPutEvent(snapshot, key, action);
    }
    
}
