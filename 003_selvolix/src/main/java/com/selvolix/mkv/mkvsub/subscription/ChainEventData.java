package com.selvolix.mkv.mkvsub.subscription;

import com.selvolix.mkv.MkvChain;
import com.selvolix.mkv.enums.MkvChainAction;
import com.selvolix.mkv.mkvsub.MkvChainEvent;
import com.selvolix.mkv.mkvsub.MkvSub;

/**
 * Implements an MkvSub listener interface for chain subscriptions.
 * <p>
 * Such an object gives information on the referenced chain and its eventual
 * drop, irrespective of the underlying records being updated.
 *
 * @see MkvSubListener
 *
 */
public class ChainEventData implements MkvChainEvent {

    private MkvSub sub;
    private MkvChain chain;
    private MkvChainAction action;
    private String record;
    private int position;
    /**
     * Not touched by update; stays null until setUserdata is called.
     */
    private Object userdata;

    /**
     * Overwrites every field except userdata, so one instance can be refilled per chain supply
     * while keeping the value from setUserdata.
     */
    public void update(MkvSub sub, MkvChain chain, MkvChainAction action, String record, int position) {
        this.sub = sub;
        this.chain = chain;
        this.action = action;
        this.record = record;
        this.position = position;
    }

    @Override
    public MkvSub getMkvSub() {
        return this.sub;
    }

    @Override
    public MkvChain getChain() {
        return this.chain;
    }

    @Override
    public MkvChainAction getAction() {
        return this.action;
    }

    @Override
    public String getRecord() {
        return this.record;
    }

    @Override
    public int getPosition() {
        return this.position;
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
