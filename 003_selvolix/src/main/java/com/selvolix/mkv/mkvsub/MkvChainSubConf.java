package com.selvolix.mkv.mkvsub;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Configurator class for chain subscriptions.
 */
@Keep
@KeepPublicClassMemberNames
public class MkvChainSubConf extends MkvObjectSubConf {

    /**
     * Both flags default to false. handleRemove only matters with subscribeRecords on, since the
     * chain listener returns early otherwise.
     */
    private boolean subscribeRecords;
    private boolean handleRemove;

    /**
     * Returns <code>true</code> if records referenced in the chain have to be
     * subscribed.
     *
     * @return whether to subscribe records referenced in the chain.
     */
    public boolean subscribeRecords() {
        return subscribeRecords;
    }

    /**
     * Set if records referenced in the chain have to be subscribed.
     *
     * @param subscribeRecords {@code true} to subscribe the records referenced
     * in the chain, {@code false} otherwise.
     */
    public void setSubscribeRecords(boolean subscribeRecords) {
        this.subscribeRecords = subscribeRecords;
    }

    /**
     * Returns <code>true</code> if subscribed records for the chained records
     * have to be unsubscribed automatically.
     *
     * @return whether to unsubscribe the chain records when not needed.
     */
    public boolean handleRemove() {
        return handleRemove;
    }

    /**
     * Set if subscribed records for the chained records have to be unsubscribed
     * automatically.
     *
     * @param handleRemove {@code true} to enable automatic unsubscription of
     * the subscribed records, {@code false} otherwise.
     */
    public void setHandleRemove(boolean handleRemove) {
        this.handleRemove = handleRemove;
    }
}
