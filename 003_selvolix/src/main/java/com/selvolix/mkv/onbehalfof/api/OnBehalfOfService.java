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
     * All parameters before the listener are Strings, so the compiler cannot catch a swapped
     * argument.
     */
    PasswordAuthenticatedSession requestPasswordAuthentication(
            String username, 
            String password, 
            String newPassword, 
            String otp, 
            String compType, 
            String host, 
            String hwInfo, 
            MkvOnBehalfOfAuthenticationWithPasswordResponseListener authenticationListener, 
            OnBehalfOfRegistrationFactory finalizerFactory
    );

    /**
     * Same argument order as the password request, with service id, token encoding and token
     * value in place of username, password and new password.
     */
    TokenAuthenticatedSession requestTokenAuthentication(
            String serviceId, 
            String tokenEncoding, 
            String tokenValue, 
            String otp, 
            String compType, 
            String host, 
            String hwInfo, 
            MkvOnBehalfOfAuthenticationWithTokenResponseListener authenticationListener,
            OnBehalfOfRegistrationFactory finalizerFactory
    );

    /**
     * Unlike the authentication requests, this takes no registration factory.
     */
    OnBehalfOfRegistration requestRegistration(
            String authenticationToken, 
            String component, 
            String apiVersion, 
            String appVersion, 
            String hwInfo, 
            String compType, 
            MkvOnBehalfOfRegistrationListener userListener
    );

    /**
     * Only the component and the authentication token are needed; the getters of
     * OnBehalfOfUnregistration return them.
     */
    OnBehalfOfUnregistration requestUnregistration(
            String component, 
            String authenticationToken, 
            MkvOnBehalfOfUnregistrationListener userListener
    );
}
