/*
 * Builds the four kinds of daemon request, each sharing the logger and connection manager given at
 * construction. Creating a request sends nothing: the caller must then pass it to the session
 * registry, whose methods call isActive to write it and keep it for the reply, as
 * RegistrationFinalizer does with the result of requestRegistration. The registration finalizer
 * factory is supplied per authentication call rather than held here.
 */
package com.selvolix.mkv.onbehalfof.impl;

import com.selvolix.mkv.ConnectionManager;
import com.selvolix.mkv.events.onbehalfof.MkvOnBehalfOfAuthenticationWithPasswordResponseListener;
import com.selvolix.mkv.events.onbehalfof.MkvOnBehalfOfAuthenticationWithTokenResponseListener;
import com.selvolix.mkv.events.onbehalfof.MkvOnBehalfOfRegistrationListener;
import com.selvolix.mkv.events.onbehalfof.MkvOnBehalfOfUnregistrationListener;
import com.selvolix.mkv.onbehalfof.OnBehalfOfLogger;
import com.selvolix.mkv.onbehalfof.api.OnBehalfOfRegistration;
import com.selvolix.mkv.onbehalfof.api.OnBehalfOfRegistrationFactory;
import com.selvolix.mkv.onbehalfof.api.OnBehalfOfService;
import com.selvolix.mkv.onbehalfof.api.OnBehalfOfUnregistration;
import com.selvolix.mkv.onbehalfof.api.PasswordAuthenticatedSession;
import com.selvolix.mkv.onbehalfof.api.TokenAuthenticatedSession;

public class RequestFactory implements OnBehalfOfService {

	private final OnBehalfOfLogger logger; 
	private final ConnectionManager connectionManager;
	
	public RequestFactory(OnBehalfOfLogger logger, ConnectionManager connectionManager) {
		this.logger = logger;
		this.connectionManager = connectionManager;
	}
		
	/**
	 * The returned session keeps the finalizer factory it is given and uses it only when the
	 * daemon reports a successful authentication.
	 */
	@Override	
	public PasswordAuthenticatedSession requestPasswordAuthentication(
			String username, String password, String newPassword, String otp, String compType, String host,
			String hwInfo, MkvOnBehalfOfAuthenticationWithPasswordResponseListener authenticationListener,
            OnBehalfOfRegistrationFactory finalizerFactory) {
		return new PasswordAuthRequest(logger, connectionManager, finalizerFactory, username, password,
				newPassword, otp, compType, host, hwInfo, authenticationListener);
	}
	
	@Override
	public TokenAuthenticatedSession requestTokenAuthentication(String serviceId, String tokenEncoding,
			String tokenValue, String otp, String compType, String host, String hwInfo,
			MkvOnBehalfOfAuthenticationWithTokenResponseListener authenticationListener,
            OnBehalfOfRegistrationFactory finalizerFactory) {
		// Same flow as the password variant; the token request takes its id from the same shared
		// authentication counter.
		return new TokenAuthRequest(logger, connectionManager, finalizerFactory, serviceId, tokenEncoding,
				tokenValue, otp, compType, host, hwInfo, authenticationListener);
	}
	
	/**
	 * hwInfo may be null here; RegistrationRequest then fills in a description of the local system
	 * and JVM.
	 */
	@Override
	public OnBehalfOfRegistration requestRegistration(String authenticationToken, String component, String apiVersion, String appVersion, String hwInfo, String compType, MkvOnBehalfOfRegistrationListener userListener) {
		return new RegistrationRequest(logger, connectionManager, authenticationToken, component, 
				apiVersion, appVersion, hwInfo, compType, userListener);
	}
	
	@Override
	public OnBehalfOfUnregistration requestUnregistration(String component, String authenticationToken, MkvOnBehalfOfUnregistrationListener userListener){
		return new UnregistrationRequest(logger, connectionManager, component, authenticationToken, userListener);
	}


}
