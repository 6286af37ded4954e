/*
 * Mutable record event carrying the latest delta and the snapshot and full flags. It is filled
 * through set, with userdata attached separately.
 */
package com.selvolix.mkv.mkvsub.impl;

import com.selvolix.mkv.MkvRecord;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.mkvsub.MkvRecordEvent;
import com.selvolix.mkv.mkvsub.MkvSub;

public class MkvRecordEventImpl implements MkvRecordEvent {
    private MkvSub sub;
    private MkvRecord rec;
    private MkvSupply delta;
    private boolean isSnap;
    private boolean isFull;
    private Object ud;

    /**
     * Overwrites all fields but the userdata, which survives from earlier use until setUserData
     * replaces it.
     */
    public void set(MkvSub sub, MkvRecord rec, MkvSupply delta, boolean isSnap,
            boolean isFull) {
        this.sub = sub;
        this.rec = rec;
        this.delta = delta;
        this.isSnap = isSnap;
        this.isFull = isFull;
    }

    public MkvSub getMkvSub() {
        return sub;
    }

    public MkvRecord getRecord() {
        return rec;
    }

    public MkvSupply getDelta() {
        return delta;
    }

    public boolean isSnapshot() {
        return isSnap;
    }

    public boolean isFull() {
        return isFull;
    }

    public Object getUserdata() {
        return ud;
    }

    /**
     * Kept apart from set so the userdata can change per listener while the record data stays the
     * same.
     */
    public void setUserData(Object value) {
        this.ud = value;
    }

}
