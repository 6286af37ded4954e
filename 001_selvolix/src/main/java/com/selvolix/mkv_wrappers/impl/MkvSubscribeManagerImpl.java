/*
 * Implements the method-free IMkvSubscribeManager; the @Inject constructor takes an Mkv and hands
 * its getSubscribeManager result to the constructor taking MkvSubscribeManager.
 */
package com.selvolix.mkv_wrappers.impl;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvSubscribeManager;
import com.selvolix.mkv_wrappers.IMkvSubscribeManager;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import javax.inject.Inject;

@Keep
@KeepPublicClassMemberNames
public class MkvSubscribeManagerImpl implements IMkvSubscribeManager {
	public MkvSubscribeManagerImpl(MkvSubscribeManager manager) {
	}

	@Inject
	public MkvSubscribeManagerImpl(Mkv mkv) {
		this(mkv.getSubscribeManager());
	}
}
