/*
 * Common base for the password and token authentication requests: it holds the fields both kinds
 * send to the daemon and the factory used to build a registration finalizer on success. Both kinds
 * draw their ids from one shared static generator, so two authentication requests get the same id
 * only after the counter wraps.
 */
package com.selvolix.mkv.onbehalfof.impl;

import com.selvolix.mkv.ConnectionManager;
import com.selvolix.mkv.onbehalfof.OnBehalfOfLogger;
import com.selvolix.mkv.onbehalfof.api.OnBehalfOfRegistrationFactory;

public abstract class AbstractAuthRequest extends AbstractRequest {

	private static final RequestIdGenerator	idGenerator			= new RequestIdGenerator();
	protected final String compType;
	protected final String host;
	protected final String hwInfo;
	protected final String otp;
	protected final OnBehalfOfRegistrationFactory finalizerFactory;
	
	protected AbstractAuthRequest(OnBehalfOfLogger logger, ConnectionManager connectionManager, OnBehalfOfRegistrationFactory finalizerFactory, String otp, String compType, String host, String hwInfo) {
		super(logger, connectionManager, idGenerator, "OnBehalfOfAuthenticationRequest");
		this.finalizerFactory = finalizerFactory;
		this.otp = otp;
		this.compType = compType;
		// A null or empty host becomes the literal "???", so the daemon always receives a
		// non-empty host.
		this.host = sanitizeHost(host);
		this.hwInfo = hwInfo;
	}

	private static String sanitizeHost(String host) {
		if (host == null || host.isEmpty()) {
			host = "???";
		}
		return host;
	}

}
