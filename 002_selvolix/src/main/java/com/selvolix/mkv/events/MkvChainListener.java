package com.selvolix.mkv.events;

import com.selvolix.mkv.MkvChain;
import com.selvolix.mkv.enums.MkvChainAction;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.EventListener;

/**
 * The ION MkvChainListener interface specifies a listener able to respond to
 * chain events published by remote ION Mkv systems whenever locally listened
 * chain objects are created.
 * 
 * Chain events are generated only by remote chain suppliers and are not
 * considered part of the local layout.
 * 
 * The ION Mkv API guarantees that a MkvChainListener is called in a different
 * thread than the one the listener was attached in.
 * 
 * Mkv chains are equivalent to lists or vectors As such, chain items can be
 * held in any order.
 * 
 * 
 */
@Keep
@KeepPublicClassMemberNames
public interface MkvChainListener extends EventListener {
    /**
     * This method is called by ION Mkv on receiving MkvChainAction from an
     * MkvChain public object.
     * 
     * @param chain
     *            A reference to the public chain that identifies the remote
     *            chain object being supplied.
     * @param pattern
     *            A String slave pattern that identifies the records that are
     *            part of the supplied chain.
     * @param pos
     *            For ADD and REMOVE messages, an integer used as offset in
     *            chains to identify the position in the chain where the containing
     *            pattern must be added or removed.
     * @param action
     *            The chain action indicating the type of event generated (e.g. chain
     *            ADD or REMOVE).
     */
    void onSupply(MkvChain chain, String pattern, int pos, MkvChainAction action);
}
