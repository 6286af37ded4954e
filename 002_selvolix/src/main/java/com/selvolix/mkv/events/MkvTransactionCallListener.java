package com.selvolix.mkv.events;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.EventListener;

/**
 * A source component can use MkvPublisher interface to publish a component as a
 * MKV object providing some RPC. Each RPC publication create a journal record
 * to manage the RPC: the source components must register a
 * MkvTransactionCallListener to this record to get the event and return the
 * data.
 *
 */
@Keep
@KeepPublicClassMemberNames
public interface MkvTransactionCallListener extends EventListener {

    /**
     * This method is called by the RPC destination component to the source
     * component to notify the result of the RPC called. The effective sending
     * of RPC response is totally asinchronous and this means that the source
     * component that call the rpc can receive the data after this method call.
     *
     * @param evt
     *            A MkvTransationCallEvent. From this source component can call
     *            the setResult() to return data.
     * @param result
     *            the result of the RPC.
     * @param text
     *            the text returned.
     * 
     */
    public void onResult(MkvTransactionCallEvent evt, byte result, String text);
}
