/*
 * A fixed setup of OptionallyContextualMQFactory. Queue names come from a TopicNameResolver over
 * source and currentName. Suppliers are cached by queue name in a new map. Puts are logged by the
 * default logging strategy.
 */
package com.selvolix.jmix.platform.publish.messagequeue.impl;

import com.selvolix.jmix.platform.publish.messagequeue.IMQFunctionListener;
import com.selvolix.jmix.platform.publish.messagequeue.IOptionallyContextualMQSupplier;
import com.selvolix.jmix.platform.publish.messagequeue.log.MQEventsLoggingStrategyFactory;
import com.selvolix.mkv_wrappers.IMkvMQManager;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Public entry to the contextual queue suppliers: queues are named "currentName.suffix.source."
 * and requests are served through the listener.
 */
public final class ContextualMQSupplierFactory extends OptionallyContextualMQFactory {

    /**
     * Each instance gets its own cache map, so two factories with the same names keep separate
     * suppliers.
     */
    public ContextualMQSupplierFactory(IMQFunctionListener<IOptionallyContextualMQSupplier> listener,
            IMkvMQManager mqManager, String source, String currentName) {
        super(listener, null, mqManager, new TopicNameResolver(source, currentName),
                new ConcurrentHashMap<String, OptionallyContextualMQSupplierImpl>(),
                new MQEventsLoggingStrategyFactory.Builder().build());
    }
}
