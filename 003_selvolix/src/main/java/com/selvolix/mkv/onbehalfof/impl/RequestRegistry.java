/*
 * Tracks requests that were sent and await a daemon reply, in three maps keyed by request id, one
 * per kind, since authentication and registration ids come from separate counters and can repeat
 * across kinds. The remove methods send a request through isActive and store it only if the send
 * succeeded; the get methods take a single request out by id, and the plural getters drain a whole
 * map. Every public method synchronizes on the registry.
 */
package com.selvolix.mkv.onbehalfof.impl;

import com.selvolix.mkv.onbehalfof.api.OnBehalfOfRegistration;
import com.selvolix.mkv.onbehalfof.api.OnBehalfOfSession;
import com.selvolix.mkv.onbehalfof.api.OnBehalfOfSessionRegistry;
import com.selvolix.mkv.onbehalfof.api.OnBehalfOfUnregistration;

import java.util.HashMap;
import java.util.Map;

public class RequestRegistry implements OnBehalfOfSessionRegistry {

	private final Map<Integer, OnBehalfOfSession> authRequests;
	private final Map<Integer, OnBehalfOfRegistration> registrationRequests;
	private final Map<Integer, OnBehalfOfUnregistration> unregistrationRequests;

	public RequestRegistry() {
		authRequests = new HashMap<Integer, OnBehalfOfSession>();
		registrationRequests = new HashMap<Integer, OnBehalfOfRegistration>();
		unregistrationRequests = new HashMap<Integer, OnBehalfOfUnregistration>();
	}
	
	@Override
	public synchronized boolean removeSession(OnBehalfOfSession req) {
		// Sending inside the lock means a reply handled on another thread cannot look the id up
		// before it is stored; on a failed send nothing is kept and the caller gets false.
		boolean res = req.isActive();
		if (res) {
			authRequests.put(req.getSessionId(), req);
		}
		return res;
	}
	
	@Override
	public synchronized boolean removeRegistration(OnBehalfOfRegistration req) {
		boolean res = req.isActive();
		if (res) {
			registrationRequests.put(req.getSessionId(), req);
		}
		return res;
	}

	@Override
	public synchronized boolean removeUnregistration(OnBehalfOfUnregistration req) {
		boolean res = req.isActive();
		if (res) {
			unregistrationRequests.put(req.getSessionId(), req);
		}
		return res;
	}

	@Override
	public synchronized OnBehalfOfSession getSession(int reqId) {
		// Removing on lookup means each reply finds its request once; an unknown or already-served
		// id yields null.
		return authRequests.remove(reqId);
	}
	
	@Override
	public synchronized OnBehalfOfRegistration getRegistration(int reqId) {
		return registrationRequests.remove(reqId);
	}

	@Override
	public synchronized OnBehalfOfUnregistration getUnregistration(int reqId) {
		return unregistrationRequests.remove(reqId);
	}
	
	@Override
	public synchronized OnBehalfOfSession[] getSessions() {
		// The array is sized to the map, so toArray fills and returns it; an empty map gives a
		// zero-length array.
		OnBehalfOfSession[] requests = new OnBehalfOfSession[authRequests.size()];
		requests = authRequests.values().toArray(requests);
		// Clearing after the copy hands each drained request to the caller exactly once; a later
		// reply for it then finds nothing.
		authRequests.clear();
		return requests;
	}
	
	@Override
	public synchronized OnBehalfOfRegistration[] getRegistrations() {
		OnBehalfOfRegistration[] requests = new OnBehalfOfRegistration[registrationRequests.size()];
		requests = registrationRequests.values().toArray(requests);
		registrationRequests.clear();
		return requests;
	}
	
	@Override
	public synchronized OnBehalfOfUnregistration[] getUnregistrations() {
		OnBehalfOfUnregistration[] requests = new OnBehalfOfUnregistration[unregistrationRequests.size()];
		requests = unregistrationRequests.values().toArray(requests);
		unregistrationRequests.clear();
		return requests;
	}

	/**
	 * These return the live maps, not copies, and do not take the registry's lock.
	 */
	final Map<Integer, OnBehalfOfSession> getAuthRequests() {
		return authRequests;
	}

	final Map<Integer, OnBehalfOfRegistration> getRegistrationRequests() {
		return registrationRequests;
	}

	final Map<Integer, OnBehalfOfUnregistration> getUnregistrationRequests() {
		return unregistrationRequests;
	}
}
