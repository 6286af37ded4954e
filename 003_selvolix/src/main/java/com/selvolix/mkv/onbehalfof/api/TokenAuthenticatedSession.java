package com.selvolix.mkv.onbehalfof.api;

import com.selvolix.mkv.enums.onbehalfof.MkvOnBehalfOfAuthenticationResult;

import java.util.Set;

/**
 * Token-authenticated session; unlike the password variant, its result callback also carries a
 * token attribute map.
 */
public interface TokenAuthenticatedSession extends OnBehalfOfSession
{
    void onTokenAuthentication(
            final MkvOnBehalfOfAuthenticationResult result, 
            final String username, 
            final String tokenAttributeMap, 
            final String customErrorMessage, 
            final String authenticationToken, 
            final Set<String> groupList);
}
