package com.selvolix.mkv.mkvsub;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * keepCache defaults to false. When true, ChainMatcher calls incrKeepCache on the chain each time
 * it is published or found at start.
 */
@Keep
@KeepPublicClassMemberNames
/**
 * This class controls the subscription behavior of a generic MKV object
 */
public class MkvObjectSubConf {
    private boolean keepCache;

    /**
     * Tells if we intend that MKV object must be cached
     * 
     * @return true if we want that MKV object must be cached
     */
    public boolean keepCache() {
        return keepCache;
    }

    /**
     * Tells if we intend that MKV object must be cached
     * 
     * @param keepCache
     *            set to true if we want that MKV object must be cached
     */
    public void setKeepCache(boolean keepCache) {
        this.keepCache = keepCache;
    }
}
