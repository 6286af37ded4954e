/*
 * Handler that selects a single record by exact name. It is not enabled, so start fetches the
 * record through onStart and reports it as ENTER, while a later publish of that name arrives
 * through onObjectReady as NEW. In both cases the keep-cache count is raised when configured, and
 * the record is subscribed with the subscription's field set unless its pattern already carries
 * the shared listener.
 */
package com.selvolix.mkv.mkvsub.subscription;

import com.selvolix.mkv.MkvObject;
import com.selvolix.mkv.MkvPublishManager;
import com.selvolix.mkv.MkvRecord;
import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.mkvsub.MkvLifecycleStatus;
import com.selvolix.mkv.mkvsub.MkvObjectSubConf;

public class RecordSub implements ChainHandler {

	private final String recordName;
	private final MkvObjectSubConf conf;
	private final MkvSubImpl subImpl;

	public RecordSub(MkvSubImpl mkvSubImpl, String name, MkvObjectSubConf conf) {
		this.subImpl = mkvSubImpl;
		this.recordName = name;
		this.conf = conf;
	}

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public void onObjectReady(MkvObject obj, boolean isnew, boolean dwl) {
		if (matches(obj)) {
			subImpl.notifyLifecycle(obj, isnew ? MkvLifecycleStatus.NEW : MkvLifecycleStatus.ENTER);
			if (conf.keepCache()) {
				obj.incrKeepCache();
			}
			// The cast holds because matches accepts only records.
			subImpl.subscribeNamedRecord(obj.getName(), (MkvRecord) obj);
		}
	}

	@Override
	public void onStart(MkvPublishManager pm) {
		// An absent record is not an error: it is picked up by onObjectReady once it is published.
		MkvRecord rec = pm.getMkvRecord(recordName);
		if (rec != null) {
			subImpl.notifyLifecycle(rec, MkvLifecycleStatus.ENTER); // records
			// are
			// immediately
			// ready
			if (conf.keepCache()) {
				rec.incrKeepCache();
			}
			subImpl.subscribeNamedRecord(rec.getName(), rec);
		}
	}

	@Override
	public boolean matches(MkvObject obj) {
		// Exact, case-sensitive name comparison; patterns and chains never match.
		return ((obj.getMkvObjectType() == MkvObjectType.RECORD) &&
				obj.getName().equals(recordName));
	}

	@Override
	public void unsubscribe() {
	}
}
