package com.selvolix.mkv.events;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.EventListener;

/**
 * The ION MkvFunctionListener interface defines a listener able to respond to
 * function call events published by remote ION Mkv systems which requests the
 * management of local public functions.
 * 
 * The ION Mkv API guarantees that an MkvFunctionListener object is be called
 * in a different thread than the one the listener was attached by.
 * 
 * 
 */
@Keep
@KeepPublicClassMemberNames
public interface MkvFunctionListener extends EventListener {
    /**
     * This method is called by ION Mkv upon receiving function call.
     * 
     * @param event
     *            Wraps all function arguments and provides a way to set the
     *            result of the call or an error, if any.
     * 
     * @see MkvFunctionCallEvent
     */
    public void onCall(MkvFunctionCallEvent event);
}
