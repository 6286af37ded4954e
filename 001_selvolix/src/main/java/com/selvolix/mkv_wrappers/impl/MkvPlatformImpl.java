/*
 * Implements the method-free IMkvPlatform, built from a MkvPlatform given directly or taken from
 * an Mkv by the @Inject constructor.
 */
package com.selvolix.mkv_wrappers.impl;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvPlatform;
import com.selvolix.mkv_wrappers.IMkvPlatform;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import javax.inject.Inject;

@Keep
@KeepPublicClassMemberNames
public class MkvPlatformImpl implements IMkvPlatform {
	public MkvPlatformImpl(MkvPlatform platform) {
	}

	@Inject
	public MkvPlatformImpl(Mkv mkv) {
		this(mkv.getPlatform());
	}
}
