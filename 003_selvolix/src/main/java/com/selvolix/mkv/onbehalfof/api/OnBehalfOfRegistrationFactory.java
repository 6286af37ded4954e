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
     * @param user the user to register
     * @param domain the domain to register
     */
    MkvOnBehalfOfRegistrationFinalizer createRegistration(
            int sessionId, 
            String user, 
            String domain
    );
}
