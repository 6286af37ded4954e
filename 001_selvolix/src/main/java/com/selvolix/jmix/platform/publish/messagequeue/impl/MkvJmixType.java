/*
 * Exposes a wrapped mkv type through the IJmixType interface and forwards each query and publish
 * call to it, except getPublisherSource, which throws. The constructor rejects a null or empty
 * type name, and when the name has no underscore it logs an error without failing. getNameSuffix
 * returns the part of the name after the first underscore, and the topic name resolver reads it
 * from there.
 */
package com.selvolix.jmix.platform.publish.messagequeue.impl;

import com.selvolix.jmix.core.IJmixType;
import com.selvolix.jmix.logging.ILogger;
import com.selvolix.jmix.logging.TracePriority;
import com.selvolix.mkv.MkvType;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvObjectNotAvailableException;
import com.selvolix.mkv_wrappers.IMkvType;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

class MkvJmixType implements IJmixType {

    private final IMkvType mkvType;

    /**
     *
     * @param mkvType the wrapped type
     * @throws java.lang.IllegalArgumentException if the type name is null or empty
     */
    public MkvJmixType(IMkvType mkvType, ILogger logger) {
        // Calls getName on the wrapped type, so a null wrapped type fails here with a
        // NullPointerException.
        Validate.notEmpty(mkvType.getName(), "Type name cannot be null or empty");
        // A name without an underscore is still accepted and only writes an ERROR record;
        // getNameSuffix then returns an empty string.
        if (mkvType.getName().indexOf('_') == -1) {
            logger.low(TracePriority.ERROR).key(getClass().getSimpleName())
                    .action("Type name not in correct format, must have source as "
                            + "prefix with Underscore separator")
                    .token("TypeName", mkvType.getName())
                    .end();
        }
        this.mkvType = mkvType;
    }

    @Override
    public int size() {
        return this.mkvType.size();

    }

    @Override
    public String getFieldName(int idx) {
        return this.mkvType.getFieldName(idx);
    }

    @Override
    public MkvFieldType getFieldType(int idx) {
        return this.mkvType.getFieldType(idx);
    }

    @Override
    public MkvFieldType getFieldType(String name) {
        return this.mkvType.getFieldType(name);
    }

    @Override
    public int getFieldIndex(String name) {
        return this.mkvType.getFieldIndex(name);
    }

    @Override
    public int[] getFieldIndexes(String[] names) {
        return this.mkvType.getFieldIndexes(names);
    }

    @Override
    public String[] getFieldNames(int[] ids) {
        return this.mkvType.getFieldNames(ids);
    }

    @Override
    public MkvType asMkvType() {
        return mkvType.asMkvType();
    }

    @Override
    public String getName() {
        return mkvType.getName();
    }

    @Override
    public String getFrom() {
        return mkvType.getFrom();
    }

    @Override
    public String getOrig() {
        return mkvType.getOrig();
    }

    @Override
    public MkvObjectType getMkvObjectType() {
        return mkvType.getMkvObjectType();
    }

    @Override
    public boolean isValid() {
        return mkvType.isValid();
    }

    @Override
    public boolean isLocal() {
        return mkvType.isLocal();
    }

    @Override
    public void publish() throws MkvException {
        mkvType.publish();
    }

    @Override
    public void unpublish() throws MkvObjectNotAvailableException {
        mkvType.unpublish();
    }

    @Override
    public int getPublishTimeStamp() {
        return mkvType.getPublishTimeStamp();
    }

    @Override
    public String getPublisherSource() {
        // This adapter does not support the call, so callers get an UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getNameSuffix() {
        // Example: the name "SRC_PRICE_X" gives "PRICE_X", everything after the first underscore.
        return StringUtils.substringAfter(mkvType.getName(), "_");
    }
}
