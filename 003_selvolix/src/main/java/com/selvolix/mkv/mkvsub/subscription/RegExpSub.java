/*
 * Handler that selects records whose whole name matches a regular expression. Being enabled, it
 * does no lookup in onStart; MkvSubImpl.start instead passes every existing object through
 * onObjectReady as ENTER, and later publishes arrive as NEW.
 */
package com.selvolix.mkv.mkvsub.subscription;

import com.selvolix.mkv.MkvObject;
import com.selvolix.mkv.MkvPublishManager;
import com.selvolix.mkv.MkvRecord;
import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.mkvsub.MkvLifecycleStatus;
import com.selvolix.mkv.mkvsub.MkvObjectSubConf;

import java.util.regex.Pattern;

public class RegExpSub implements ChainHandler {

	private final Pattern regex;
	private final MkvObjectSubConf conf;
	private final MkvSubImpl subImpl;

	public RegExpSub(MkvSubImpl mkvSubImpl, String name, MkvObjectSubConf conf) {
		this.subImpl = mkvSubImpl;
		// An invalid expression throws PatternSyntaxException here, so addRegExp and addGlob fail
		// at once.
		this.regex = Pattern.compile(name);
		this.conf = conf;
	}

	@Override
	public boolean isEnabled() {
		return true;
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
	}

	@Override
	public boolean matches(MkvObject obj) {
		// matcher().matches() needs the whole name to match, so the expression A.C accepts ABC but
		// not XABC.
		return (obj.getMkvObjectType() == MkvObjectType.RECORD) &&
				regex.matcher(obj.getName()).matches();
	}

	@Override
	public void unsubscribe() {
	}
}
