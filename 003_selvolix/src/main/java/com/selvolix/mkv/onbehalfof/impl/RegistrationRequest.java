/*
 * Registration request sent after a successful authentication: it carries the authentication
 * token, component, versions and hardware description. It has its own static id generator,
 * separate from the authentication requests, so its ids may coincide with theirs.
 * onRegistrationResult relays the daemon's answer to the user's listener, handing back the token
 * on success.
 */
package com.selvolix.mkv.onbehalfof.impl;

import com.selvolix.mkv.ConnectionManager;
import com.selvolix.mkv.MkvConnection;
import com.selvolix.mkv.enums.onbehalfof.MkvOnBehalfOfRegistrationResult;
import com.selvolix.mkv.events.onbehalfof.MkvOnBehalfOfRegistrationListener;
import com.selvolix.mkv.onbehalfof.OnBehalfOfLogger;
import com.selvolix.mkv.onbehalfof.api.OnBehalfOfRegistration;
import com.selvolix.utils.stats.SystemInfo;

import java.io.IOException;

public class RegistrationRequest extends AbstractRequest implements OnBehalfOfRegistration {

	private static final RequestIdGenerator	idGenerator			= new RequestIdGenerator();
	private final String					authenticationToken;
	private final String					component;
	private final String					apiVersion;
	private final String		appVersion;
	private final String		hwInfo;
	private final String compType;
	private final MkvOnBehalfOfRegistrationListener	userListener;

	RegistrationRequest(OnBehalfOfLogger logger, ConnectionManager connectionManager, String authenticationToken, String component, String apiVersion, String appVersion, String hwInfo, String compType, MkvOnBehalfOfRegistrationListener userListener) {
		super(logger, connectionManager, idGenerator, "OnBehalfOfRegistrationRequest");
		this.authenticationToken = authenticationToken;
		this.component = component;
		this.apiVersion = apiVersion;
		this.appVersion = appVersion;
		this.hwInfo = resolveHwInfo(hwInfo);
		this.userListener = userListener;
		this.compType = compType;
	}

	private String resolveHwInfo(String hwInfo) {
		// Only null triggers the default; an empty string is sent as is. The default joins the
		// system description with the JVM version and VM name.
		if (hwInfo == null) {
			hwInfo = SystemInfo.getInfo() + " JVMVersion {" + System.getProperty("java.version") + "," + System.getProperty("java.vm.name") + "}";
		}
		return hwInfo;
	}
	
	@Override
	protected void writeTo(MkvConnection csConnection) throws IOException {        
		csConnection.sendRegistrationRequest(getSessionId(), authenticationToken, component, appVersion, apiVersion, hwInfo);
	}
	
	@Override
	public void onRegistrationResult(MkvOnBehalfOfRegistrationResult result) {
        try {
			if (MkvOnBehalfOfRegistrationResult.REGISTRATION_SUCCESSFUL == result) {
				userListener.onRegistrationSuccess(authenticationToken);
			}else{
				userListener.onRegistrationFailure(result);
			}
		} catch (Throwable e) {
			getLogger().logException(100, "PSH::ERROR OnBehalfOfRegistrationResult requestId {" + getSessionId() + "} Exception in user-defined listener", e);
		}		
	}
	/**
	 * These three accessors return, in order, the authentication token, compType and component
	 * given at construction.
	 */
	@Override
	public String getRegisteredUser() {
		return authenticationToken;
	}
	@Override
	public String getRegisteredHost() {
		return compType;
	}
	@Override
	public String getRegisteredDomain() {
		return component;
	}


}
