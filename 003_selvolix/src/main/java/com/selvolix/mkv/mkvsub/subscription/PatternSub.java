/*
 * Handler that selects one pattern by name together with every record belonging to it. It is not
 * enabled, so at start it looks the pattern up directly, reports it and its records as ENTER,
 * raises their keep-cache counts when configured and subscribes the pattern. Later publishes go
 * through onObjectReady, which subscribes pattern objects and only tracks matching records.
 */
package com.selvolix.mkv.mkvsub.subscription;

import com.selvolix.mkv.MkvObject;
import com.selvolix.mkv.MkvPattern;
import com.selvolix.mkv.MkvPublishManager;
import com.selvolix.mkv.MkvRecord;
import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.mkvsub.MkvLifecycleStatus;
import com.selvolix.mkv.mkvsub.MkvObjectSubConf;

import java.util.Iterator;

public class PatternSub implements ChainHandler {

	private final String patternName;
	private final MkvObjectSubConf conf;
	private final MkvSubImpl subImpl;

	public PatternSub(MkvSubImpl mkvSubImpl, String name, MkvObjectSubConf conf) {
		this.subImpl = mkvSubImpl;
		this.patternName = name;
		this.conf = conf;
	}

	/**
	 * False makes MkvSubImpl.start call onStart instead of scanning all objects with this handler.
	 */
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
			// Matching records are tracked but not subscribed here; the pattern subscription is
			// the only one this handler makes.
			if (obj.getMkvObjectType() == MkvObjectType.PATTERN) {
				subImpl.subscribePattern((MkvPattern) obj);
			}
		}
	}

	@Override
	public void onStart(MkvPublishManager pm) {
		MkvPattern pat = pm.getMkvPattern(patternName);
		if (pat != null) {
			subImpl.notifyLifecycle(pat, MkvLifecycleStatus.ENTER);// patterns
			// are
			// immediately
			// ready
			if (conf.keepCache()) {
				pat.incrKeepCache();
			}
			// Records are tied to the pattern by identity here, while matches compares pattern
			// names.
			Iterator it = pm.getMkvRecords().iterator();
			while (it.hasNext()) {
				MkvRecord rec = (MkvRecord) it.next();
				if (rec.getPattern() == pat) {
					subImpl.notifyLifecycle(rec, MkvLifecycleStatus.ENTER);
					if (conf.keepCache()) {
						rec.incrKeepCache();
					}
				}
			}
			subImpl.subscribePattern(pat);
		}
	}

	@Override
	public boolean matches(MkvObject obj) {
		if ((obj.getMkvObjectType() == MkvObjectType.PATTERN)
				&& obj.getName().equals(patternName)) {
			return true;
		} else if (obj.getMkvObjectType() == MkvObjectType.RECORD) {
			MkvRecord rec = (MkvRecord) obj;
			// A record matches through its pattern's name, so records of a new pattern object with
			// the same name still match.
			if (rec.getPattern() != null && rec.getPattern().getName().equals(patternName)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void unsubscribe() {
	}
}
