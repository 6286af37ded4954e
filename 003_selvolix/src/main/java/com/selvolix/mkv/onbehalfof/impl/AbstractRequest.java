/*
 * Base for the daemon requests: each instance takes an id at construction, and isActive performs
 * the actual send by calling the subclass's writeTo on the current connection and reporting
 * whether it went out. Failures are logged at level 100, tagged with the request type and id, and
 * are not thrown to the caller.
 */
package com.selvolix.mkv.onbehalfof.impl;

import com.selvolix.mkv.ConnectionManager;
import com.selvolix.mkv.MkvConnection;
import com.selvolix.mkv.onbehalfof.OnBehalfOfLogger;
import com.selvolix.mkv.onbehalfof.api.OnBehalfOfSessionBase;

import java.io.IOException;

public abstract class AbstractRequest implements OnBehalfOfSessionBase {

	private final int	requestId;
	private final String requestType;
	private final OnBehalfOfLogger logger;
	private final ConnectionManager connectionManager;
	
	protected AbstractRequest(OnBehalfOfLogger logger, ConnectionManager connectionManager, RequestIdGenerator idGen, String requestType) {
		this.logger = logger;
		this.connectionManager = connectionManager;
		this.requestType = requestType;
		// The id is fixed once per instance; it is what getSessionId returns and what the registry
		// keys the pending request by.
		requestId = idGen.next();
	}
	
	@Override
	public final boolean isActive() {
		boolean res = false;
        MkvConnection csConn = connectionManager.getCsConnection();
		if (csConn != null) {
			try {
				writeTo(csConn);
				res = true;
			} catch (Exception e) {
				res = false;
				logger.logException(100, "PSH::ERROR "
						+requestType+" - Error during sending {requestId "
						+ requestId + "}", e);
			}
		} else {
			// A missing connection is treated like a failed send, so the caller stores nothing and
			// can fail the request at once.
			res = false;
			logger.log(100, "PSH::ERROR "
						+requestType+" - Daemon connection not available {requestId "
						+ requestId + "}");
		}

		return res;
	}
	protected abstract void writeTo(MkvConnection csConn) throws IOException;

	@Override
	public final int getSessionId() {
		return requestId;
	}

	protected final OnBehalfOfLogger getLogger() {
		return logger;
	}

}
