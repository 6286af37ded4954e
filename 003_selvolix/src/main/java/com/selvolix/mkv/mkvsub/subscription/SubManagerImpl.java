package com.selvolix.mkv.mkvsub.subscription;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.mkvsub.MkvSub;
import com.selvolix.mkv.mkvsub.MkvSubManager;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class SubManagerImpl implements MkvSubManager {

	private final Mkv mkv;

	/**
	 * counter that provides unique Ids for Sub's with no given id
	 */
	static final AtomicLong idCounter = new AtomicLong(0);
	/**
	 * Subscriptions by id; 1000 is only the initial capacity.
	 */
	ConcurrentHashMap<String, MkvSub> subs = new ConcurrentHashMap<String, MkvSub>(1000);

	public SubManagerImpl(Mkv mkv) {
		this.mkv = mkv;
	}

	/**
	 * This will create a new subscription with a generated id and will save it.
	 *
	 * @return This method will return null if the generated id is already in
	 *         use
	 */
	@Override
	public MkvSub createSub() {
		// Ids run "__int_MkvSub_0", "__int_MkvSub_1", and so on. Returns null if a caller has
		// already taken that id explicitly.
		return createSub("__int_MkvSub_" + idCounter.getAndIncrement());
	}

	/**
	 * This will create a new subscription and will save it.
	 *
	 * @param id
	 * @return This method will return null if the passed subscription id is
	 *         already in use
	 * @throws NullPointerException
	 *             if id is null
	 */
	@Override
	public MkvSub createSub(String id) {
		// putIfAbsent makes the check and insert one atomic step; a losing instance is discarded
		// unregistered.
		MkvSub toinsert = new MkvSubImpl(this, mkv, id);
		if (subs.putIfAbsent(id, toinsert) != null) {
			return null;
		}
		return toinsert;
	}

	/**
	 * This will search for a subscription registered with the given id
	 *
	 * @return null if nothing was found
	 */
	@Override
	public MkvSub find(String id) {
		return subs.get(id);
	}

	@Override
	public MkvSub cancel(String id) {
		// Removed before cancel, so the subscription's own unregisterSub finds nothing, or
		// leaves a different subscription under the same id in place.
		MkvSub res = subs.remove(id);
		if (res != null) {
			res.cancel();
		}
		return res;
	}

	public void unregisterSub(MkvSubImpl mkvSubImpl) {
		/*
		 * since the subscription might have been overwritten, the entry is
		 * removed only if it still maps to this subscription
		 */
		subs.remove(mkvSubImpl.getId(), mkvSubImpl);
	}
}
