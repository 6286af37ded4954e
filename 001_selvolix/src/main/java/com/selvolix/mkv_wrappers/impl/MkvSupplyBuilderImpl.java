/*
 * Adapts an MkvSupplyBuilder to the IMkvSupplyBuilder interface by forwarding every call,
 * unchanged, to the wrapped builder, so field edits, clearing and getSupply all act on that one
 * shared builder.
 */
package com.selvolix.mkv_wrappers.impl;

import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.exceptions.MkvFieldNotFoundException;
import com.selvolix.mkv.helper.MkvSupplyBuilder;
import com.selvolix.mkv_wrappers.IMkvSupplyBuilder;

public class MkvSupplyBuilderImpl implements IMkvSupplyBuilder {

    private final MkvSupplyBuilder builder;

    public MkvSupplyBuilderImpl(MkvSupplyBuilder mkvSupplyBuilder) {
        this.builder = mkvSupplyBuilder;
    }

    public void clear() {
        this.builder.clear();
    }

    public boolean equals(Object obj) {
        // Unwrapping another wrapper first makes two wrappers around equal builders compare equal;
        // anything else goes to the builder's own equals, and hashCode below uses the builder's
        // hash to stay consistent with this.
        if (obj instanceof MkvSupplyBuilderImpl) {
            obj = ((MkvSupplyBuilderImpl) obj).builder;
        }
        return this.builder.equals(obj);
    }

    public MkvSupply getSupply() {
        return this.builder.getSupply();
    }

    public int hashCode() {
        return this.builder.hashCode();
    }

    public void setField(int pos, Object value) throws
            MkvFieldNotFoundException {
        this.builder.setField(pos, value);
    }

    public void setField(String field, Object value) throws
            MkvFieldNotFoundException {
        this.builder.setField(field, value);
    }

    public String toString() {
        return this.builder.toString();
    }

    public void unsetField(int pos) {
        this.builder.unsetField(pos);
    }

    public void unsetField(String field) {
        this.builder.unsetField(field);
    }
}
