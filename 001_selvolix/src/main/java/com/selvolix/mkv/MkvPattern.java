package com.selvolix.mkv;

import com.selvolix.mempools.SIntArrayPool;
import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.events.MkvRecordListener;
import com.selvolix.mkv.exceptions.MkvConnectionException;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvFieldNotFoundException;
import com.selvolix.mkv.exceptions.MkvObjectNotAvailableException;
import com.selvolix.mkv.exceptions.MkvTypeNotFoundException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;
import com.selvolix.utils.Bits;

import java.util.ArrayList;

/**
 * The MkvPattern class implements the functionality of a Pattern in MKV.
 * 
 */

@Keep
@KeepPublicClassMemberNames
public class MkvPattern extends MkvObject {

	/**
	 * Null while the pattern's type is unpublished; setMkvType fills it in later, and
	 * checkValidity rejects subscriptions until then.
	 */
	private MkvType mkvType;
	/**
	 * Keeps the type name as given while mkvType is null, so the "not yet published" error can
	 * still name it.
	 */
	private String typeStr;

	/**
	 * The current MkvSubscribeRecord's registered by the Record's listeners.
	 * Used by MkvSubscribeManager
	 */
	MkvRecordSubscribe[] listeners;

	int[] subscribedFields;

	MkvRecordSubscribe[] connections;

	/**
	 * Creates a new MkvPattern; the type passed must be already published.
	 * 
	 * @param name
	 *            ; it must end with a '.'
	 * @param type
	 *            Must be the name of an already published type.
	 * @throws MkvException
	 */
	public MkvPattern(String name, String type) throws MkvException {
		this(Mkv.getInstance_int(), name, type);
	}

	/**
	 * Used internally to create a local MkvPattern
	 * 
	 * @param mkv
	 * @param name
	 * @param type
	 * @throws MkvException
	 */
	MkvPattern(Mkv mkv, String name, String type) throws MkvException {
		// A locally created pattern has this component as both from and orig, and is stamped with
		// the current time.
		this(mkv, name, mkv.getProperties().component_name, mkv.getProperties().component_name, type, MkvObject.getTimeStamp());
	}

	MkvPattern(Mkv mkv, String name, String from, String orig, String type, int ts) throws MkvException {
		super(mkv, name, from, orig, MkvObjectType.PATTERN, ts);
		if (type == null)
			throw new NullPointerException();
		// Pattern names must end with '.'; anything else is rejected with an MkvException.
		if (!name.endsWith("."))
			throw new MkvException("'" + name + "' does not end with a '.'");
		// May return null when the type is not published yet; the pattern is still created.
		mkvType = mkv.getPublishManager().getMkvType(type);
		if (mkvType == null) {
			typeStr = type;
		} else {
			typeStr = mkvType.getName();
		}
	}

	/**
	 * Subscribe to the fields of this pattern.
	 * 
	 * @throws MkvObjectNotAvailableException
	 *             if the object has been unpublished
	 * @throws MkvTypeNotFoundException
	 *             if the type has not been published
	 */
	public void subscribe(String[] fields, MkvRecordListener lner) throws MkvObjectNotAvailableException, MkvTypeNotFoundException, MkvConnectionException {
		if (fields == null || lner == null)
			throw new NullPointerException();
		checkValidity();

		// The mask comes from SIntArrayPool and goes back in the finally, even when subscribe_int
		// throws, so it must not be kept past this call.
		int[] mask = mkvType.getFieldMask(fields);
		try {
			subscribe_int(lner, mask);
		} finally {
			SIntArrayPool.push(mask);
		}
	}

	/**
	 * Subscribe to the fields of this pattern.
	 * 
	 * @throws MkvObjectNotAvailableException
	 *             if the object has been unpublished
	 * @throws MkvTypeNotFoundException
	 *             if the type has not been published
	 * @throws IndexOutOfBoundsException
	 *             if at least one of the field index is not valid
	 */
	public void subscribe(int[] fields, MkvRecordListener lner) throws MkvObjectNotAvailableException, MkvTypeNotFoundException, MkvConnectionException, IndexOutOfBoundsException {
		if (fields == null || lner == null)
			throw new NullPointerException();
		checkValidity();

		int[] mask = mkvType.getFieldMask(fields);
		try {
			subscribe_int(lner, mask);
		} finally {
			SIntArrayPool.push(mask);
		}
	}

	/**
	 * Subscribe to all the fields of this pattern.
	 * 
	 * @throws MkvObjectNotAvailableException
	 *             if the object has been unpublished
	 * @throws MkvTypeNotFoundException
	 *             if the type has not been published
	 */
	public void subscribe(MkvRecordListener lner) throws MkvObjectNotAvailableException, MkvTypeNotFoundException, MkvConnectionException {
		if (lner == null)
			throw new NullPointerException();
		checkValidity();

		int[] mask = mkvType.getAllFieldMask();
		try {
			subscribe_int(lner, mask);
		} finally {
			SIntArrayPool.push(mask);
		}
	}

	/**
	 * Removes the subscription for the specified fields of this pattern.
	 * 
	 * @throws MkvObjectNotAvailableException
	 *             if the object has been unpublished
	 * @throws MkvTypeNotFoundException
	 *             if the type has not been published
	 */
	public void unsubscribe(String[] fields, MkvRecordListener lner) throws MkvObjectNotAvailableException, MkvTypeNotFoundException, MkvConnectionException {
		if (fields == null || lner == null)
			throw new NullPointerException();
		checkValidity();

		int[] mask = mkvType.getFieldMask(fields);
		try {
			unsubscribe_int(lner, mask);
		} finally {
			SIntArrayPool.push(mask);
		}
	}

	/**
	 * Removes the subscription for the specified fields of this pattern.
	 * 
	 * @throws MkvObjectNotAvailableException
	 *             if the object has been unpublished
	 * @throws MkvTypeNotFoundException
	 *             if the type has not been published
	 */
	public void unsubscribe(int[] fields, MkvRecordListener lner) throws MkvObjectNotAvailableException, MkvTypeNotFoundException, MkvConnectionException {
		if (fields == null || lner == null)
			throw new NullPointerException();
		checkValidity();

		int[] mask = mkvType.getFieldMask(fields);
		try {
			unsubscribe_int(lner, mask);
		} finally {
			SIntArrayPool.push(mask);
		}
	}

	/**
	 * Removes the subscription for all the fields of this pattern.
	 * 
	 * @throws MkvObjectNotAvailableException
	 *             if the object has been unpublished
	 * @throws MkvTypeNotFoundException
	 *             if the type has not been published
	 */
	public void unsubscribe(MkvRecordListener lner) throws MkvObjectNotAvailableException, MkvTypeNotFoundException, MkvConnectionException {
		if (lner == null)
			throw new NullPointerException();
		checkValidity();

		int[] mask = mkvType.getAllFieldMask();
		try {
			unsubscribe_int(lner, mask);
		} finally {
			SIntArrayPool.push(mask);
		}
	}

	/**
	 * Checks run in order: object still published, type known, then the Mkv instance itself.
	 */
	private void checkValidity() throws MkvTypeNotFoundException, MkvObjectNotAvailableException {
		if (!isValid()) {
			throw new MkvObjectNotAvailableException(getName());
		}

		if (mkvType == null)
			throw new MkvTypeNotFoundException("Pattern type [" + typeStr + "] not yet published");

		mkv.checkValidity();
	}

	/**
	 * We must update the statistics in case the object is removed
	 * from the cache
	 * */
	final void setStatOnUnpublish() {
		// Stats were counted only outside routing mode and only if listeners were registered, so
		// only that case is undone here.
		if (!mkv.isRouting() && listeners != null) {
			mkv.getLocalStat().removeSubscribedRec(true);
			mkv.getLocalStat().removeSubscribedFields(true, mkv.getSubscribeManager().fieldSubscribed(this));
		}
	}

	void subscribe_int(MkvRecordListener hndl, int[] mask) throws MkvConnectionException {
		DataEntitlementManager dem = mkv.getEntitlementManager().getDataEntitlementManager();
		// A true result means the entitlement check now owns the request and will finish the
		// subscription later, so nothing is registered here.
		if (dem.subscribe(getName(), hndl, mask)) {
			/*
			 * Begin the entitlement check
			 */
			return;
		}

		subscribe_int_noentcheck(hndl, mask);
	}

	void subscribe_int_noentcheck(MkvRecordListener hndl, int[] mask) throws MkvConnectionException {

		// The mask must hold at least one set bit.
		assert (mask != null && !Bits.isEmpty(mask));
		/*
		 * 0: nothing to forward, 2: extension of an existing subscription
		 */
		int sub_type = mkv.getSubscribeManager().add(this, mask, hndl);
		if (sub_type != 0) {
			try {
				subscribeOut(mask, true, sub_type == 2);
			} catch (MkvConnectionException e) {
				// Rolls back the subscribe manager entry so no listener stays registered without
				// an upstream subscription.
				mkv.getSubscribeManager().del(this, mask, hndl);
				throw e;
			}
		}
	}

	final void subscribeOut(int[] mask, boolean start, boolean isExtension) throws MkvConnectionException {
		if (isLocal()) {
			/**
			 * Local pub: only local Record Listner exist, nothing to do
			 */
			return;
		}

		/**
		 * If the record comes from another Mkv forward the request to the
		 * publishing connection
		 */
		MkvConnection conn = mkv.getPlatform().getConnectionManager().find(getFrom());
		try {
			// Only an inbound connection to the publisher can carry the request. The catch below
			// also turns the failure thrown here into the generic "closed" exception.
			if (conn != null && conn.direction.isIn()) {

				conn.subscribe(this, mask, start);
			} else {
				throw new MkvConnectionException("Not longer connected to [" + getFrom() + "] publisher of [" + getName() + "]");
			}
		} catch (Throwable thw) {
			// On any failure the connection is dropped before the exception reaches the caller.
			if (conn != null)
				conn.removeConnection(thw);

			throw new MkvConnectionException("Connection to [" + getFrom() + "] closed");
		} finally {
			// Runs whether or not forwarding succeeded. A start counts stats only when a connection
			// was found: if it then fails, its removal unpublishes the pattern, which takes them off
			// again. A stop removes them even on failure. An extension adds only its fields, not
			// the record: a mask with 3 bits set adds 3 fields.
			if (start) {
				if (conn != null && !mkv.isRouting()) {
					if (!isExtension)
						mkv.getLocalStat().addSubscribedRec(true);
					mkv.getLocalStat().addSubscribedFields(true, Bits.cntbitset(mask));
				}
			} else {
				if (!mkv.isRouting()) {
					if (!isExtension)
						mkv.getLocalStat().removeSubscribedRec(true);
					mkv.getLocalStat().removeSubscribedFields(true, Bits.cntbitset(mask));
				}

				MkvSubscribeManager sm = mkv.getSubscribeManager();
				// The publish manager is locked before the subscribe manager. deallocCache reads
				// the pattern's records from the first while filtering the second.
				synchronized (mkv.getPublishManager()) {
					synchronized (sm) {
						sm.filterUnsubscribe(this, mask);
						deallocCache(mask);
					}
				}
			}
		}

	}

	void unsubscribe_int(MkvRecordListener hndl, int[] mask) throws MkvConnectionException {
		DataEntitlementManager dem = mkv.getEntitlementManager().getDataEntitlementManager();
		// The result is ignored; the local unsubscribe always goes ahead.
		dem.unsubscribe(getName(), hndl, mask);
		unsubscribe_int_noentcheck(hndl, mask);
	}

	void unsubscribe_int_noentcheck(MkvRecordListener hndl, int[] mask) throws MkvConnectionException {

		assert (mask != null && !Bits.isEmpty(mask));
		/**
		 * If we are not the publisher of the record but we don't have any
		 * listener left we issue a unsubscribe
		 */
		int unsub_type = mkv.getSubscribeManager().del(this, mask, hndl);
		// 0 means nothing to forward. With 2 the record stays subscribed, so only the field count
		// is reduced.
		if (unsub_type != 0)
			subscribeOut(mask, false, unsub_type == 2);
	}

	final void deallocCache(int[] fields) {
		/**
		 * Resetting the cache for all objects under the Pattern
		 */
		MkvSubscribeManager sm = mkv.getSubscribeManager();
		ArrayList recs = mkv.getPublishManager().getPattern(this);
		// Zeroed and the same length as fields. It goes back to the pool in the finally.
		int[] tmpMask = SIntArrayPool.popz(fields.length);
		try {
			for (int i = recs.size() - 1; i >= 0; i--) {
				MkvRecord rec = (MkvRecord) recs.get(i);
				// The requested fields are OR-ed back in on every pass, so each record starts from
				// at least those fields even if the previous pass changed tmpMask.
				Bits.or(fields, tmpMask);
				sm.filterUnsubscribe(rec, tmpMask);
				rec.deallocCache(tmpMask);
			}
		} finally {
			SIntArrayPool.push(tmpMask);
			// The list from getPattern is emptied even when a record throws.
			recs.clear();
		}
	}

	public boolean isSubscribed() {
		return mkv.getSubscribeManager().isSubscribed(this);
	}

	public boolean isRemotelySubscribed() {
		if (getMkvType() == null)
			return false;

		// Sized to the type's field count. It is filled with the fields subscribed through
		// connections and returned to the pool.
		int[] subfields = Bits.pooledAlloc(getMkvType().size());
		try {
			mkv.getSubscribeManager().getConnectionSubscription(this, subfields);
			return !Bits.isEmpty(subfields);
		} finally {
			SIntArrayPool.push(subfields);
		}
	}

	public boolean isSubscribed(int[] indexes) throws IndexOutOfBoundsException {
		if (mkvType == null)
			return false;

		int[] mask = mkvType.getFieldMask(indexes);
		try {
			return mkv.getSubscribeManager().isSubscribed(this, mask);
		} finally {
			SIntArrayPool.push(mask);
		}
	}

	public boolean isRemotelySubscribed(int[] indexes) throws IndexOutOfBoundsException {
		if (mkvType == null)
			return false;

		int[] mask = mkvType.getFieldMask(indexes);

		int[] subfields = Bits.pooledAlloc(getMkvType().size());
		try {
			mkv.getSubscribeManager().getConnectionSubscription(this, subfields);
			return Bits.contains(subfields, mask);
		} finally {
			SIntArrayPool.push(subfields);
			// Both pooled arrays are returned whatever the outcome.
			SIntArrayPool.push(mask);
		}
	}

	public boolean isSubscribed(String[] fields) throws MkvFieldNotFoundException {
		if (mkvType == null)
			return false;

		int[] mask = mkvType.getFieldMask(fields);
		try {
			return mkv.getSubscribeManager().isSubscribed(this, mask);
		} finally {
			SIntArrayPool.push(mask);
		}
	}

	public boolean isRemotelySubscribed(String[] fields) throws MkvFieldNotFoundException {
		if (mkvType == null)
			return false;

		// Field indexes, not a mask; the int[] overload builds the mask.
		int[] indexes = mkvType.getPooledFieldIndexes(fields);
		try {
			return isRemotelySubscribed(indexes);
		} finally {
			SIntArrayPool.push(indexes);
		}
	}

	public boolean isSubscribed(MkvRecordListener lner) {
		return mkv.getSubscribeManager().isSubscribed(this, lner);
	}

	public boolean isSubscribed(MkvRecordListener lner, int[] indexes) throws IndexOutOfBoundsException {
		return mkv.getSubscribeManager().isSubscribed(this, lner, indexes);
	}

	public boolean isSubscribed(MkvRecordListener lner, String[] fields) throws MkvFieldNotFoundException {
		if (mkvType == null)
			return false;

		int[] indexes = mkvType.getPooledFieldIndexes(fields);
		try {
			return mkv.getSubscribeManager().isSubscribed(this, lner, indexes);
		} finally {
			SIntArrayPool.push(indexes);
		}
	}

	public String getType() {
		return typeStr;
	}

	public MkvType getMkvType() {
		return mkvType;
	}

	final void setMkvType(MkvType t) {
		mkvType = t;
		// A null type leaves typeStr unchanged, so getType still names the last known type.
		if (t != null)
			typeStr = t.getName();
	}

	final int getChecksum() {
		if (mkvType != null)
			return mkvType.getChecksum();
		// 0 whenever the type is unknown.
		return 0;
	}

}
