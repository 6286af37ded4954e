/*
 * Mutable message-queue subscribe event, filled in through package-private setters and read
 * through the public event interface. Its single FilteredSupply is reused: setRecord and
 * setChangedMask forward to it, so getSupply reflects the latest record and mask.
 */
package com.selvolix.mkv.messagequeue;

import com.selvolix.mkv.MkvRecord;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.enums.MkvMQAction;
import com.selvolix.mkv.enums.MkvMQSubscribeAction;
import com.selvolix.mkv.events.MkvMQSubscribeEvent;

class SubscribeEvent implements MkvMQSubscribeEvent {

    private final MkvMQSubscribe subscribe;
    private MkvRecord record;
    private MkvMQSubscribeAction subscribeAction;
    private String recordName;
    private MkvMQAction action;
    /**
     * Created once per event, so a caller holding the returned supply sees later record and mask
     * changes.
     */
    private FilteredSupply supply = new FilteredSupply();
    private String error;
    private byte[] changedMask;

    SubscribeEvent(MkvMQSubscribe sub) {
        this.subscribe = sub;
    }

    void setRecordName(String record) {
        this.recordName = record;
    }

    @Override
    public String getRecord() {
        return this.recordName;
    }

    void setSubscribeAction(MkvMQSubscribeAction action) {
        this.subscribeAction = action;
    }

    void setAction(MkvMQAction action) {
        this.action = action;
    }

    void setError(String error) {
        this.error = error;
    }

    @Override
    public MkvMQAction getAction() {
        return this.action;
    }

    @Override
    public MkvSupply getSupply() {
        return supply;
    }

    @Override
    public MkvMQSubscribe getMessageQueueSubscribe() {
        return this.subscribe;
    }

    void setRecord(MkvRecord record) {
        this.record = record;
        supply.setRecord(record);
    }

    void setChangedMask(String changedMask) {
        // A null mask string clears the filter and lets every non-extension field through.
        this.changedMask = (changedMask != null) ? com.selvolix.utils.MaskParser.parse(changedMask) : null;
        supply.setChangedMask(this.changedMask);
    }

    public MkvRecord getMkvRecord() {
        return this.record;
    }

    @Override
    public MkvMQSubscribeAction getSubscribeAction() {
        return this.subscribeAction;
    }

    @Override
    public String getError() {
        return this.error;
    }

    @Override
    public String getUserAction() {
        // recordName doubles as the user action name; any other action, including null, yields an
        // empty string.
        return this.action == MkvMQAction.USER ? this.recordName : "";
    }
}
