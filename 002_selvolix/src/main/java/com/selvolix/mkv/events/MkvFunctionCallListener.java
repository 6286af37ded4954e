package com.selvolix.mkv.events;

import com.selvolix.mkv.MkvSupply;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.EventListener;

/**
 * The ION MkvFunctionCallListener interface defines a listener able to respond
 * to function call result/error events published by remote ION Mkv systems as
 * an answer to local function calls.
 * 
 * The ION Mkv API guarantees that an MkvFunctionCallListener object is be called
 * in a different thread than the one the listener was attached by.
 * 
 * 
 */
@Keep
@KeepPublicClassMemberNames
public interface MkvFunctionCallListener extends EventListener {
    /**
     * Receives the remote callee's result for a function call made locally. The event identifies
     * that call.
     */
    public void onResult(MkvFunctionCallEvent event, MkvSupply supply);

    /**
     * Called instead of onResult when the callee answered with an error number and message.
     */
    public void onError(MkvFunctionCallEvent event, byte errNo, String errMsg);
}
