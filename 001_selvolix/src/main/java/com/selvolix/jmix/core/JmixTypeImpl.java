/*
 * Wraps an MkvType whose name joins the publisher source and the name suffix with an underscore,
 * and keeps both parts so callers can read them back separately.
 */
package com.selvolix.jmix.core;

import com.selvolix.mkv.MkvType;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv_wrappers.impl.MkvTypeImpl;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public class JmixTypeImpl extends MkvTypeImpl implements IJmixType {

    private final String publisherSource;
    private final String nameSuffix;

    public JmixTypeImpl(final String src, final String nameSuffix, final String[] fields, final MkvFieldType[] types)
	    throws MkvException {
	// The super call must come first, so the combined name is built inline. For example, src "PUB"
	// and suffix "QUOTE" give the type name "PUB_QUOTE". An MkvException from the MkvType
	// constructor propagates to the caller.
	super(new MkvType(src + "_" + nameSuffix, fields, types));
	this.nameSuffix = nameSuffix;
	this.publisherSource = src;
    }

    @Override
    public final String getPublisherSource() {
	return publisherSource;
    }

    @Override
    public final String getNameSuffix() {
	return nameSuffix;
    }
}
