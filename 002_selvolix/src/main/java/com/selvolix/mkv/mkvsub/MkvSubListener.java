package com.selvolix.mkv.mkvsub;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Chain supplies and record supplies arrive through separate onSupply overloads. ChainMatcher
 * reports a chain supply before it subscribes any records that the chain lists.
 */
@Keep
@KeepPublicClassMemberNames
/**
 * A MkvSubListener provides a callback every time are available an update of a
 * MKV object or a Lifecycle event of a MKV object
 */
public interface MkvSubListener {
    /**
     * This method is called when a MkvObject is involved in some change of
     * Lifecycle status
     * 
     * @param event
     *            MKV lifecycle event
     */
    void onLifecycle(MkvLifecycleEvent event);

    /**
     * This method is called when a MKV record has been supplied
     * 
     * @param event
     *            MKV Record event
     */
    void onSupply(MkvRecordEvent event);

    /**
     * This method is called when a MKV chain has been supplied
     * 
     * @param event
     *            MKV Chain event
     */
    void onSupply(MkvChainEvent event);
}
