/*
 * Supplies the factory hooks for optionally contextual queue suppliers. newSupplier builds a
 * supplier on the callback executor's executor, and dispatchRequest routes a function request to
 * it. closeSupplier and validate forward to the function listener. Dispatching first stores the
 * request id as the supplier's current call id, so gated puts that carry an earlier id fail. It
 * then runs a task with the listener, supplier and request on the supplier's executor. The casts
 * in the hooks require each supplier passed in to be an OptionallyContextualMQSupplierImpl.
 */
package com.selvolix.jmix.platform.publish.messagequeue.impl;

import com.selvolix.jmix.core.IJmixType;
import com.selvolix.jmix.platform.publish.IPublishableFunctionCallbackExecutor;
import com.selvolix.jmix.platform.publish.IPublishableFunctionRequest;
import com.selvolix.jmix.platform.publish.messagequeue.IContextualMQSupplier;
import com.selvolix.jmix.platform.publish.messagequeue.IMQFunctionListener;
import com.selvolix.jmix.platform.publish.messagequeue.IMQTypeFactory;
import com.selvolix.jmix.platform.publish.messagequeue.IOptionallyContextualMQSupplier;
import com.selvolix.jmix.platform.publish.messagequeue.log.IMQEventsLoggingStrategyFactory;
import com.selvolix.mkv_wrappers.IMkvMQManager;

import java.util.concurrent.ConcurrentHashMap;

class OptionallyContextualMQFactory extends AbstractMQSupplierFactory {

    private final IMQFunctionListener<IOptionallyContextualMQSupplier> listener;
    
    OptionallyContextualMQFactory(
            IMQFunctionListener<IOptionallyContextualMQSupplier> listener,
            IMQTypeFactory typeFactory, IMkvMQManager mqManager,
            TopicNameGenerator qNameGenerator,
            ConcurrentHashMap<String, OptionallyContextualMQSupplierImpl> cache,
            IMQEventsLoggingStrategyFactory mqEventsLoggingStrategyFactory) {
        // Starts with a default FunctionCallbackExecutor; setExecutor replaces it with one that
        // wraps the given executor.
        super(typeFactory, qNameGenerator, mqManager, new FunctionCallbackExecutor(), cache, mqEventsLoggingStrategyFactory);
        this.listener = listener;
    }

    protected final OptionallyContextualMQSupplierImpl createSupplier(
            MkvMQCreator creator, IJmixType type, String qName,
            String recordPrefix) {

        // The supplier gets the factory's current executor, logging strategy factory and logger at
        // creation.
        return new OptionallyContextualMQSupplierImpl(creator, qName, type, getCallbackExecutor().getExecutor(), recordPrefix, getLoggingStrategyFactory(), getLogger());
    }

    protected final IMQFunctionListener<IOptionallyContextualMQSupplier> getListener() {
        return listener;
    }

    final void dispatch(OptionallyContextualMQSupplierImpl supplier, MQRequest event) {

        // The id is set before the task is queued, so by the time the listener runs the supplier
        // already accepts this request's id and rejects older ones.
        supplier.setCallId(event.getId());

        try {
            supplier.getExecutor().execute(
                    new MQFunctionTask<>(
                            getListener(), supplier, event));
        } catch (Throwable e){
            e.printStackTrace();
        }
    }

    void notifyClosed(OptionallyContextualMQSupplierImpl supplier) {
        getListener().mqClosed(supplier);
    }

    @Override
    protected boolean validate(IPublishableFunctionRequest event) { 

        // The listener alone decides whether a request is accepted.
        return getListener().onValidation(event);
    }

    @Override
    public void setExecutor(IPublishableFunctionCallbackExecutor exec) {
        setCallbackExecutor(new FunctionCallbackExecutor(exec));
    }

    @Override
    protected IContextualMQSupplier newSupplier(
            MkvMQCreator creator, IJmixType type, String qName,
            String recordPrefix) {
        return createSupplier(creator, type, qName, recordPrefix);
    }

    @Override
    void closeSupplier(IContextualMQSupplier supplier) {
        // A supplier of another class makes this cast throw ClassCastException.
        notifyClosed((OptionallyContextualMQSupplierImpl) supplier);
    }

    @Override
    void dispatchRequest(IContextualMQSupplier supplier,
            MQRequest event) {
        dispatch((OptionallyContextualMQSupplierImpl) supplier, event);
    }
    
    

}
