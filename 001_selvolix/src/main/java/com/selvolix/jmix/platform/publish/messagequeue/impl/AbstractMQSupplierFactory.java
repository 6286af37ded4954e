package com.selvolix.jmix.platform.publish.messagequeue.impl;

import com.selvolix.jmix.core.IJmixType;
import com.selvolix.jmix.logging.ILogger;
import com.selvolix.jmix.platform.publish.IPublishableFunctionCallbackExecutor;
import com.selvolix.jmix.platform.publish.IPublishableFunctionRequest;
import com.selvolix.jmix.platform.publish.messagequeue.IContextualMQSupplier;
import com.selvolix.jmix.platform.publish.messagequeue.IMQTypeFactory;
import com.selvolix.jmix.platform.publish.messagequeue.log.IMQEventsLoggingStrategyFactory;
import com.selvolix.jmix.platform.util.JmixLogFactory;
import com.selvolix.mkv.messagequeue.MkvMQConf;
import com.selvolix.mkv_wrappers.IMkvMQManager;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the supplier factories: holds what suppliers are built from and the executor their
 * requests run on. Subclasses create, validate, dispatch and close.
 */
abstract class AbstractMQSupplierFactory {

    private final IMQTypeFactory typeFactory;
    private final TopicNameGenerator qNameGenerator;
    private final IMkvMQManager mqManager;
    private final ConcurrentHashMap<String, ? extends IContextualMQSupplier> cache;
    private final IMQEventsLoggingStrategyFactory loggingStrategyFactory;
    private final ILogger logger = new JmixLogFactory().createLogger();
    private volatile FunctionCallbackExecutor callbackExecutor;

    AbstractMQSupplierFactory(IMQTypeFactory typeFactory,
            TopicNameGenerator qNameGenerator, IMkvMQManager mqManager,
            FunctionCallbackExecutor callbackExecutor,
            ConcurrentHashMap<String, ? extends IContextualMQSupplier> cache,
            IMQEventsLoggingStrategyFactory loggingStrategyFactory) {
        this.typeFactory = typeFactory;
        this.qNameGenerator = qNameGenerator;
        this.mqManager = mqManager;
        this.callbackExecutor = callbackExecutor;
        this.cache = cache;
        this.loggingStrategyFactory = loggingStrategyFactory;
    }

    protected abstract IContextualMQSupplier newSupplier(MkvMQCreator creator,
            IJmixType type, String qName, String recordPrefix);

    protected abstract boolean validate(IPublishableFunctionRequest request);

    public abstract void setExecutor(IPublishableFunctionCallbackExecutor exec);

    abstract void dispatchRequest(IContextualMQSupplier supplier, MQRequest request);

    abstract void closeSupplier(IContextualMQSupplier supplier);

    /**
     * Gives the supplier of the queue named for the type, created on first use; its queue is
     * created on the first put, and the supplier is closed when the engine destroys the queues.
     */
    @SuppressWarnings("unchecked")
    public final IContextualMQSupplier getSupplier(IJmixType type, String recordPrefix, MkvMQConf conf) {
        return ((ConcurrentHashMap<String, IContextualMQSupplier>) cache).computeIfAbsent(qNameGenerator.resolve(type),
                qName -> newSupplier(new LoggingMQCreator(mqManager, conf, props -> closeSupplier(cache.remove(qName))),
                        type, qName, recordPrefix));
    }

    /**
     * Serves a function request on the supplier when the listener validates it: the call id
     * becomes the supplier's current one. Returns false for a refused request.
     */
    public final boolean request(IContextualMQSupplier supplier, int callId, IPublishableFunctionRequest request) {
        if (!validate(request))
            return false;
        dispatchRequest(supplier, new MQRequest(callId, request));
        return true;
    }

    final FunctionCallbackExecutor getCallbackExecutor() {
        return callbackExecutor;
    }

    final void setCallbackExecutor(FunctionCallbackExecutor callbackExecutor) {
        this.callbackExecutor = callbackExecutor;
    }

    final IMQEventsLoggingStrategyFactory getLoggingStrategyFactory() {
        return loggingStrategyFactory;
    }

    final ILogger getLogger() {
        return logger;
    }
}
