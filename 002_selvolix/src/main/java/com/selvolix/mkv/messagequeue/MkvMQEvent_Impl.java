/*
 * Carries one subscribe event for an MkvMQSubscribe: package-level setters fill its fields and the
 * public getters hand them to listeners. The supply view reads from whatever record setMkvRecord
 * last stored.
 */
package com.selvolix.mkv.messagequeue;

import com.selvolix.mkv.MkvRecord;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.enums.MkvMQAction;
import com.selvolix.mkv.enums.MkvMQSubscribeAction;
import com.selvolix.mkv.events.MkvMQSubscribeEvent;

/**
 * Implementation of {@link MkvMQSubscribeEvent}
 */
class MkvMQEvent_Impl implements MkvMQSubscribeEvent {
    private final MkvMQSubscribe sub;

    private MkvRecord mkvrecord;

    private MkvMQSubscribeAction subaction;

    private String record;

    private MkvMQAction action;

    /**
     * Created once per event, so getSupply returns the same object on every call while
     * setMkvRecord swaps what it reads from.
     */
    private SupplyFilter supply = new SupplyFilter();

    private String error;

    MkvMQEvent_Impl(MkvMQSubscribe sub) {
        this.sub = sub;
    }

    void setRecord(String record) {
        this.record = record;
    }

    public String getRecord() {
        return this.record;
    }

    void setSubscribeAction(MkvMQSubscribeAction action) {
        this.subaction = action;
    }

    void setAction(MkvMQAction action) {
        this.action = action;
    }

    void setError(String error) {
        this.error = error;
    }

    public MkvMQAction getAction() {
        return this.action;
    }

    public MkvSupply getSupply() {
        return this.supply;
    }

    public MkvMQSubscribe getMessageQueueSubscribe() {
        return this.sub;
    }

    void setMkvRecord(MkvRecord mkvrecord) {
        this.mkvrecord = mkvrecord;
        // Keeps the supply view in step with mkvrecord; without it getSupply would read an
        // outdated record.
        this.supply.setBackingStorage(mkvrecord);
    }

    public MkvRecord getMkvRecord() {
        return this.mkvrecord;
    }

    public MkvMQSubscribeAction getSubscribeAction() {
        return this.subaction;
    }

    public String getError() {
        return this.error;
    }

    public String getUserAction() {
        // The record string serves as the user action text only for USER actions; any other
        // action, including null, yields an empty string.
        return action == MkvMQAction.USER? record:"";
    }
}
