/*
 * Presents a record's supply through the MkvSupply interface while hiding its trailing extension
 * fields and, when a changed mask is set, any field whose mask bit is clear. setRecord must run
 * before any other call, since the source supply starts null; setChangedMask may be called at any
 * time, and null turns mask filtering off. Iteration walks the source's own index order and skips
 * filtered indexes, while value getters check only the field limit.
 */
package com.selvolix.mkv.messagequeue;

import com.selvolix.mkv.MkvRecord;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.MkvType;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.exceptions.MkvException;

/**
 * View of a record supply limited to its non-system fields and, when a
 * changed mask is set, to the fields flagged in that mask.
 */
class FilteredSupply implements MkvSupply {

    /**
     * Supply of the current record, replaced on every setRecord.
     */
    private MkvSupply source;
    /**
     * Number of visible leading fields: a type of 12 fields with 3 extension types gives 9, so
     * only indexes 0 to 8 are visible.
     */
    private int fieldLimit;
    private byte[] changedMask;

    void setRecord(MkvRecord record) {
        this.source = record.getSupply();
        MkvType type = record.getMkvType();
        this.fieldLimit = type.size() - MkvMQ.EXTFIELDTYPE.length;
    }

    void setChangedMask(byte[] changedMask) {
        this.changedMask = changedMask;
    }

    @Override
    public int firstIndex() {
        int res = this.source.firstIndex();
        // Skips set fields whose mask bit is clear, stopping at the end marker -1 or at the first
        // extension index.
        while (res != -1 && res < fieldLimit && changedMask != null && !com.selvolix.utils.BitMaskUtil.isSet(changedMask, res)) {
            res = this.source.nextIndex(res);
        }
        // An index at or past the limit means only extension fields remain, so it is reported as
        // no field.
        if (res >= fieldLimit) return -1;
        return res;
    }

    @Override
    public boolean isSet(int idx) {
        if (idx >= fieldLimit) return false;
        boolean supSet = this.source.isSet(idx);
        return (changedMask != null) ? supSet && com.selvolix.utils.BitMaskUtil.isSet(changedMask, idx) : supSet;
    }

    @Override
    public int lastIndex() {
        // Scans down from the last visible index one at a time instead of asking the source,
        // because the source's last index may be an extension field.
        for (int i = fieldLimit - 1; i >= 0; i--) {
            if (this.source.isSet(i) && (changedMask == null || com.selvolix.utils.BitMaskUtil.isSet(changedMask, i))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int nextIndex(int idx) {
        int res = this.source.nextIndex(idx);
        while (res != -1 && res < fieldLimit && changedMask != null && !com.selvolix.utils.BitMaskUtil.isSet(changedMask, res)) {
            res = this.source.nextIndex(res);
        }
        if (res >= fieldLimit) return -1;
        return res;
    }

    @Override
    public CharSequence getCharSequence(int idx) throws MkvException {
        // Getters reject extension indexes but do not consult the mask, so a field hidden by the
        // mask can still be read.
        if (idx >= fieldLimit) {
            throw new MkvException("Field not set at index [" + idx + "]");
        }
        return this.source.getCharSequence(idx);
    }

    @Override
    public double getDouble(int idx) throws MkvException {
        if (idx >= fieldLimit) {
            throw new MkvException("Field not set at index [" + idx + "]");
        }
        return this.source.getDouble(idx);
    }

    @Override
    public int getInt(int idx) throws MkvException {
        if (idx >= fieldLimit) {
            throw new MkvException("Field not set at index [" + idx + "]");
        }
        return this.source.getInt(idx);
    }

    @Override
    public Object getObject(int idx) throws MkvException {
        if (idx >= fieldLimit) {
            throw new MkvException("Field not set at index [" + idx + "]");
        }
        return this.source.getObject(idx);
    }

    @Override
    public String getString(int idx) throws MkvException {
        if (idx >= fieldLimit) {
            throw new MkvException("Field not set at index [" + idx + "]");
        }
        return this.source.getString(idx);
    }

    @Override
    public MkvFieldType getType(int idx) throws MkvException {
        if (idx >= fieldLimit) {
            throw new MkvException("Out of Bounds");
        }
        return this.source.getType(idx);
    }
}
