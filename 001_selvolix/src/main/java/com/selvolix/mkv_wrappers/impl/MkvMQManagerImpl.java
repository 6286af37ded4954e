/*
 * Implements IMkvMQManager over the library's MkvMQManager, taken either directly or from an
 * injected Mkv.
 */
package com.selvolix.mkv_wrappers.impl;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.events.MkvMQListener;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.messagequeue.MkvMQConf;
import com.selvolix.mkv.messagequeue.MkvMQManager;
import com.selvolix.mkv_wrappers.IMkvMQ;
import com.selvolix.mkv_wrappers.IMkvMQManager;
import com.selvolix.mkv_wrappers.IMkvType;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import javax.inject.Inject;

@Keep
@KeepPublicClassMemberNames
public class MkvMQManagerImpl implements IMkvMQManager {
	private final MkvMQManager manager;

	public MkvMQManagerImpl(MkvMQManager manager) {
		this.manager = manager;
	}

	@Inject
	public MkvMQManagerImpl(Mkv mkv) {
		this(mkv.getMQManager());
	}

	@Override
	public IMkvMQ create(String name, IMkvType type, MkvMQConf conf, MkvMQListener listener) throws MkvException {
		// Unwraps the IMkvType with asMkvType, so a null type throws NullPointerException before
		// the library is reached; the library's result is returned without a wrapper.
		return manager.create(name, type.asMkvType(), conf, listener);
	}
}
