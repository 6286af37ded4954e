/*
 * Pairs a watched object with its latest lifecycle status; both package-visible fields stay
 * mutable.
 */
package com.selvolix.mkv.mkvsub.impl;

import com.selvolix.mkv.MkvObject;
import com.selvolix.mkv.mkvsub.MkvLifecycleStatus;

class ManagedObject {
    MkvObject object;
    MkvLifecycleStatus status;

    public ManagedObject(MkvObject object, MkvLifecycleStatus status) {
        this.object = object;
        this.status = status;
    }

}
