/*
 * Wraps another MkvSubscribeProxy by passing it to the superclass constructor. The two
 * MkvRecord-based update overloads are synchronized on this instance, so those calls run one at a
 * time, while the MkvType overload delegates without locking.
 */
package com.selvolix.mkv.helper;

import com.selvolix.mkv.MkvRecord;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.MkvType;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
class __synchronizedMkvSubscribeProxy extends MkvSubscribeProxy {

	__synchronizedMkvSubscribeProxy(MkvSubscribeProxy proxy) {
		super(proxy);
	}

	public synchronized void update(MkvRecord rec, Object userdata)
			throws MkvException {
		super.update(rec, userdata);
	}

	public synchronized void update(MkvRecord rec, MkvSupply sup,
			Object userdata) throws MkvException {
		super.update(rec, sup, userdata);
	}

	public void update(MkvType t, MkvSupply sup, Object userdata)
			throws MkvException {
		super.update(t, sup, userdata);
	}

}
