/*
 * Lifecycle event whose subscription and object are fixed at construction. Only the status and the
 * userdata can change afterwards, so one instance can be re-sent with a new status.
 */
package com.selvolix.mkv.mkvsub.impl;

import com.selvolix.mkv.MkvObject;
import com.selvolix.mkv.mkvsub.MkvLifecycleEvent;
import com.selvolix.mkv.mkvsub.MkvLifecycleStatus;
import com.selvolix.mkv.mkvsub.MkvSub;

public class MkvLifecycleEventImpl implements MkvLifecycleEvent {
    private final MkvSub sub;
    private final MkvObject obj;
    private MkvLifecycleStatus status;
    private Object ud;

    public MkvLifecycleEventImpl(MkvSub sub, MkvObject obj,
            MkvLifecycleStatus status) {
        this.sub = sub;
        this.obj = obj;
        this.status = status;
        // Userdata starts empty until setUserData supplies it.
        this.ud = null;
    }

    public MkvSub getMkvSub() {
        return sub;
    }

    public MkvObject getObject() {
        return obj;
    }

    public MkvLifecycleStatus getStatus() {
        return status;
    }

    public Object getUserdata() {
        return ud;
    }

    public void setUserData(Object value) {
        this.ud = value;

    }

    /**
     * Replaces the status with any value passed, despite the parameter's name.
     */
    public void setStatus(MkvLifecycleStatus replaced) {
        this.status = replaced;

    }

}
