package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvChainAction;
import com.selvolix.mkv.events.MkvFunctionCallEvent;
import com.selvolix.mkv.events.MkvMQSubscribeEvent;
import com.selvolix.mkv.events.MkvTransactionCallEvent;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * This interface defines all global updates and it's provided at startup of Ant API.
 * All methods defined by this interface should never be used directly and should not throw any exception.
 */
@Keep
@KeepPublicClassMemberNames
public interface GlobalEventListener
{
    /**
     * Update of Mkv record.
     * @param rec received Mkv record
     * @param supply supply 
     * @param isSnapshot is snapshot
     */
    void onUpdate(MkvRecord rec, MkvSupply supply, boolean isSnapshot);
    
    /**
     * Function call event.
     * @param call called event
     * @param funname function name
     */
    void onFunCall(MkvFunctionCallEvent call, String funname);
    
    /**
     * Called when a function call has received its result.
     * @param call function call event
     * @param funname function name 
     * @param result result supply
     */
    void onResult(MkvFunctionCallEvent call, String funname, MkvSupply result);

    /**
     * Function call received an error.
     * @param call FunctionCallEvent
     * @param funname function name
     * @param errcode error code
     * @param errmsg error message
     */
    void onError(MkvFunctionCallEvent call, String funname, byte errcode, String errmsg);

    /**
     * Transaction call event.
     * @param call transaction call event
     * @param method method name
     */
    void onCall(MkvTransactionCallEvent call, String method);
    
    /**
     * Result of a transaction call has been received.
     * @param call transaction call event
     * @param receiver receiver
     * @param optional optional
     * @param extra extra
     */
    void onResult(MkvTransactionCallEvent call, String receiver, byte optional, String extra);

    /**
     * Message queue subscribe event update.
     * @param mkvmq MkvMQSubscribeEvent instance
     */
    void onUpdate(MkvMQSubscribeEvent mkvmq);

    /**
     * Chain supply event.
     * @param chain chain
     * @param id record id
     * @param pos position
     * @param op chain action
     */
    void onSupply(MkvChain chain, String id, int pos, MkvChainAction op);
    
    /**
     * Publish event of a Mkv object.
     * @param obj Mkv object
     * @param start start
     * @param firstLevel first level
     */
    void onPublish(MkvObject obj, boolean start, boolean firstLevel);

    /**
     * Called when the stack stops.
     */
    void onStop();
}
