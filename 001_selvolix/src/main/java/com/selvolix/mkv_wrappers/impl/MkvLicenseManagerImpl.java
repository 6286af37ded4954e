/*
 * Implements the method-free IMkvLicenseManager, built from a MkvLicenseManager either directly or
 * from an Mkv instance.
 */
package com.selvolix.mkv_wrappers.impl;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvLicenseManager;
import com.selvolix.mkv_wrappers.IMkvLicenseManager;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import javax.inject.Inject;

@Keep
@KeepPublicClassMemberNames
public class MkvLicenseManagerImpl implements IMkvLicenseManager {
	public MkvLicenseManagerImpl(MkvLicenseManager manager) {
	}

	/**
	 * Injection entry point: it takes the Mkv and passes that Mkv's getLicenseManager result to
	 * the other constructor.
	 */
	@Inject
	public MkvLicenseManagerImpl(Mkv mkv) {
		this(mkv.getLicenseManager());
	}
}
