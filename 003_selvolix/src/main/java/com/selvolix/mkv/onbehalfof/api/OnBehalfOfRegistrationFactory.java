package com.selvolix.mkv.onbehalfof.api;

/**
 * Passed to both authentication requests of OnBehalfOfService so a finalizer can be created for a
 * given session id.
 */
public interface OnBehalfOfRegistrationFactory
{
    /**
     * Create a registration finalizer for the given session.
     *
     * @param sessionId id of the session
     * @param authenticationToken the token from the authentication reply
     * @param compType the component type of the authentication request
     */
    MkvOnBehalfOfRegistrationFinalizer createRegistration(
            int sessionId, 
            String authenticationToken, 
            String compType
    );
}
