package com.selvolix.mkv.events;

import com.selvolix.mkv.MkvRecord;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Both MkvTransactionListener.onCall and MkvTransactionCallListener.onResult receive this event
 * type.
 */
@Keep
@KeepPublicClassMemberNames
public interface MkvTransactionCallEvent {

    public MkvRecord getRecord();

    public int getId();

    public String getCaller();

    public String getRemote();

    /**
     * setResult throws MkvException unless the supply was accessed by this event; the reply may
     * reach the caller only after setResult returns.
     */
    public MkvSupply getSupply();

    /**
     * This method must be called to return results to the sender of the RPC.
     * The parameters passed to this method will be sent as the result of the
     * RPC. The effective sending of RPC response is totally asinchronous and
     * this means that the source component that call the rpc can receive the
     * data after this method call.
     *
     * @param result
     *            the result of the RPC.
     * @param text
     *            the text returned.
     * @exception MkvException
     *                if the supply was not accessed by this event.
     */
    public void setResult(byte result, String text) throws MkvException;
}
