package com.selvolix.mkv;

import com.selvolix.mkv.onbehalfof.OnBehalfOfRequester;

import java.util.Set;

/**
 * Reply callbacks keyed by the request id issued when the request was sent, plus clearRequests to
 * fail every request still pending.
 */
public interface OnBehalfOfEvents extends OnBehalfOfRequester {

    void onAuthenticationResult(int requestId, int pshNetResultCode, String customErrorMessage, String authenticationToken,
                                String overriddenUsername,
                                Set<String> groupList);

    void onTokenAuthenticationResult(int requestId, String username, String tokenAttributeMap, int pshNetResultCode,
                                     String customErrorMessage, String authenticationToken,
                                     Set<String> groupList);

    void onRegistrationResult(int requestId, int pshNetResultCode, String acquiredMainLicense);

    void onUnregistrationResult(int requestId, int pshNetResultCode, String lostMainLicense);

    void clearRequests();
}
