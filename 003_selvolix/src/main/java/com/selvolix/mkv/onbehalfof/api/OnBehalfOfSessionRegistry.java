/*
 * Looks up and removes sessions, registrations and unregistrations, each kind kept apart: fetched
 * by integer id, listed as arrays, and removed by object with a boolean result.
 */
package com.selvolix.mkv.onbehalfof.api;

public interface OnBehalfOfSessionRegistry
{
    boolean removeSession(OnBehalfOfSession session);

    boolean removeRegistration(OnBehalfOfRegistration registration);

    boolean removeUnregistration(OnBehalfOfUnregistration unregistration);

    OnBehalfOfSession getSession(int sessionId);

    OnBehalfOfRegistration getRegistration(int registrationId);

    OnBehalfOfUnregistration getUnregistration(int unregistrationId);

    OnBehalfOfSession[] getSessions();

    OnBehalfOfRegistration[] getRegistrations();

    OnBehalfOfUnregistration[] getUnregistrations();
}
