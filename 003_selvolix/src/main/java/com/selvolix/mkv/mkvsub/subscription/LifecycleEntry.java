package com.selvolix.mkv.mkvsub.subscription;

import com.selvolix.mkv.MkvObject;
import com.selvolix.mkv.mkvsub.MkvLifecycleStatus;

/**
 * Utility class associates a status to a MkvObject.
 */
class LifecycleEntry {

    /**
     * MKV Object.
     */
    MkvObject object;
    /**
     * Object status.
     */
    MkvLifecycleStatus status;

    /**
     * Pairs an object with a status; both fields are package-visible and can be reassigned after
     * construction.
     */
    public LifecycleEntry(MkvObject object, MkvLifecycleStatus status) {
        this.object = object;
        this.status = status;
    }

}
