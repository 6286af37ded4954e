/*
 * Represents one transaction call, holding the target record, a slash-separated path, the request
 * id, the remote name, the supplied data, caller info, an optional listener and a timestamp.
 * setResult answers it. It first removes the request from the fetch manager, so a second answer
 * fails. It then tells the listener, or, when there is no listener, sends a status over the client
 * connection named by the last path segment. Global event listeners are told in both cases.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.events.MkvTransactionCallEvent;
import com.selvolix.mkv.events.MkvTransactionCallListener;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.onbehalfof.MkvCallerInfoImpl;

import java.io.IOException;

/**
 * The TransactionRequest class represents a client request for a transaction.
 */
public class TransactionRequest implements MkvTransactionCallEvent {
    MkvRecord record;       // pointer to record
    String path;            // '/'-separated path, caller first
    int requestId;          // the request id to use to send responses back to client
    String remoteName;      // remote name, else empty string
    MkvSupply supply;
    final MkvCallerInfo callerInfo;
    MkvTransactionCallListener listener;
    final int timestamp;
    
    /**
     * A null remote name becomes the empty string, so getRemote never returns null.
     */
    TransactionRequest(MkvRecord rec, String path, int id, String remote, MkvSupply supply, MkvCallerInfoImpl info, MkvTransactionCallListener lner, int ts) {
        this.record = rec;
        this.path = path;
        this.requestId = id;
        this.remoteName = remote != null ? remote : "";
        this.supply = supply;
        this.callerInfo = info;
        this.listener = lner;
        this.timestamp = ts;
    }

    private boolean hasListener() {
        return listener != null;
    }    

    /**
     * Returns everything before the last slash; "a/b/c" gives "a/b", and a path with no slash
     * gives "".
     */
    private String getPathDir() {
        int i;
        if(path != null && ((i = path.lastIndexOf('/')) >= 0))
            return path.substring(0, i);
        else
            return "";
    }

    /**
     * Returns everything after the last slash; "a/b/c" gives "c", and a path with no slash is
     * returned whole.
     */
    private String getPathName() {
        int i;
        if(path != null && ((i = path.lastIndexOf('/')) >= 0))
            return path.substring(i+1);
        else
            return path;
    }

    public MkvRecord getRecord() {
        return record;
    }

    public int getId() {
        return requestId;
    }

    /**
     * Returns the first segment; "a/b/c" gives "a".
     */
    public String getCaller() {
        int i = path.indexOf('/');
        if (i >= 0)
            return path.substring(0, i);
        else
            return path;
    }

    /**
     * Extracts the path segment following the caller.
     * @return the second path segment or null
     */
    public String getRecordName(){
        // For example, "a/b/c" gives "b", "a/b" gives "b", and "a" gives null.
        int i = path.indexOf('/');
        if (i >= 0){
            int j = path.indexOf('/', i+1);
            if(j >= 0)
                return path.substring(i+1, j);
            else
                return path.substring(i+1);
        }else
            return null;
    }

    /**
     * Returns the remote name or the empty string.
     *
     * @return the remote name or the empty string.
     */
    public String getRemote() {
        return remoteName;
    }

    public MkvSupply getSupply() {
        return supply;
    }

    /**
     * A null message throws before any state changes.
     */
    public void setResult(byte code, String msg) throws MkvException {
        if(msg == null)
            throw new NullPointerException();

        Mkv mkv = this.record.mkv;
        
        // Fails when the request has already been answered or cancelled, which is what stops a
        // result from being delivered twice.
        if(!mkv.getFetchManager().removeRequestObject(this))
            throw new MkvException("Operation not permitted");

        // The request has already been removed at this point, so a request for an invalid record
        // is gone even though this call throws.
        if(!this.record.isValid())
            throw new MkvException("Operation not permitted");

        // Exceptions from either kind of listener are caught and logged, at level 100, only when
        // that level is on. An exception from a global listener skips the request's own listener.
        if(hasListener()) {
            try {
                for (GlobalEventListener g : mkv.getGlobalEventListners())
                    g.onResult(this, 
                               this.record.getOrig(), code, msg);            	
            	this.listener.onResult(this, code, msg);
            } catch(Throwable t) {
                if(mkv.isLogEnabled(100))
                    mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
            }
        } else {
            // The last path segment names the client connection. path is then cut to the part
            // before it, which also changes what getCaller and getRecordName return afterwards;
            // for example, "caller/rec/conn" sends on "conn" with path "caller/rec".
            String connection = getPathName();
            this.path = getPathDir();
        	MkvConnection conn = mkv.getPlatform().getClientManager().getConnection(connection);
            if(conn == null)
                throw new MkvException("Not longer connected to " + connection);
            
            // This loop is outside any try, so an exception from a global listener leaves this
            // method before the status is sent.
            for (GlobalEventListener g : mkv.getGlobalEventListners())
                g.onResult(this, 
                           conn.getRemoteComponent(), code, msg);            	
            
            try {
                if(mkv.log != null)
                    mkv.log.add(50, "PSH::Trans      OUT  [RES] --> [" + requestId + "] result [" + code + "," + msg + "]");
                // The shortened path and the original request id go back with the code and
                // message.
                conn.sendStatus(requestId, path, remoteName, code, msg);
            } catch(IOException ioe) {
                // Marks the connection as broken before reporting the failure to the caller as an
                // MkvException.
                conn.onConnectionBroken(ioe);
                throw new MkvException("Not longer connected to " + connection);
            }
        }
    }

    /**
     * Get the time stamp taken when the request was created.
     */
    public int getTimestamp() {
        return timestamp;
    }

    public MkvCallerInfo getCallerInfo() {
        return callerInfo;
    }
}
