/*
 * Builds MkvSupply snapshots by forwarding field writes to one MkvMutableSupply and copying it on
 * demand. Later writes or clear leave earlier snapshots unchanged, because getSupply clones the
 * value arrays.
 */
package com.selvolix.mkv.helper;

import com.selvolix.mkv.MkvRecord;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.MkvType;
import com.selvolix.mkv.exceptions.MkvFieldNotFoundException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Builder of MkvSupply instances.
 *
 *
 * @see MkvMutableSupply
 */
@Keep
@KeepPublicClassMemberNames
public class MkvSupplyBuilder {

    private final MkvMutableSupply values;

    public MkvSupplyBuilder(MkvRecord rec) {

        this(rec.getMkvType());

    }

    /**
     * A record whose getMkvType() returns null ends up here and throws NullPointerException.
     */
    public MkvSupplyBuilder(MkvType type) {

        if (type == null) {
            throw new NullPointerException();
        }

        values = new MkvMutableSupply(type);

    }

    /**
     * A String value is parsed to the field's type, other values go through Number or toString,
     * and null unsets the field.
     */
    public void setField(final int pos, Object value)
            throws MkvFieldNotFoundException {

        values.setField(pos, value);

    }

    public void unsetField(final int pos) {
        values.unsetField(pos);
    }

    public void setField(final String field, Object value)
            throws MkvFieldNotFoundException {

        values.setField(field, value);

    }

    public void unsetField(final String field) {
      values.unsetField(field);
    }


    public void clear() {

        values.clear();

    }

    public MkvSupply getSupply() {

        return values.getSupply();

    }

}
