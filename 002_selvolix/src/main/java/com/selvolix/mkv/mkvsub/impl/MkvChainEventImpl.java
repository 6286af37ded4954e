/*
 * Mutable chain event that is filled through set and handed to listeners, with userdata attached
 * separately.
 */
package com.selvolix.mkv.mkvsub.impl;

import com.selvolix.mkv.MkvChain;
import com.selvolix.mkv.enums.MkvChainAction;
import com.selvolix.mkv.mkvsub.MkvChainEvent;
import com.selvolix.mkv.mkvsub.MkvSub;

public class MkvChainEventImpl implements MkvChainEvent {
    private MkvSub sub;
    private MkvChain chain;
    private MkvChainAction action;
    private String record;
    private int position;
    private Object ud;

    /**
     * Overwrites every field except the userdata. That keeps its previous value until setUserData
     * is called, so a reused instance must have it reset explicitly.
     */
    public void set(MkvSub sub, MkvChain chain, MkvChainAction action,
            String record, int position) {
        this.sub = sub;
        this.chain = chain;
        this.action = action;
        this.record = record;
        this.position = position;
    }

    public MkvSub getMkvSub() {
        return sub;
    }

    public MkvChain getChain() {
        return chain;
    }

    public MkvChainAction getAction() {
        return action;
    }

    public String getRecord() {
        return record;
    }

    public int getPosition() {
        return position;
    }

    public Object getUserdata() {
        return ud;
    }

    /**
     * Independent of set, so userdata can be changed per listener without refilling the rest.
     */
    public void setUserData(Object value) {
        ud = value;
    }

}
