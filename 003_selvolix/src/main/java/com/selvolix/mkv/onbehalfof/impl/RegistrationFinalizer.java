package com.selvolix.mkv.onbehalfof.impl;

import com.selvolix.mkv.enums.onbehalfof.MkvOnBehalfOfRegistrationResult;
import com.selvolix.mkv.events.onbehalfof.MkvOnBehalfOfRegistrationListener;
import com.selvolix.mkv.onbehalfof.OnBehalfOfLogger;
import com.selvolix.mkv.onbehalfof.api.MkvOnBehalfOfRegistrationFinalizer;
import com.selvolix.mkv.onbehalfof.api.OnBehalfOfRegistration;
import com.selvolix.mkv.onbehalfof.api.OnBehalfOfService;
import com.selvolix.mkv.onbehalfof.api.OnBehalfOfSessionRegistry;
import com.selvolix.utils.MkvConstants;

/**
 * Turns one successful authentication into a registration. It can be completed or cancelled by the
 * user listener.
 */
public class RegistrationFinalizer implements MkvOnBehalfOfRegistrationFinalizer {

    private final OnBehalfOfLogger logger;

    private final OnBehalfOfSessionRegistry requestTracker;
    private final OnBehalfOfService requestsFactory;
    /**
     * Used only to tag the cancellation log line.
     */
    private final int requestId;
    private final String authenticationToken;
    private final String compType;

    /**
     * Creates a new instance of {@link RegistrationFinalizer} storing the references
     * needed to turn a successful authentication request into a registration request.
     *
     * @param logger The logger to log errors to.
     * @param requestTracker What tracks the requests that have been sent.
     * @param requestsFactory What creates all the registration requests.
     * @param requestId The id of the request from which this finalizer has been generated.
     * @param authenticationToken The token authorizing the registration generated
     * by the authentication request from which this finalizer has been generated.
     * @param compType The component type.
     */
    public RegistrationFinalizer(OnBehalfOfLogger logger,
                                 OnBehalfOfSessionRegistry requestTracker,
                                 OnBehalfOfService requestsFactory,
                                 int requestId,
                                 String authenticationToken,
                                 String compType) {
        this.logger = logger;
        this.requestTracker = requestTracker;
        this.requestsFactory = requestsFactory;
        this.requestId = requestId;
        this.authenticationToken = authenticationToken;
        this.compType = compType;
    }

    /**
     * Completes the registration by sending a registration request.
     *
     * @param component the component that should be registered.
     * @param apiVersion the api version.
     * @param appVersion the application version.
     * @param hwInfo an additional description of this software.
     * @param userListener a callback that will get invoked on registration result; must not be null.
     */
    @Override
    public void completeRegistration(String component, String apiVersion, String appVersion, String hwInfo, MkvOnBehalfOfRegistrationListener userListener) {
        // The checks run in this order, so when several arguments are null only the first one is
        // reported.
        if (component == null) {
            throw new NullPointerException("PSH::ERROR OnBehalfOfRegistrationFinalizer Component cannot be null");
        }
        if (apiVersion == null) {
            throw new NullPointerException("PSH::ERROR OnBehalfOfRegistrationFinalizer APIVersion cannot be null");
        }
        if (appVersion == null) {
            throw new NullPointerException("PSH::ERROR OnBehalfOfRegistrationFinalizer AppVersion cannot be null");
        }
        if (hwInfo == null) {
            throw new NullPointerException("PSH::ERROR OnBehalfOfRegistrationFinalizer HwInfo cannot be null");
        }
        if (userListener == null) {
            throw new NullPointerException("PSH::ERROR OnBehalfOfRegistrationFinalizer RegistrationListener cannot be null");
        }
        
        // check that apiVersion and appVersion are valid.
        if (! MkvConstants.isValidVersion(apiVersion)) {
            throw new IllegalArgumentException("PSH::ERROR OnBehalfOfRegistrationFinalizer apiVersion {" + apiVersion + "} not valid");
        }
         if (! MkvConstants.isValidVersion(appVersion)) {
             throw new IllegalArgumentException("PSH::ERROR OnBehalfOfRegistrationFinalizer appVersion {" + appVersion + "} not valid");
        }
        
        // wash versions.
        String apiVersionWashed = MkvConstants.washVersion(apiVersion);
        // Both washed values are what actually goes into the registration request.
        String appVersionWashed = MkvConstants.washVersion(appVersion);
        
        // create and send the registration request.
        final OnBehalfOfRegistration request = requestsFactory.requestRegistration(authenticationToken, component, apiVersionWashed, appVersionWashed, hwInfo, compType, userListener);
        // This call sends the request and keeps it for reply matching only when sending worked.
        // Otherwise the listener is told REGISTRATION_SERVICE_NOT_AVAILABLE at once, on the
        // caller's thread.
        if (!requestTracker.removeRegistration(request)) {
            request.onRegistrationResult(MkvOnBehalfOfRegistrationResult.REGISTRATION_SERVICE_NOT_AVAILABLE);
        }
    }

    /**
     * Cancels the registration; only logs the cancellation.
     */
    @Override
    public void cancel() {
        // Nothing is sent to the daemon; the token is simply not used.
        logger.log(100, "PSH::OnBehalfOfRegistrationFinalizer requestId {" + requestId + "} Operation cancelled by user listener");
    }
}
