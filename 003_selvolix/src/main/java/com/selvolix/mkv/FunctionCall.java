/*
 * Represents one function call that is either waiting locally for a result (it has a listener) or
 * came from a remote caller (it has none). setResult and setError check their input and pass it to
 * sendResult. For a local call, sendResult removes the call from the timer manager and notifies
 * listeners. Otherwise it marks the call as processing, sends a response over the platform
 * connection named by the path's leaf, removes the call, and informs global listeners. When the
 * timer manager refuses to remove or mark the call, the response is rejected with "Operation not
 * permitted".
 */
package com.selvolix.mkv;

import com.selvolix.mkv.events.MkvFunctionCallEvent;
import com.selvolix.mkv.events.MkvFunctionCallListener;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvInvalidSupplyException;
import com.selvolix.mkv.helper.MkvSupplyUtils;
import com.selvolix.mkv.onbehalfof.MkvCallerInfoImpl;

import java.io.IOException;

final class FunctionCall implements MkvFunctionCallEvent
{
	
	MkvFunction              function;
	/**
	 * Never null; a missing remote is stored as "".
	 */
	String                   remote;
	String                   path;
	int                      callId;
	MkvSupply                args;
	final MkvCallerInfoImpl callerInfo;
	MkvFunctionCallListener  listener;
	final double             mutsTime;
	final int                timestamp;
	
	/**
	 * Set by the timer manager while a response is being sent to a remote caller, and cleared
	 * again if that response is rejected as an invalid supply.
	 */
	boolean                  processing;
	
	boolean hasListener()
	{
		return this.listener != null;
	}
	
	String getPath()
	{
		return this.path;
	}
	
	/**
	 * Returns the parent path, or "" if none.
	 */
	String getParentPath()
	{
		// For example, "a/b/c" gives "a/b", and a path with no slash gives "".
		int i;
		if (null != this.path && 0 <= (i = this.path.lastIndexOf('/'))) {
			return this.path.substring(0, i);
		}
		
		return "";
	}
	
	/**
	 * Returns the leaf component of the path
	 */
	String getLeafName()
	{
		// For example, "a/b/c" gives "c". A path with no slash is returned whole, and a null path
		// returns null.
		int i;
		if (null != this.path && 0 <= (i = this.path.lastIndexOf('/'))) {
			return this.path.substring(i + 1);
		}
		
		return this.path;
	}
	
	FunctionCall(MkvFunction function, String path, int fnId, String remote, MkvSupply args, MkvCallerInfoImpl info, MkvFunctionCallListener fl, int ts, double muts)
	{
		this.processing = false;
		
		this.function = function;
		this.remote = (null != remote ? remote : "");
		this.path = path;
		this.callId = fnId;
		this.args = args;
		this.callerInfo = info;
		this.listener = fl;
		this.timestamp = ts;
		this.mutsTime = muts;
	}
	
	public MkvFunction getFunction()
	{
		return this.function;
	}
	
	public int getId()
	{
		return this.callId;
	}
	
	public String getCaller()
	{
		// Returns the first path component, so "a/b/c" gives "a". Unlike the methods above, this
		// one calls the path directly and needs it to be non-null.
		int i = this.path.indexOf('/');
		if (i >= 0) {
			return this.path.substring(0, i);
		}
		return this.path;
	}
	
	public String getRemote()
	{
		return this.remote;
	}
	
	public MkvSupply getArgs()
	{
		return this.args;
	}
	
	public void setResult(MkvSupply result) throws MkvException
	{
		// A null result is reserved for the error path in sendResult.
		if (null == result) {
			throw new NullPointerException();
		}
		
		sendResult(result, (byte) 0, "");
	}
	
	public void setError(byte code, String error) throws MkvException
	{
		if (null == error) {
			throw new NullPointerException();
		}
		// sendResult treats code 0 as success, so an error must use a nonzero code.
		if (code == 0) {
			throw new MkvException("Invalid code: " + code);
		}
		
		sendResult(null, code, error);
	}
	
	private void sendResult(MkvSupply result, byte code, String error) throws MkvException
	{
		MkvFunction f = this.function;
		Mkv mkv = f.mkv;
		
		// Only the type at index 0 of the result is checked against the function's return type.
		if (result != null && !f.getRetType().isCompatible(result.getType(0))) {
			throw new MkvException("BadSupplyType");
		}
		
		if (!f.isValid()) {
			throw new MkvException("Operation not permitted");
		}
		
		if (this.hasListener()) {
			if (!mkv.getTimerManager().removeLocalCall(this)) {
				throw new MkvException("Operation not permitted");
			}
			
			try {
				this.notifyListeners(result, code, error, mkv);
				
			} catch (Throwable t) {
				// Exceptions thrown by listeners are logged at level 100 and swallowed, so the
				// caller returns normally.
				if (mkv.isLogEnabled(100)) {
					mkv.log.add(100, "PSH::ERROR Exception in user-defined listener", t);
				}
			}
		} else {
			if (!mkv.getTimerManager().setCallProcessing(this, true)) {
				throw new MkvException("Operation not permitted");
			}
			
			// The connection is named by the path's leaf; for example, path "x/y" uses connection
			// "y".
			String connection = this.getLeafName();
			PlatformConnection conn = mkv.getPlatform().f().a(connection);
			if (conn == null) {
				// The call is removed before throwing so that it is not left marked as processing.
				mkv.getTimerManager().removeLocalCall(this);
				throw new MkvException("Not longer connected to " + connection);
			}
			if (mkv.isLogEnabled(50)) {
				mkv.log.add(50, "PSH::Func      OUT [RES] --> " + conn.getRemoteComponent() + " fcID [-1] fcName [" + this.getFunction().getName() + "] fcOwner [" + this.getFunction().getOrig()
				+ "] fcSender [" + this.getPath() + "] fcSenderID [" + this.getId() + "] fcRes [" + (code == 0 ? MkvSupplyUtils.toString(result) : code + "," + error) + "]");
			}
			
			try {
				if (code != 0) {
					conn.sendResponse(this, code, error, null);
					mkv.getTimerManager().removeLocalCall(this);
					
					for (GlobalEventListener listner : mkv.getGlobalEventListners()) {
						listner.onError(this, conn.getRemoteComponent(), code, error);
					}
					
				} else {
					conn.sendResponse(this, (byte) 0, "", result);
					mkv.getTimerManager().removeLocalCall(this);
					
					for (GlobalEventListener listner : mkv.getGlobalEventListners()) {
						listner.onResult(this, conn.getRemoteComponent(), result);
					}
				}
				
			} catch (MkvInvalidSupplyException ise) {
				// Only processing is cleared, and the call stays registered, so another response
				// can be sent afterwards.
				mkv.getTimerManager().setCallProcessing(this, false);
				throw ise;
			} catch (IOException ioe) {
				// An I/O failure reports the broken connection and drops the call before throwing.
				conn.onConnectionBroken(ioe);
				mkv.getTimerManager().removeLocalCall(this);
				throw new MkvException("No longer connected to " + connection);
			}
		}
	}
	
	/**
	 * Global listeners run first. The finally block makes sure the call's own listener runs even
	 * if a global one throws, but that exception still propagates afterwards. Here the path
	 * identifies the other side, whereas the remote branch of sendResult uses
	 * conn.getRemoteComponent().
	 */
	void notifyListeners(MkvSupply result, byte code, String error, Mkv mkv)
	{
		if (code != 0) {
			try {
				for (GlobalEventListener g : mkv.getGlobalEventListners()) {
					g.onError(this, this.path, code, error);
				}
			} finally {
				this.listener.onError(this, code, error);
			}
			
		} else {
			try {
				for (GlobalEventListener g : mkv.getGlobalEventListners()) {
					g.onResult(this, this.path, result);
				}
			} finally {
				this.listener.onResult(this, result);
			}
		}
	}
	
	@Deprecated
	public int getTimestamp()
	{
		return this.timestamp;
	}
	
	public double getMutsTime()
	{
		return this.mutsTime;
	}
	
	public MkvCallerInfo getCallerInfo()
	{
		return this.callerInfo;
	}
	
}
