package com.selvolix.mkv.mkvsub.subscription;

import com.selvolix.mkv.MkvObject;
import com.selvolix.mkv.mkvsub.MkvLifecycleEvent;
import com.selvolix.mkv.mkvsub.MkvLifecycleStatus;
import com.selvolix.mkv.mkvsub.MkvSub;

/**
 * Implements an MkvSub listener interface for lifecycle subscriptions.
 * <p>
 * Such an object gives information on the status change of the referenced MkvObject.
 *
 * @see MkvSubListener
 *
 */
public class LifecycleEventData implements MkvLifecycleEvent {

    private final MkvSub sub;
    private final MkvObject object;
    private MkvLifecycleStatus status;
    private Object userdata;

    /**
     * userdata starts null. Apart from userdata, only status can change after construction; sub
     * and object are final.
     */
    public LifecycleEventData(MkvSub sub, MkvObject object, MkvLifecycleStatus status) {
        this.sub = sub;
        this.object = object;
        this.status = status;
        this.userdata = null;
    }

    @Override
    public MkvSub getMkvSub() {
        return this.sub;
    }

    @Override
    public MkvObject getObject() {
        return this.object;
    }

    @Override
    public MkvLifecycleStatus getStatus() {
        return this.status;
    }

    @Override
    public Object getUserdata() {
        return this.userdata;
    }

    /**
     * Sets the user data object, that will be passed back to the event
     * callback.
     *
     * @param value the user data object
     */
    public void setUserdata(Object value) {
        this.userdata = value;
    }

    /**
     * Replaces the status in place, so holders of this instance see the new value.
     */
    public void setStatus(MkvLifecycleStatus replaced) {
        this.status = replaced;
    }

}
