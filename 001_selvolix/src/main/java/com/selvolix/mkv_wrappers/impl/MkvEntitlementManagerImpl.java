/*
 * Implements the method-free IMkvEntitlementManager, built from a MkvEntitlementManager either
 * directly or from an Mkv instance.
 */
package com.selvolix.mkv_wrappers.impl;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvEntitlementManager;
import com.selvolix.mkv_wrappers.IMkvEntitlementManager;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import javax.inject.Inject;

@Keep
@KeepPublicClassMemberNames
public class MkvEntitlementManagerImpl implements IMkvEntitlementManager {
	public MkvEntitlementManagerImpl(MkvEntitlementManager manager) {
	}

	/**
	 * Injection entry point: it takes the Mkv and passes that Mkv's getEntitlementManager result
	 * to the other constructor.
	 */
	@Inject
	public MkvEntitlementManagerImpl(Mkv mkv) {
		this(mkv.getEntitlementManager());
	}
}
