package com.selvolix.mkv.events;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.EventListener;

/**
 * When a source component call a rpc an event occor on destination component
 * that listen a specific MKV object. The destination componet can register a
 * listener on the record associated to the RPC
 *
 */
@Keep
@KeepPublicClassMemberNames
public interface MkvTransactionListener extends EventListener {

    /**
     * This method is called when a source component requests a RPC.
     *
     * @param evt
     *            A MkvTransationCallEvent. From this source component can call
     *            the setResult() to return data.
     * 
     */
    public void onCall(MkvTransactionCallEvent evt);
}
