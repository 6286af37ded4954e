package com.selvolix.mkv.onbehalfof.api;

import com.selvolix.mkv.enums.onbehalfof.MkvOnBehalfOfAuthenticationResult;

import java.util.Set;

/**
 * Password-authenticated session; the result arrives through onPasswordAuthentication, together
 * with the group list.
 */
public interface PasswordAuthenticatedSession extends OnBehalfOfSession
{
    void onPasswordAuthentication(
            final MkvOnBehalfOfAuthenticationResult result, 
            final String customErrorMessage, 
            final String authenticationToken, 
            final String overriddenUsername, 
            final Set<String> groupList);
}
