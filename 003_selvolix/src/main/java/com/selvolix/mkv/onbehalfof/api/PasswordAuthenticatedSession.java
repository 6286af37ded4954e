package com.selvolix.mkv.onbehalfof.api;

import com.selvolix.mkv.enums.onbehalfof.MkvOnBehalfOfAuthenticationResult;

import java.util.Set;

/**
 * Password-authenticated session; the result arrives through onPasswordAuthentication, together
 * with a set of beta function names.
 */
public interface PasswordAuthenticatedSession extends OnBehalfOfSession
{
    void onPasswordAuthentication(
            final MkvOnBehalfOfAuthenticationResult result, 
            final String authorizationPermission, 
            final String authorizationMessage, 
            final String data, 
            final Set<String> betaFunctions);
}
