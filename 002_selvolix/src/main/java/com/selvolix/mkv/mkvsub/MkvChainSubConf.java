package com.selvolix.mkv.mkvsub;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Both flags default to false. ChainMatcher checks subscribeRecords first: while it is false, no
 * record is subscribed or removed, and handleRemove has no effect.
 */
@Keep
@KeepPublicClassMemberNames
/**
 * This class controls the subscription behavior of a MKV chain
 */
public class MkvChainSubConf extends MkvObjectSubConf {
    private boolean subscribeRecords;
    /**
     * ChainMatcher reads this for chain action codes 0, 3 and 4. When true, records dropped from
     * the chain are also passed to removeRecord.
     */
    private boolean handleRemove;

    /**
     * Tells if we are interested to receive events about the MKV
     * records composing the MKV chain.
     * 
     * @return true if we want to recieve also events about records and not only
     *         about chains
     */
    public boolean subscribeRecords() {
        return subscribeRecords;
    }

    /**
     * Tells if we are interested to receive events about the MKV
     * records composing the MKV chain.
     * 
     * @param subscribeRecords
     *            set to true if we want to recieve also events about records
     *            and not only about chains
     */
    public void setSubscribeRecords(boolean subscribeRecords) {
        this.subscribeRecords = subscribeRecords;
    }

    /**
     * Tells if removals from the MKV chain must remove the
     * involved MKV records too.
     * 
     * @return true if we want removals from the MKV chain to
     *         remove the involved MKV records
     */
    public boolean handleRemove() {
        return handleRemove;
    }

    /**
     * Tells if removals from the MKV chain must remove the
     * involved MKV records too.
     * 
     * @param handleRemove
     *            set to true if we want removals from the MKV
     *            chain to remove the involved MKV records
     */
    public void setHandleRemove(boolean handleRemove) {
        this.handleRemove = handleRemove;
    }
}
