package com.selvolix.mkv.onbehalfof.impl;

import com.selvolix.mkv.onbehalfof.OnBehalfOfLogger;
import com.selvolix.mkv.onbehalfof.api.MkvOnBehalfOfRegistrationFinalizer;
import com.selvolix.mkv.onbehalfof.api.OnBehalfOfRegistrationFactory;
import com.selvolix.mkv.onbehalfof.api.OnBehalfOfService;
import com.selvolix.mkv.onbehalfof.api.OnBehalfOfSessionRegistry;

/**
 * A RegistrationFinalizerFactory creates new registration finalizers.
 */
public class RegistrationFinalizerFactory implements OnBehalfOfRegistrationFactory {

    /**
     * All of these are kept as references and handed unchanged to every finalizer this factory
     * creates.
     */
    private final OnBehalfOfLogger logger;

    private final OnBehalfOfSessionRegistry requestTracker;
    private final OnBehalfOfService requestsFactory;

    /** 
     * Creates a new instance of {@link RegistrationFinalizerFactory} storing the references
     * needed to turn successful authentication requests into registration requests.
     * 
     * @param logger The logger to log errors to.
     * @param requestTracker What tracks the requests that have been sent.
     * @param requestsFactory What creates all the registration requests.
     */
    public RegistrationFinalizerFactory(OnBehalfOfLogger logger,
            OnBehalfOfSessionRegistry requestTracker,
            OnBehalfOfService requestsFactory) {
        this.logger = logger;
        this.requestTracker = requestTracker;
        this.requestsFactory = requestsFactory;
    }

    /**
     * Each call builds a new finalizer bound to one authentication's id, token and compType.
     * Nothing is sent at this point.
     */
    @Override
    public MkvOnBehalfOfRegistrationFinalizer createRegistration(int requestId, String authenticationToken, String compType) {
        return new RegistrationFinalizer(logger, requestTracker, requestsFactory, requestId, authenticationToken, compType);
    }
}
