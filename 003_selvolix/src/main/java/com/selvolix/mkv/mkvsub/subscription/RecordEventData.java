package com.selvolix.mkv.mkvsub.subscription;

import com.selvolix.mkv.MkvRecord;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.mkvsub.MkvRecordEvent;
import com.selvolix.mkv.mkvsub.MkvSub;

/**
 * Implements an MkvSub listener interface for record subscriptions.
 * <p>
 * Such an object gives information on the referenced record and its eventual
 * update.
 *
 * @see MkvSubListener
 *
 */
public class RecordEventData implements MkvRecordEvent {

    private MkvSub sub;
    private MkvRecord record;
    private MkvSupply supply;
    private boolean snapshot;
    private boolean full;
    private Object userdata;

    /**
     * Overwrites every field except userdata, so one instance can be refilled per update while
     * keeping the value from setUserdata.
     */
    public void update(MkvSub sub, MkvRecord record, MkvSupply supply, boolean snapshot, boolean full) {
        this.sub = sub;
        this.record = record;
        this.supply = supply;
        this.snapshot = snapshot;
        this.full = full;
    }

    @Override
    public MkvSub getMkvSub() {
        return this.sub;
    }

    @Override
    public MkvRecord getRecord() {
        return this.record;
    }

    @Override
    public MkvSupply getDelta() {
        // Returns the supply passed to update unchanged; snapshot and full are stored beside it as
        // given.
        return this.supply;
    }

    @Override
    public boolean isSnapshot() {
        return this.snapshot;
    }

    @Override
    public boolean isFull() {
        return this.full;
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
}
