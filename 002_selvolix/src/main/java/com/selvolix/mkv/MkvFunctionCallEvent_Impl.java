/*
 * Represents one function call, either made locally with a listener or received from a remote
 * component, and carries it to its result or error. setResult and setError both funnel into
 * setResult_int, which checks the return type and the function's validity. A local call is then
 * removed from the manager's incoming set and dispatched to the global listeners and its own
 * listener. A remote call is instead marked as processing, written to the connection named by the
 * last path segment, and removed from the manager. A call can be answered only while
 * MkvFunctionCallManager still holds it in its incoming set.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.events.MkvFunctionCallEvent;
import com.selvolix.mkv.events.MkvFunctionCallListener;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvInvalidSupplyException;
import com.selvolix.mkv.helper.MkvSupplyUtils;

import java.io.IOException;

final class MkvFunctionCallEvent_Impl implements MkvFunctionCallEvent {

	/**
	 * Creation timestamp: outgoing calls take it from mkv.supplyTimeStamp in the manager, while
	 * incoming calls get 0.
	 */
	final int ts;
	
	MkvFunction function;
	String remote;
	String path;
	int id;
	MkvSupply args;
	//
	// if lner == null then remote else local
	//
	MkvFunctionCallListener lner;
	/**
	 * Switched to true by the manager while a remote result is being written, so a second answer
	 * to the same call fails the switch and throws; it is switched back to false if the supply is
	 * rejected.
	 */
	boolean processing = false;

	boolean isLocal() {
		return lner != null;
	}

	/**
	 * Function complete path including client owner
	 * 
	 * @return the path of this call
	 */
	String getPath() {
		return path;
	}

	/**
	 * @return the part of the path before the last '/', or an empty string
	 */
	String getResPath() {
		int i;
		// Example: path "a/b/c" gives "a/b"; a path without '/' or a null path gives "".
		if (path != null && (i = path.lastIndexOf('/')) >= 0) {
			return path.substring(0, i);
		}
		return "";
	}

	/**
	 * @return the component where results have to be delivered.
	 */
	String getResComp() {
		int i;
		// Example: path "a/b/c" gives "c"; without '/' the whole path is returned, including null.
		if (path != null && (i = path.lastIndexOf('/')) >= 0) {
			return path.substring(i + 1);
		}
		return path;
	}

	/**
	 * Used for both local and remote calls.
	 */
	MkvFunctionCallEvent_Impl(MkvFunction f, String path, int fnId,
	        String remote, MkvSupply args, MkvFunctionCallListener listener, int ts) {
		function = f;
		// A null remote is normalized to "" so getRemote does not return null.
		this.remote = remote != null ? remote : "";
		this.path = path;
		this.id = fnId;
		this.args = args;
		this.lner = listener;
		this.ts = ts;
	}
	
	public MkvFunction getFunction() {
		return function;
	}

	public int getId() {
		return id;
	}

	public String getCaller() {
		// Returns the first path segment, e.g. "a/b/c" gives "a".
		int i = path.indexOf('/');
		if (i >= 0)
			return path.substring(0, i);
		return path;
	}

	public String getRemote() {
		return remote;
	}

	public MkvSupply getArgs() {
		return args;
	}

	// user call
	public void setResult(MkvSupply result) throws MkvException {
		if (result == null)
			throw new NullPointerException();
		// Code 0 with an empty error string signals success; setError rejects code 0, so the two
		// paths never overlap.
		setResult_int(result, (byte) 0, "");
	}

	// user call
	public void setError(byte code, String error) throws MkvException {
		if (error == null)
			throw new NullPointerException();
		if (code == 0)
			throw new MkvException("Invalid code: " + ((int) code));

		setResult_int(null, code, error);
	}

	private void setResult_int(final MkvSupply result, final byte code,
	        final String error) throws MkvException {

		final MkvFunction f = function;
		final Mkv mkv = f.mkv;
		// Only the first element's type of the supply is checked against the function's declared
		// return type.
		if (result != null && !f.getRetType().isCompatible(result.getType(0)))
			throw new MkvException("BadSupplyType");

		// check if function is valid
		if (!f.isValid())
			throw new MkvException("Operation not permitted");

		if (isLocal()) {
			// remove from the manager list
			if (!mkv.getFunctionCallManager().removeIn(this)) {
				throw new MkvException("Operation not permitted");
			}
			// Listener exceptions are logged at level 100 and not rethrown, because the call is
			// already removed from the manager.
			try {
				this.dispatchResult(result, code, error, mkv);
			} catch (Throwable t) {
				if (mkv.checkLog(100))
					mkv.log.add(100,
					        "PSH::ERROR Exception in user-defined listener", t);
			}
		} else {
			// otherwise returns results to the remote caller

			// changes the state of the request mark as processing by the engine

			if (!mkv.getFunctionCallManager()
			        .findAndSwitchProcessingAttribute(this, true)) {
				throw new MkvException("Operation not permitted");
			}
			// Remote results go back to the connection whose name is the last path segment.
			String connection = getResComp();
			MkvConnection conn = mkv.getPlatform()
			        .getConnectionManager().find(connection);

			if (conn == null) {
				// The caller's connection is gone, so the call is dropped before throwing.
				mkv.getFunctionCallManager().removeIn(this);
				throw new MkvException("Not longer connected to " + connection);
			}

			// log request

			if (mkv.log != null)
				mkv.log.add(
				        50,
				        "PSH::Func      OUT [RES] --> "
				                + conn.getRemoteComponent()
				                + " fcID [-1] fcName ["
				                + getFunction().getName() + "] fcOwner ["
				                + getFunction().getOrig() + "] fcSender ["
				                + getPath() + "] fcSenderID [" + getId()
				                + "] fcRes ["
				                + ((code == 0) ? 
				                		MkvSupplyUtils.toString(result) 		: (code + "," + error)) + "]");

			// write request

			try {
				// The call is removed only after a successful write; global listeners then receive
				// the remote component name as the target.
				if (code != 0) {
					conn.writeFunCallRes(this, code, error, null);
					mkv.getFunctionCallManager().removeIn(this);
					for (GlobalEventListener listner : mkv.getGlobalEventListners())
					    listner.onError(this, conn.getRemoteComponent(), code, error);
				} else {
					conn.writeFunCallRes(this, (byte) 0, "",
						        result);
					mkv.getFunctionCallManager().removeIn(this);
					for (GlobalEventListener listner : mkv.getGlobalEventListners())
					    listner.onResult(this, conn.getRemoteComponent(), result);
				}
			} catch (MkvInvalidSupplyException ise) {
				// The processing flag is reset so the call stays pending and can be answered again
				// with a different supply.
				mkv.getFunctionCallManager().findAndSwitchProcessingAttribute(
				        this, false);
				throw ise;
			} catch (IOException ioe) {
				// A write failure tears down the connection and drops the call.
				conn.removeConnection(ioe);
				mkv.getFunctionCallManager().removeIn(this);
				throw new MkvException("No longer connected to " + connection);
			}
		}
	}

	/**
	 * Global listeners run first, and the call's own listener runs in a finally block, so it is
	 * reached even if a global listener throws. The manager also uses this path with code -1 on
	 * unpublish.
	 */
	void dispatchResult(MkvSupply result, byte code, String error, Mkv mkv) {
		if (code != 0) {
			try {
				for (GlobalEventListener g : mkv.getGlobalEventListners()) {
					g.onError(this, path, code, error);
				}
			} finally {
				lner.onError(this, code, error);
			}
		} else {
			try {
				for (GlobalEventListener g : mkv.getGlobalEventListners()) {
					g.onResult(this, path, result);
				}
			} finally {
				lner.onResult(this, result);
			}
			
		}
	}
	
	@Override
	public int getTS() {
		return ts;
	}
}
