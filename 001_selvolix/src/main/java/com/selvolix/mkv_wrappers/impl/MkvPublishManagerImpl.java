/*
 * Looks up published functions through the library's MkvPublishManager, taken directly or from an
 * injected Mkv, and wraps each hit in MkvFunctionImpl.
 */
package com.selvolix.mkv_wrappers.impl;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvFunction;
import com.selvolix.mkv.MkvPublishManager;
import com.selvolix.mkv_wrappers.IMkvFunction;
import com.selvolix.mkv_wrappers.IMkvPublishManager;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import javax.inject.Inject;

@Keep
@KeepPublicClassMemberNames
public class MkvPublishManagerImpl implements IMkvPublishManager {
	private final MkvPublishManager manager;

	public MkvPublishManagerImpl(MkvPublishManager manager) {
		this.manager = manager;
	}

	@Inject
	public MkvPublishManagerImpl(Mkv mkv) {
		this(mkv.getPublishManager());
	}

	@Override
	public IMkvFunction getMkvFunction(String name) {
		MkvFunction function = manager.getMkvFunction(name);
		// Null passes through as null; each hit gets a new wrapper, so two lookups of one name
		// return objects that differ under ==.
		return function != null ? new MkvFunctionImpl(function) : null;
	}
}
