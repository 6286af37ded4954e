/*
 * Represents one function call and delivers its result or error to whoever made it. setResult and
 * setError check their input and pass it to setResult_int, which checks the return type and that
 * the function is still valid, then takes one of two paths. A local call (one with a listener) is
 * removed from the call manager and reported to the global listeners and then to its own listener.
 * A remote call is first marked as processing, then written back over the connection named by the
 * last segment of its path, then removed and reported to the global listeners. The call manager's
 * incoming set decides whether a result can still be delivered.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.events.MkvFunctionCallEvent;
import com.selvolix.mkv.events.MkvFunctionCallListener;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvInvalidSupplyException;
import com.selvolix.mkv.helper.MkvSupplyUtils;

import java.io.IOException;

/**
 * 
 * Internal implementation of a function call event.
 *
 */
final class MkvFunctionCallEvent_Impl implements MkvFunctionCallEvent
{	
	/**
	 * Function that the event is calling.
	 */
	MkvFunction function;
	/**
	 * Requesting component.
	 */
	String remote;
	/**
	 * The sender of the event.
	 */
	String path;
	
	/**
	 * The identifier used by the sender to distinguish this event from others.
	 */
	int id;
	/**
	 * The arguments used to perform the call.
	 */
	MkvSupply args;
	
	/**
	 * When not null, the call is local and this listener receives the outcome directly.
	 */
	MkvFunctionCallListener lner;
	
	final int ts;
	
	/**
	 * Changed only through the call manager's findAndSwitchProcessingAttribute, under its lock.
	 */
	boolean processing = false;
	
	private boolean isLocal() { return lner != null; }
	
	String getPath (){
		return path;
	}
	/**
	 * Returns the text before the last '/', for example "a/b/c" gives "a/b"; a null path or one
	 * with no '/' gives "".
	 */
	String getResPath () {
		int i;
		if (path != null && (i = path.lastIndexOf('/')) >= 0)
			return path.substring(0,i);
		return "";
	}
	/**
	 * Returns the last segment, for example "a/b/c" gives "c"; with no '/' the whole path is
	 * returned.
	 */
	String getResComp () {
		int i;
		if (path != null && (i = path.lastIndexOf('/')) >= 0)
			return path.substring(i+1);
		return path;
	}
	
	MkvFunctionCallEvent_Impl(MkvFunction f, String path, int fnId, String remote, MkvSupply args, MkvFunctionCallListener fl, int ts ){
		function = f;
		this.remote = remote != null ? remote : "";
		this.path = path;
		id = fnId;
		this.args = args;
		lner = fl;
		this.ts = ts;
	}
	
    public MkvFunction getFunction(){
		return function;
	}

    public int getId(){
		return id;
	}

    public String getCaller(){
		// Returns the first segment, for example "a/b/c" gives "a".
		int i = path.indexOf('/');
		if (i >= 0) return path.substring(0,i);
		return path;
	}
	
    public String getRemote(){
		return remote;
	}
	
    public MkvSupply getArgs(){
		return args;
	}
	
    public void setResult( MkvSupply result ) throws MkvException {
		if (result == null) throw new NullPointerException();
		setResult_int(result, (byte)0, "");
	}
	
    public void setError (byte code, String error) throws MkvException {
		if (error == null) throw new NullPointerException();
		// Code 0 means success in setResult_int, so it cannot be used for an error.
		if (code == (byte)0) throw new MkvException("Invalid code: 0");
		setResult_int(null, code, error);
	}
	
	private void setResult_int(MkvSupply result, byte code, String error ) throws MkvException {
		
		final MkvFunction f = this.function;
		final Mkv mkv = f.mkv;
		
		// Only the type of the first element of the result is checked.
		if (result != null && !f.getRetType().isCompatible(result.getType(0)) )
			throw new MkvException("BadSupplyType");
		if (!f.isValid()) throw new MkvException("Operation not permitted");
		
		if (isLocal()) {
			// The removal claims the call, so a second result for the same call fails here.
			if (!mkv.getFunctionCallManager().removeIn(this)) {
			    throw new MkvException("Operation not permitted");
			}
			try 
			{
				if ( code != 0) {
                    // The finally block makes the call's own listener run even if a global
                    // listener throws; any exception is logged at level 100 and not passed on.
                    try {
                        for ( GlobalEventListener g: mkv.getGlobalEventListners())
                            g.onError(this, path, code, error );
                    } finally {
                        lner.onError(this, code, error);
                    }
				} else {
                    try {
                        for ( GlobalEventListener g: mkv.getGlobalEventListners())
                            g.onResult(this, path, result );
                    } finally {
                        lner.onResult(this, result);
                    }
				}
			} 
			catch (Throwable t) 
			{
                if ( mkv.checkLog(100) )
                    mkv.log.add(100,"PSH::ERROR Exception in user-defined listener", t); 
			}
			
		}
		else {
			// Fails if the call is gone or another result is already being written.
			if (!mkv.getFunctionCallManager().findAndSwitchProcessingAttribute(this, true)) {
			    throw new MkvException("Operation not permitted");
			}
			
			
			final String connection = getResComp();
			MkvConnection conn = mkv.getPlatform().getConnectionManager().find(connection);
			if(conn==null) {
				mkv.getFunctionCallManager().removeIn(this);
				throw new MkvException("Not longer connected to "+connection);
			}
							
			if (mkv.log !=null) {
				mkv.log.add(50,"PSH::Func      OUT [RES] --> " + 
						    conn.getRemoteComponent() + " fcID [-1] fcName ["
							+ getFunction().getName() + "] fcOwner ["
							+ getFunction().getOrig() + "] fcSender ["
							+ getPath() +"] fcSenderID [" 
							+ getId()+"] fcRes [" 
							+ (code == 0 ? MkvSupplyUtils.toString(result)
										 : code+","+error)
							+ "]");
			}
			
			try 
			{
			    if ( code != 0) {
			        conn.writeFunCallRes(this, code, error, null);
			        // The call is removed only after the write succeeds.
			        mkv.getFunctionCallManager().removeIn(this);

                    for ( GlobalEventListener listner: mkv.getGlobalEventListners() )
                        listner.onError(this, conn.getRemoteComponent(), code, error);  

			    } else {
			        conn.writeFunCallRes(this, (byte)0, "", result);
			        mkv.getFunctionCallManager().removeIn(this);

                    for ( GlobalEventListener listner: mkv.getGlobalEventListners() )
                        listner.onResult(this, conn.getRemoteComponent(), result);
			    }

            } catch (MkvInvalidSupplyException ise) {
                // Clearing the flag leaves the call registered, so a corrected result can be set
                // later.
                mkv.getFunctionCallManager().findAndSwitchProcessingAttribute(this, false);
                throw ise;
			} catch (IOException ioe) {
			    // On an I/O failure the connection is dropped and the call is discarded.
			    conn.removeConnection(ioe);
                mkv.getFunctionCallManager().removeIn(this);
                throw new MkvException("No longer connected to "+connection);
            }
		}
	}
	
	public int getTS(){ return ts; } 
}
