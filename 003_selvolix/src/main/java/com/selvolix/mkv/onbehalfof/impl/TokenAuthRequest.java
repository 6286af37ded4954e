/*
 * Token authentication request: writeTo sends the service id, token encoding and value, passcode
 * and client details under this request's id, and onTokenAuthentication turns the daemon's answer
 * into one call on the user's listener. On success it builds a registration finalizer for this id,
 * the returned authentication token and compType before notifying. release reports the service as
 * unavailable through the same path.
 */
package com.selvolix.mkv.onbehalfof.impl;

import com.selvolix.mkv.ConnectionManager;
import com.selvolix.mkv.MkvConnection;
import com.selvolix.mkv.enums.onbehalfof.MkvOnBehalfOfAuthenticationResult;
import com.selvolix.mkv.events.onbehalfof.MkvOnBehalfOfAuthenticationWithTokenResponseListener;
import com.selvolix.mkv.onbehalfof.OnBehalfOfLogger;
import com.selvolix.mkv.onbehalfof.api.MkvOnBehalfOfRegistrationFinalizer;
import com.selvolix.mkv.onbehalfof.api.OnBehalfOfRegistrationFactory;
import com.selvolix.mkv.onbehalfof.api.TokenAuthenticatedSession;

import java.io.IOException;
import java.util.Set;

public class TokenAuthRequest extends AbstractAuthRequest implements TokenAuthenticatedSession {

	private final String serviceId;
	private final String tokenEncoding;
	private final String tokenValue;
	private final MkvOnBehalfOfAuthenticationWithTokenResponseListener listener;

	TokenAuthRequest(OnBehalfOfLogger logger, ConnectionManager connectionManager,
			OnBehalfOfRegistrationFactory finalizerFactory,
			String serviceId, String tokenEncoding, String tokenValue,
			String otp, String compType, String host, String hwInfo,
			MkvOnBehalfOfAuthenticationWithTokenResponseListener authenticationListener) {
		super(logger, connectionManager, finalizerFactory, otp, compType, host, hwInfo);
		this.serviceId = serviceId;
		this.tokenEncoding = tokenEncoding;
		this.tokenValue = tokenValue;
		this.listener = authenticationListener;
	}

	@Override
	protected void writeTo(MkvConnection csConn) throws IOException {
		csConn.sendTokenAuthentication(getSessionId(), serviceId, tokenEncoding, tokenValue, otp, compType, host, hwInfo);
	}

	@Override
	public void release() {
		// All other values are null, so the listener receives onAuthenticationFailure with a null
		// message.
		onTokenAuthentication(MkvOnBehalfOfAuthenticationResult.AUTHENTICATION_SERVICE_NOT_AVAILABLE, null, null, null, null, null);
	}

	@Override
	public void onTokenAuthentication(MkvOnBehalfOfAuthenticationResult result, String username, String tokenAttributeMap,
			String customErrorMessage, String authenticationToken, Set<String> groupList) {
        try {
			if (MkvOnBehalfOfAuthenticationResult.AUTHENTICATION_SUCCESSFUL == result) {
				final MkvOnBehalfOfRegistrationFinalizer registrationFinalizer = finalizerFactory.createRegistration(getSessionId(), authenticationToken, compType);
				// Unlike the password request, the username comes only from the daemon's reply,
				// with no fallback to a requested name.
				listener.onAuthenticationSuccess(new TokenAuthEvent(username, groupList, tokenAttributeMap), registrationFinalizer);
			}else{
				listener.onAuthenticationFailure(result, customErrorMessage);
			}
		} catch (Throwable e1) {
			// Throwable is caught so an error from the finalizer factory or listener is logged at
			// level 100 rather than escaping to the caller delivering the result.
			getLogger().logException(100, "PSH::ERROR OnAuthenticationResult requestId {" + getSessionId() + "} Exception in user-defined listener", e1);
		}

	}	
}
