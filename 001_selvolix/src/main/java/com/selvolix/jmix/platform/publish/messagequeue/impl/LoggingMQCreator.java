/*
 * Creates message queues through the manager with one configuration and listener held for all
 * creations, and logs each creation first. The INFO record carries the queue name, the type name,
 * a description of the configuration and a description of the type's fields, each built as nested
 * braces. Because logging comes before the manager call, a creation that then fails still leaves
 * its record, while a failure in logging stops the creation.
 */
package com.selvolix.jmix.platform.publish.messagequeue.impl;

import com.selvolix.jmix.core.IJmixType;
import com.selvolix.jmix.logging.ILogger;
import com.selvolix.jmix.logging.TracePriority;
import com.selvolix.jmix.platform.util.JmixLogFactory;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.events.MkvMQListener;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.messagequeue.MkvMQConf;
import com.selvolix.mkv_wrappers.IMkvMQ;
import com.selvolix.mkv_wrappers.IMkvMQManager;

class LoggingMQCreator implements MkvMQCreator {

    private final IMkvMQManager mqManager;
    private final MkvMQListener listener;
    private final MkvMQConf conf;
    
    private final ILogger logger;
    private static final String logKey = "MQCreator";
    
    public LoggingMQCreator(IMkvMQManager mqManager, MkvMQConf conf, MkvMQListener listener) {
        // Takes its logger from a new log factory.
        this(mqManager, conf, listener, new JmixLogFactory().createLogger());
    }
    
    LoggingMQCreator(IMkvMQManager mqManager, MkvMQConf conf, MkvMQListener listener, ILogger logger) {
        this.mqManager = mqManager;
        this.conf = conf;
        this.listener = listener;
        this.logger = logger;
    }
    
    @Override
    public IMkvMQ create(String name, IJmixType type) throws MkvException {
        
        logCreation(name, type);
        return mqManager.create(name, type, conf, listener);
    }

    private void logCreation(String name, IJmixType type) throws MkvException {
        
        // The logger is used as a builder: priority, key, action and tokens are set in turn, and
        // end closes the record.
        logger.low(TracePriority.INFO);
        logger.key(logKey);
        logger.action("Creating");
        logger.token("Name", name);
        logger.token("Type", type.getName());
        logger.token("Config", describeConfig());
        logger.token("Fields", describeFields(type));
        logger.end();
    }

    private String describeConfig() {
        
        StringBuilder buffer = new StringBuilder();
        // Example: with a flow size of 10 the string begins "{FlowSize {10}}{MaxSize {", and the
        // other settings follow in the same form.
        buffer.append("{")
            .append("FlowSize {")
            .append(conf.getFlowSize())
            .append("}}");
        
        buffer.append("{")
            .append("MaxSize {")
            .append(conf.getMaxSize())
            .append("}}");
        
        buffer.append("{")
            .append("Timeout {")
            .append(conf.getTimeout())
            .append("}}");
        
        buffer.append("{")
            .append("DisableTimeoutOnSubscribe {")
            .append(conf.getDisableTimeoutOnSubscribe())
            .append("}}");
        
        buffer.append("{")
            .append("ExpireOnUnsubscribe {")
            .append(conf.isExpireOnUnsubscribe())
            .append("}}");
        
        return buffer.toString();
    }

    private String describeFields(IJmixType type) {
        
        StringBuilder buffer = new StringBuilder();
        // Writes one {name {fieldType}} group per field in index order; a type with no fields
        // gives an empty string.
        for (int i = 0; i < type.size(); i++) {
            String fieldName = type.getFieldName(i);
            MkvFieldType fieldType = type.getFieldType(i);
            buffer.append("{")
                .append(fieldName)
                .append(" {")
                .append(fieldType)
                .append("}}");
        }
        
        return buffer.toString();
    }
}
