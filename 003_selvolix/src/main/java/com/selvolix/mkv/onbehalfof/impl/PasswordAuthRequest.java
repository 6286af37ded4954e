/*
 * Password authentication request: writeTo sends the credentials, passcode and client details to
 * the daemon under this request's id, and onPasswordAuthentication turns the daemon's answer into
 * one call on the user's listener. On success it first builds a registration finalizer bound to
 * this id, the returned authentication token and compType, so the listener can go on to register.
 * release reports the service as unavailable through that same path.
 */
package com.selvolix.mkv.onbehalfof.impl;

import com.selvolix.mkv.ConnectionManager;
import com.selvolix.mkv.MkvConnection;
import com.selvolix.mkv.enums.onbehalfof.MkvOnBehalfOfAuthenticationResult;
import com.selvolix.mkv.events.onbehalfof.MkvOnBehalfOfAuthenticationWithPasswordResponseListener;
import com.selvolix.mkv.onbehalfof.OnBehalfOfLogger;
import com.selvolix.mkv.onbehalfof.api.MkvOnBehalfOfRegistrationFinalizer;
import com.selvolix.mkv.onbehalfof.api.OnBehalfOfRegistrationFactory;
import com.selvolix.mkv.onbehalfof.api.PasswordAuthenticatedSession;

import java.io.IOException;
import java.util.Set;

public class PasswordAuthRequest extends AbstractAuthRequest implements PasswordAuthenticatedSession {

	private final String username;
	private final String password;
	private final String newPassword;
	private final MkvOnBehalfOfAuthenticationWithPasswordResponseListener listener;

	PasswordAuthRequest(OnBehalfOfLogger logger, ConnectionManager connectionManager,
			OnBehalfOfRegistrationFactory finalizerFactory,
			String username, String password, String newPassword,
			String otp, String compType, String host, String hwInfo, 
			MkvOnBehalfOfAuthenticationWithPasswordResponseListener authenticationListener) {
		super(logger, connectionManager, finalizerFactory, otp, compType, host, hwInfo);
		this.username = username;
		this.password = password;
		this.newPassword = newPassword;
		this.listener = authenticationListener;
	}

	@Override
	protected void writeTo(MkvConnection csConn) throws IOException {
		csConn.sendPasswordAuthentication(getSessionId(), username, password, newPassword, otp, compType, host, hwInfo);
	}

	@Override
	public void release() {
		// With the other values null, this takes the failure branch, so the listener sees a single
		// onAuthenticationFailure call with a null message.
		onPasswordAuthentication(MkvOnBehalfOfAuthenticationResult.AUTHENTICATION_SERVICE_NOT_AVAILABLE, null, null, null, null);
	}

	@Override
	public void onPasswordAuthentication(MkvOnBehalfOfAuthenticationResult result, String customErrorMessage, String authenticationToken,
			String overriddenUsername, Set<String> groupList) {
		try {
			if (MkvOnBehalfOfAuthenticationResult.AUTHENTICATION_SUCCESSFUL == result) {
				final MkvOnBehalfOfRegistrationFinalizer registrationFinalizer = finalizerFactory.createRegistration(getSessionId(), authenticationToken, compType);
                // use the overridden username, if present.
                final String actualUsername;
                // Example: a request for "alice" answered with null or "" reports "alice";
                // answered with "bob" it reports "bob".
                if (overriddenUsername != null && !overriddenUsername.isEmpty()) {
                    actualUsername = overriddenUsername;
                }else{
                    actualUsername = username;
                }
				listener.onAuthenticationSuccess(new PasswordAuthEvent(actualUsername, groupList), registrationFinalizer);
			}else{
				listener.onAuthenticationFailure(result, customErrorMessage);
			}
		} catch (Throwable e1) {
			// Throwable is caught here so an error from the finalizer factory or the user listener
			// is logged instead of escaping into whatever thread delivered the result.
			getLogger().logException(100, "PSH::ERROR OnAuthenticationResult requestId {" + getSessionId() + "} Exception in user-defined listener", e1);
		}
	}
}
