/*
 * Implements IMkvProperties by forwarding getIntProperty to the injected MkvProperties.
 */
package com.selvolix.mkv_wrappers.impl;

import com.selvolix.mkv.MkvProperties;
import com.selvolix.mkv_wrappers.IMkvProperties;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import javax.inject.Inject;

@Keep
@KeepPublicClassMemberNames
public class MkvPropertiesImpl implements IMkvProperties {
	private final MkvProperties properties;

	/**
	 * Unlike its sibling wrappers, it has injection supply the MkvProperties itself rather than an
	 * Mkv to read it from.
	 */
	@Inject
	public MkvPropertiesImpl(MkvProperties properties) {
		this.properties = properties;
	}

	@Override
	public int getIntProperty(String name) throws NumberFormatException {
		return properties.getIntProperty(name);
	}
}
