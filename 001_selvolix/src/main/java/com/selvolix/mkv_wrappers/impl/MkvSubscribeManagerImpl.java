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
	private final MkvSubscribeManager manager;

	public MkvSubscribeManagerImpl(MkvSubscribeManager manager) {
		this.manager = manager;
	}

	@Inject
	public MkvSubscribeManagerImpl(Mkv mkv) {
		this(mkv.getSubscribeManager());
	}
}
