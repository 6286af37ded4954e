package com.selvolix.mkv.mkvsub;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Configurator class for Object subscriptions.
 */
@Keep
@KeepPublicClassMemberNames
public class MkvObjectSubConf {

    /**
     * Defaults to false; when true, ChainSubscription calls incrKeepCache on the chain it
     * subscribes.
     */
    private boolean keepCache;

    /**
     * Returns <code>true</code> if a Publisher Object has to keep the MKV
     * cache.
     *
     * @return whether to keep the MKV cache.
     */
    public boolean keepCache() {
        return keepCache;
    }

    /**
     * Enable or disable MKV cache keeping for the object.
     *
     * @param keepCache {@code true} to enable the MKV cache, {@code false}
     * otherwise.
     */
    public void setKeepCache(boolean keepCache) {
        this.keepCache = keepCache;
    }
}
