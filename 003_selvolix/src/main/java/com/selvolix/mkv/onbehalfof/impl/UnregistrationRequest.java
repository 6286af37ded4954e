/*
 * Builds one unregistration request and carries it from sending to the user's callback. The base
 * class draws its id at construction and calls writeTo when isActive is invoked, sending the id,
 * token and component over the daemon connection. When the reply arrives, onUnregistrationResult
 * turns the result into a success or failure callback on the listener given at construction.
 */
package com.selvolix.mkv.onbehalfof.impl;

import com.selvolix.mkv.ConnectionManager;
import com.selvolix.mkv.MkvConnection;
import com.selvolix.mkv.enums.onbehalfof.MkvOnBehalfOfUnregistrationResult;
import com.selvolix.mkv.events.onbehalfof.MkvOnBehalfOfUnregistrationListener;
import com.selvolix.mkv.onbehalfof.OnBehalfOfLogger;
import com.selvolix.mkv.onbehalfof.api.OnBehalfOfUnregistration;

import java.io.IOException;

/**
 * One unregistration attempt, with its own id sequence separate from the other request kinds.
 */
public class UnregistrationRequest extends AbstractRequest implements OnBehalfOfUnregistration{

	/**
	 * Shared by every instance; each constructor call takes the next id, so no two unregistrations
	 * share an id until the sequence wraps.
	 */
	private final static RequestIdGenerator	idGenerator			= new RequestIdGenerator();
	private final String 					component;
	private final String 					authenticationToken;
	private final MkvOnBehalfOfUnregistrationListener userListener;

	UnregistrationRequest(OnBehalfOfLogger logger, ConnectionManager connectionManager, String component, String authenticationToken, MkvOnBehalfOfUnregistrationListener userListener) {
		super(logger, connectionManager, idGenerator, "OnBehalfOfUnregistrationRequest");
		this.component = component;
		this.authenticationToken = authenticationToken;
		this.userListener = userListener;
	}
	@Override
	protected void writeTo(MkvConnection csConnection) throws IOException {
		// The token is passed before the component, the reverse of the constructor's order.
		csConnection.sendUnregistrationRequest(getSessionId(), authenticationToken, component);
	}
	
	@Override
	public void onUnregistrationResult(MkvOnBehalfOfUnregistrationResult result) {
        // Exceptions from the user listener are logged with this request's id and not passed on.
        try {
			// Any other result, null included, goes to the failure callback.
			if (MkvOnBehalfOfUnregistrationResult.UNREGISTRATION_SUCCESSFUL == result) {
				userListener.onUnregistrationSuccess();
			}else{
				userListener.onUnregistrationFailure(result);
			}
		} catch (Throwable e) {
			getLogger().logException(100, "PSH::ERROR OnBehalfOfUnregistrationResult requestId {" + getSessionId() + "} Exception in user-defined listener", e);
		}
	}
	@Override
	public String getRequestedUser() {
		return component;
	}
	@Override
	public String getRequestedHost() {
		return authenticationToken;
	}


}
