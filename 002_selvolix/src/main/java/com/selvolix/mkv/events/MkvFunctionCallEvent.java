package com.selvolix.mkv.events;

import com.selvolix.mkv.MkvFunction;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * The ION MkvFunctionCallEvent interface defines an ION Mkv function call
 * event, which wraps all data needed by the callee to consume the call request
 * made by the caller. In other terms, it wraps the caller's request into a
 * convenient java like format, accessible by java interface methods. This
 * interface is also an handle to the network layer used by callee to send the
 * call result back to the caller.
 * 
 * 
 */
@Keep
@KeepPublicClassMemberNames
public interface MkvFunctionCallEvent {
    /**
     * Getters expose what the caller sent. setResult and setError are the handle used to answer
     * that caller.
     */
    public MkvFunction getFunction();

    public int getId();

    public String getCaller();

    public String getRemote();

    public MkvSupply getArgs();

    /**
     * Sends the result back to the caller over the network layer this event wraps. A failure
     * surfaces as MkvException.
     */
    public void setResult(MkvSupply supply) throws MkvException;

    /**
     * Answers the caller with an error number and message instead of a result.
     */
    public void setError(byte errNo, String errMsg) throws MkvException;
}
