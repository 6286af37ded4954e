package com.selvolix.mkv.onbehalfof.api;

import com.selvolix.mkv.enums.onbehalfof.MkvOnBehalfOfAuthenticationResult;

import java.util.Set;

/**
 * Token-authenticated session; unlike the password variant, its result callback also carries a
 * newToken value.
 */
public interface TokenAuthenticatedSession extends OnBehalfOfSession
{
    void onTokenAuthentication(
            final MkvOnBehalfOfAuthenticationResult result, 
            final String authenticationPermission, 
            final String authenticationMessage, 
            final String newToken, 
            final String data, 
            final Set<String> betaFunctions);
}
