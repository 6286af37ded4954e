package com.selvolix.mkv_wrappers.impl;

import com.selvolix.mkv.Mkv;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import javax.inject.Inject;

/**
 * IMkv over a given Mkv instance; the no-argument form takes the instance running at construction.
 */
@Keep
@KeepPublicClassMemberNames
public class MkvImpl extends DynamicMkvImpl {
	private final Mkv mkv;

	public MkvImpl() {
		this(Mkv.getInstance());
	}

	@Inject
	public MkvImpl(Mkv mkv) {
		this.mkv = mkv;
	}

	@Override
	Mkv getMkvInstance() {
		return mkv;
	}
}
