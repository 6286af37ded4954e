package com.selvolix.mkv.onbehalfof.api;

import com.selvolix.mkv.events.onbehalfof.MkvOnBehalfOfAuthenticationWithPasswordResponseListener;
import com.selvolix.mkv.events.onbehalfof.MkvOnBehalfOfAuthenticationWithTokenResponseListener;
import com.selvolix.mkv.events.onbehalfof.MkvOnBehalfOfRegistrationListener;
import com.selvolix.mkv.events.onbehalfof.MkvOnBehalfOfUnregistrationListener;

/**
 * Each request returns a handle with an int id and an active flag, defined by
 * OnBehalfOfSessionBase.
 */
public interface OnBehalfOfService
{
    /**
     * All identity parameters are Strings in two triples, user/requestedHost/domain then
     * requestedUser/host/userDomain, so the compiler cannot catch a swapped argument.
     */
    PasswordAuthenticatedSession requestPasswordAuthentication(
            String user, 
            String requestedHost, 
            String domain, 
            String requestedUser, 
            String host, 
            String userDomain, 
            String password, 
            MkvOnBehalfOfAuthenticationWithPasswordResponseListener authenticationListener, 
            OnBehalfOfRegistrationFactory registrationFactory
    );

    /**
     * Same argument order as the password request, with token in place of password.
     */
    TokenAuthenticatedSession requestTokenAuthentication(
            String user, 
            String requestedHost, 
            String domain, 
            String requestedUser, 
            String host, 
            String userDomain, 
            String token, 
            MkvOnBehalfOfAuthenticationWithTokenResponseListener authenticationListener,
            OnBehalfOfRegistrationFactory registrationFactory
    );

    /**
     * Unlike the authentication requests, this takes no credential and no registration factory.
     */
    OnBehalfOfRegistration requestRegistration(
            String user, 
            String requestedHost, 
            String domain, 
            String requestedUser, 
            String host, 
            String userDomain, 
            MkvOnBehalfOfRegistrationListener registrationListener
    );

    /**
     * Only the requested user and host are needed, matching the getters of
     * OnBehalfOfUnregistration.
     */
    OnBehalfOfUnregistration requestUnregistration(
            String requestedUser, 
            String host, 
            MkvOnBehalfOfUnregistrationListener unregistrationListener
    );
}
