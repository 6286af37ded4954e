package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.events.MkvRecordListener;
import com.selvolix.mkv.events.MkvTransactionCallListener;
import com.selvolix.mkv.exceptions.MkvConnectionException;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvFieldNotFoundException;
import com.selvolix.mkv.exceptions.MkvInvalidSupplyException;
import com.selvolix.mkv.exceptions.MkvObjectNotAvailableException;
import com.selvolix.mkv.exceptions.MkvObjectNotLocalException;
import com.selvolix.mkv.exceptions.MkvTypeNotFoundException;
import com.selvolix.mkv.helper.MkvSupplyFactory;
import com.selvolix.mkv.onbehalfof.MkvCallerInfoImpl;
import com.selvolix.pool.IntArrayPool;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepName;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;
import com.selvolix.utils.AsciiBuffer;
import com.selvolix.utils.BinaryReader;
import com.selvolix.utils.BitMaskUtil;
import com.selvolix.utils.MkvDataOutput;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/**
 * A record: a named object of a record type whose values sit in a supply created on first write.
 * The record lock guards the supply, error state and subscriber arrays. Listeners are notified
 * after the lock is released.
 */
@Keep
@KeepPublicClassMemberNames
public class MkvRecord extends MkvObject {
	private MkvType mkvType;
	private boolean queueRecord;
	private String typeName;
	private RecordSupply supply;
	private double lastMutsStamp = 0;
	private int lastTStamp = 0;

	private byte errorCode;
	private AsciiBuffer errorMessage;

	private boolean listenerMarker = false;
	
	SubscriberEntry[] listenerEntries;
	SubscriberEntry[] sharedEntries;
	int[] subscribedMask;
	SubscriberEntry[] connectionEntries;
	
	private MkvPattern pattern;
	private MkvSupply staleSupply;

	private boolean markedFlag = false;
	
	private String mqSubscriber = null;
	
	/**
	 * Precondition for code that uses mkvType directly: the record is valid, its type is known and
	 * the instance is not stopped, checked in that order.
	 */
	void ensureReady() throws MkvObjectNotAvailableException,
			MkvTypeNotFoundException {
		if (!isValid())
			throw new MkvObjectNotAvailableException(getName());
		if (mkvType == null)
			throw new MkvTypeNotFoundException("Record type ["+typeName+"] not yet published");
		this.mkv.checkNotStopped();
	}

	MkvType readyType() throws MkvObjectNotAvailableException,
			MkvTypeNotFoundException {
		// The type is read once into a local, so a concurrent clear cannot turn the returned value
		// into null after the checks.
		final MkvType type = mkvType;
		if (!isValid())
			throw new MkvObjectNotAvailableException(getName());
		if (type == null)
			throw new MkvTypeNotFoundException("Record type ["+typeName+"] not available");
		this.mkv.checkNotStopped();
		return type;
	}

	public MkvRecord(String name, String type) throws MkvException {
		this(Mkv.getStartedInstance(), name, type);
	}

	MkvRecord(Mkv mkv, String name, String type) throws MkvException {
		// Both source and origin are this instance's INIT_TAG, and the revision id comes from
		// nextTimeStamp().
		this(mkv, name, mkv.getProperties().INIT_TAG, mkv.getProperties().INIT_TAG, type, nextTimeStamp());
	}

	MkvRecord(Mkv mkv, String name, String from, String orig, String type,
			int revId) throws MkvException {
		super(mkv, name, from, orig, MkvObjectType.RECORD, revId);
		typeName = type;
		// Queue records are those whose type name ends in ":QUEUE" or ":QUEUE@ENT". For example
		// "A:QUEUE" is one and "A:QUEUE2" is not. A null type name is not.
		queueRecord = typeName != null
				&& (typeName.endsWith(":QUEUE") || typeName
						.endsWith(":QUEUE@ENT"));
	}

	MkvRecord(Mkv mkv, String name, String from, String orig, MkvType type,
			int revId) throws MkvException {
		super(mkv, name, from, orig, MkvObjectType.RECORD, revId);
		// typeName is taken from the type, so type must not be null.
		mkvType = type;
		typeName = type.getName();
		queueRecord = typeName != null
				&& (typeName.endsWith(":QUEUE") || typeName
						.endsWith(":QUEUE@ENT"));
	}

	void checkOwnership(String name, String type) {
		// Checks that a record handed back as owned is fresh: same type object as the publish
		// manager holds, no supply and no values. The assert lines run only with assertions
		// enabled.
		assertOwned(name, MkvObjectType.RECORD);
		assert (getType().equals(type));
		assert(getMkvType() == mkv.getPublishManager().getMkvType(type));
		assert (getSupply() == null);
		assert (getValue(0) == null);
		assert (getValue("f") == null);
	}

	@Override
	public void publish() throws MkvObjectNotLocalException, MkvException {
		// Subscriptions made through a recordset before this record was published are moved onto
		// it first, so publishing keeps them.
		final MkvRecord viaRecordset = mkv.getPublishManager().getRecordsetMember((CharSequence) getName());
		if (viaRecordset != null) {
			 mergeFrom(viaRecordset);
		}
		super.publish();
	}

	@Override
	public void unpublish() throws MkvObjectNotLocalException,
			MkvObjectNotAvailableException {
		super.unpublishInternal(!isQueueRecord());
	}

	final void announceNewFields() {
		int fields = 0;
		
		// The count is read under the lock and the counters updated outside it. Allocation is
		// reported before the fields.
		synchronized (this) {
			if (supply != null)
				fields = supply.fieldCount();
		}
		
		if (fields > 0) {
			notifySupplyAllocated();
			notifyFieldsAdded(fields);
		}
	}

	final void reconcileSubscriptions() {
		int fields = 0;
		
		// Reverses the counters for the cached supply and its fields. The outgoing subscription is
		// cleared only when not routing and local listeners exist.
		if (supply != null) {
			fields = supply.fieldCount();
			
			if (fields > 0) {
				notifySupplyReleased();
				notifyFieldsRemoved(fields);
			}
		}
		if (!mkv.isRouting() && listenerEntries != null) {
			notifyOutgoingCleared(true);
			notifyOutgoingFieldsRemoved(true, mkv.getSubscribeManager().subscribedFieldCount(this));
		}
	}

	final void notifyFieldsAdded(int updFields) {
		mkv.getCopyFromPool().addFields(isLocal(), updFields);
	}

	final void notifyFieldsRemoved(int updFields) {
		mkv.getCopyFromPool().removeFields(isLocal(), updFields);
	}

	final void notifyFieldsUpdated(int updFields) {
		mkv.getCopyFromPool().updateFields(isLocal(), updFields);
	}

	final void notifySupplyAllocated() {
		mkv.getCopyFromPool().addSupply(isLocal());
	}

	final void notifySupplyReleased() {
		mkv.getCopyFromPool().removeSupply(isLocal());
	}

	final void notifyOutgoing(boolean mgr) {
		mkv.getCopyFromPool().addSubscription(mgr);
	}

	final void notifyOutgoingCleared(boolean mgr) {
		mkv.getCopyFromPool().removeSubscription(mgr);
	}

	final void notifyOutgoingFieldsAdded(boolean mgr, int updFields) {
		mkv.getCopyFromPool().addSubscribedFields(mgr, updFields);
	}

	final void notifyOutgoingFieldsRemoved(boolean mgr, int updFields) {
		mkv.getCopyFromPool().removeSubscribedFields(mgr, updFields);
	}
	
	final void notifyMarked() {
		mkv.getCopyFromPool().markSent();
	}

	final RecordSupply currentSupply() {
		return supply;
	}

	final synchronized int writeTo(MkvDataOutput out, int[] mask, int maxsize)
			throws MkvException {
		if (supply != null)
			return supply.readFrom(out, mask, maxsize);

		// Without cached values the caller's mask is cleared so it names no fields, and 0 is
		// returned.
		BitMaskUtil.clearAllFrom(mask, 0);
		return 0;
	}

	final synchronized int writeDeltaTo(int[] mask, BinaryReader data,
			boolean isRecordSet) throws IOException {
		// nothing to keep when nobody listens to this record
		if (!mkv.isBridging() && !isRecordSet && listenerEntries == null
				&& (pattern == null || pattern.subscriptionSlots == null))
			return 0;

		// The field count before and after shows how many fields were new to the supply. Example:
		// 3 fields cached before and 4 after reports one added field on top of the updated count.
		ensureSupply();
		final int before = supply.fieldCount();
		final int count = supply.writeDelta(mask, subscribedMask, data);
		final int after = supply.fieldCount();

		// Statistics track only valid records. An invalid record is still written but not counted.
		if (isValid()) {
			if (count > 0) {
				notifyFieldsUpdated(count);
			}
			if (after - before>0) {
				notifyFieldsAdded(after-before);
			}
		}

		return count;
	}

	final synchronized int applyValues(int[] fields, Object[] values,
			int[] set_mask) {
		ensureSupply();
		final int before = supply.fieldCount();
		final int count = supply.readValues(fields, values, set_mask);
		final int after = supply.fieldCount();
			
		if (isValid()) {
			if (count > 0) {
				notifyFieldsUpdated(count);
			}
			if (after - before>0) {
				notifyFieldsAdded(after-before);
			}
		}
		
		// The MUTS stamp moves to the current time only when at least one field was written.
		if (count > 0) {
			updateMuts(Mkv.currentTimeMillis());
		}	
		return count;
	}

	final synchronized int applySupply(MkvSupply values, int[] set_mask)
			throws MkvInvalidSupplyException {
		ensureSupply();
		final int before = supply.fieldCount();
		final int count = supply.copyFrom(values, set_mask);
		final int after = supply.fieldCount();
		
		if (isValid()) {
			if (count > 0) {
				notifyFieldsUpdated(count);
			}
			if (after - before>0) {
				notifyFieldsAdded(after-before);
			}
		}
		
		if (count > 0) {
			updateMuts(Mkv.currentTimeMillis());
		}
		return count;
	}

	final void ensureSupply() {
		if (supply == null) {
			// Requires mkvType to be set. A new supply supersedes any stale one, so the stale one
			// is dropped.
			supply = mkvType.createCursor();
			staleSupply = null;
			// Allocation is counted only for valid records, in the same way as the release in
			// clearSupply and removeFields.
			if (isValid())
				notifySupplyAllocated();
		}
	}

	final synchronized void clearSupply() {
		if (supply != null) {
			// The field count is read before clearAll so the removed count reflects what was
			// cached.
			final int fieldSet = supply.fieldCount();
			
			supply.clearAll();
			supply = null;
			
			if (isValid()) {
				notifySupplyReleased();
				notifyFieldsRemoved(fieldSet);
			}
		}
	}

	final synchronized void removeFields(int[] fieldSet) {
		if (supply != null) {
			final int before = supply.fieldCount();
			
			supply.addFields(fieldSet);
			
			final int after = supply.fieldCount();
			
			if (isValid()) {
				if (before-after>0) {
					notifyFieldsRemoved(before-after);
				}
				if (after==0) {
					notifySupplyReleased();
				}
			}
			
			// Once no field remains, the supply is discarded and the error state reset to code 0
			// with no message, so a later supply starts clean.
			if (after == 0) {
				errorCode = 0;
				errorMessage = null;
				supply = null;
			}
		}
	}

	final boolean resetTarget(SupplyTarget n, int[] supplyMask, int[] overMask,
			boolean useChanges, boolean checkErrors) {
		// False when there is no supply, target or override mask.
		if (supply != null && n != null && overMask != null)
			return n.reset(supply, supplyMask, overMask, useChanges, checkErrors);
		else
			return false;
	}

	final boolean hasAnyFields(int[] mask) {
		if (supply == null)
			return false;
		else
			return supply.hasAnyOf(mask);
	}

	final boolean hasAllFields(int[] mask) {
		// Without a supply this is false, even for an empty mask.
		if (supply == null)
			return false;
		else
			return supply.containsAll(mask);
	}

	final boolean hasFieldIn(int[] mask) {
		if (supply == null)
			return false;
		else
			return supply.intersects(mask);
	}

	/**
	 * Returns the live supply, not a copy. It is null before the first write and after a clear.
	 */
	public MkvSupply getSupply() {
		return supply;
	}
	
	public MkvSupply getStaleSupply() {
		return staleSupply;
	}
	
	synchronized void detachSupply() {
		// The current values stay readable through getStaleSupply while the next write allocates a
		// fresh supply. ensureSupply then drops the stale one.
		staleSupply = supply;
		supply = null;
	}
	
	synchronized void copyStaleFrom(MkvRecord mkvRecord) {
		staleSupply = mkvRecord.staleSupply;
	}

	public MkvValue getValue(String field) {
		// Without a type there is no index to look up, so the result is null.
		if (mkvType == null)
			return null;
		return getValue(mkvType.getFieldIndex(field));
	}

	/**
	 * Returns null when nothing is cached, the field is unset, its type code is outside 0 to 4, or
	 * reading fails. Codes 3 and 4 read an int and wrap it as a date and a time.
	 */
	public MkvValue getValue(int ind) {
		if (supply == null || !supply.isSet(ind))
			return null;

		try {
			switch (supply.getType(ind).intValue()) {
				case 0 :
					return MkvValue.create(supply.getString(ind));
				case 1 :
					return MkvValue.create(supply.getDouble(ind));
				case 2 :
					return MkvValue.create(supply.getInt(ind));
				case 3 :
					return MkvValue.createAsDate(supply.getInt(ind));
				case 4 :
					return MkvValue.createAsTime(supply.getInt(ind));
				default :
					return null;
			}
		} catch (MkvException e) {
			return null;
		}
	}

	public MkvSupply cloneSupply() {
		// Null when nothing is cached.
		if (supply != null)
			return (MkvSupply) supply.clone();
		return null;
	}

	public String getType() {
		return typeName;
	}

	public boolean isQueueRecord() {
		return queueRecord;
	}

	public MkvType getMkvType() {
		return mkvType;
	}

	final synchronized void setMkvType(MkvType t) {
		// A type is replaced only when none is set or the current one is sealed. Null always
		// clears mkvType, but typeName and queueRecord then keep their last values.
		if (mkvType == null || mkvType.isSealed()) {
			mkvType = t;
			if (t != null) {
				typeName = t.getName();
				queueRecord = typeName != null
						&& (typeName.endsWith(":QUEUE") || typeName
								.endsWith(":QUEUE@ENT"));
			}
		}
		if (t == null)
			mkvType = null;
	}

	/** @deprecated Use MUTS stamps.
	  * @see #getLastMUTStamp
	  */
	@Deprecated
	public int getLastTStamp() {
		return lastTStamp;
	}

	/**
	 * Last update time of this record, as a MUTS stamp.
	 */
	final public double getLastMUTStamp() {
		return lastMutsStamp;
	}

	final void setLastTStamp(int lastTStamp) {
		this.lastTStamp = lastTStamp;
	}

	final void setLastMuts(double lastMuts) {
		this.lastMutsStamp = lastMuts;
	}

	final void updateMuts(double muts) {
		this.lastMutsStamp = muts;
		// Keeps the integer stamp in step with the MUTS stamp.
		this.lastTStamp = PrivateMkvProxy.getMkvSupplyTimeStamp(mkv).fromMUTS(muts);
	}

	final public double getLastMUTStampExt() {
		double ts;
	
		ts = getLastMUTStamp();
		// When the MUTS stamp is 0, the integer stamp is converted to MUTS instead.
		if (ts == 0) {
			ts = PrivateMkvProxy.getMkvSupplyTimeStamp(mkv).toMUTS(getLastTStamp());
		}
		
		return ts;
	}

	public void supply(String[] fields, Object[] values)
			throws MkvObjectNotAvailableException, MkvTypeNotFoundException,
			MkvInvalidSupplyException {
		if (fields == null || values == null)
			throw new NullPointerException();

		ensureReady();

		// The index array comes from IntArrayPool and goes back in the finally, even if the supply
		// fails.
		final int[] indexes = mkvType.resolveFieldIndexes(fields);
		try {
			supply(indexes, values);
		} finally {
			IntArrayPool.release(indexes);
		}
	}

	private void checkStringType(Object val, int idx) throws MkvInvalidSupplyException {
		if (!(val instanceof CharSequence)
				&& !(val instanceof StringValueType))
			throw new MkvInvalidSupplyException(
					"Type at index " + idx + " not compatible");
	}

	private void checkRealType(Object val, int idx) throws MkvInvalidSupplyException {
		if (!(val instanceof Double)
				&& !(val instanceof DoubleValueType))
			throw new MkvInvalidSupplyException(
					"Type at index " + idx + " not compatible");
	}

	private void checkIntType(Object val, int idx) throws MkvInvalidSupplyException {
		if (!(val instanceof Integer)
				&& !(val instanceof IntValueType))
			throw new MkvInvalidSupplyException(
					"Type at index " + idx + " not compatible");
	}

	private void checkDateType(Object val, int idx) throws MkvInvalidSupplyException {
		if (!(val instanceof Integer)
				&& !(val instanceof IntValueType)
				&& !(val instanceof Date)
				&& !(val instanceof Calendar))
			throw new MkvInvalidSupplyException(
					"Type at index " + idx + " not compatible");
	}

	public void supply(int[] fields, Object[] values)
			throws MkvObjectNotAvailableException, MkvTypeNotFoundException,
			MkvObjectNotLocalException, MkvInvalidSupplyException {
		if (fields == null || values == null)
			throw new NullPointerException();

		if (!isLocal())
			throw new MkvObjectNotLocalException(getName());

		ensureReady();

		// The arrays must pair up one to one and must not be empty.
		if (fields.length != values.length || fields.length == 0)
			throw new MkvInvalidSupplyException("Wrong parameters lengths");

		// Every entry is checked before anything is written. One bad index, null or mistyped value
		// rejects the whole call and leaves the record unchanged.
		for (int i = fields.length - 1; i >= 0; i--) {
			final int idx = fields[i];
			final Object val = values[i];
			if (idx < 0 || idx >= mkvType.size())
				throw new MkvInvalidSupplyException("index " + idx
						+ " out of range");

			if (val == null)
				throw new NullPointerException();

			switch (mkvType.getFieldType(idx).intValue())
			{
				case 0 :
					checkStringType(val,idx);
					break;
				case 1 :
					checkRealType(val,idx);
					break;
				case 2 :
					checkIntType(val,idx);
					break;
				// Date and time fields accept an int or IntValueType as well as Date and Calendar.
				case 3 :
					checkDateType(val,idx);
					break;
				case 4 :
					checkDateType(val,idx);
					break;
				// Fields with any other type code are accepted without a check.
				default:
					break;
			}
		}

		final int[] set_mask = IntArrayPool.getCopy(mkvType.masksize());
		try {
			final int count = applyValues(fields, values, set_mask);

			// Listeners hear only of calls that wrote at least one field. set_mask names the
			// fields written.
			if (count > 0) {
				notifyListeners(set_mask, false, false);
			}
		} finally {
			IntArrayPool.release(set_mask);
		}
	}

	public void supply(MkvSupply sup) throws MkvObjectNotAvailableException,
			MkvTypeNotFoundException, MkvFieldNotFoundException,
			MkvObjectNotLocalException, MkvInvalidSupplyException {
		if (sup == null)
			throw new NullPointerException();

		if (!isLocal())
			throw new MkvObjectNotLocalException(getName());

		ensureReady();

		// l stays -1 when the supply has no set field, which is rejected after the type check.
		int l = -1;

		try {
			for (int i = sup.firstIndex(); i >= 0; i = sup.nextIndex(i)) {
				l = i;
				if (!mkvType.getFieldType(i).isCompatible(sup.getType(i)))
					throw new MkvInvalidSupplyException("Type at index " + i
							+ " not compatible");
			}
		} catch (MkvException e) {
			throw new MkvInvalidSupplyException("Malformed Supply", e);
		}
		if (l == -1) {
			throw new MkvInvalidSupplyException("No field set");
		}

		final int[] set_mask = IntArrayPool.getCopy(mkvType.masksize());
		boolean iserrchanged = false;
		try {
			int count;
			
			synchronized (this)
			{
				count = applySupply(sup, set_mask);
				
				// A successful supply clears any earlier error under the same lock as the values.
				iserrchanged = setErrorState((byte) 0, "");
			}

			// An error cleared with no field change still notifies, so subscribers learn the
			// record recovered.
			if (count > 0 || (iserrchanged)) {
				notifyListeners(set_mask, false, iserrchanged);
			}
		} finally {
			IntArrayPool.release(set_mask);
		}
	}

	synchronized boolean setErrorState(byte code, CharSequence error)
	{
		// The code is compared before it is assigned. A null message counts as empty. Returns true
		// if either the code or the message text changed.
		final boolean changed = code != errorCode;

		errorCode = code;
		if (error == null)
		{
			error = "";
		}

		if (errorMessage == null)
		{
			// The buffer is created on first use, sized to the first message.
			errorMessage = new AsciiBuffer(error.length());
		}

		return errorMessage.setIfChanged(error) || changed;
	}
	
	synchronized boolean setErrorAndDrop(byte code, CharSequence error)
	{
		boolean res = setErrorState(code, error);
		// error code 2 drops the cached values
		if (code == 2)
		{
			clearSupply();
		}
		return res;
	}
	
	public void supplyError(byte code, String error) throws MkvException {
		// A null message is rejected here, though setErrorState would take it as empty.
		if (error == null)
			throw new NullPointerException();

		if (!isLocal())
			throw new MkvObjectNotLocalException(getName());

		if (setErrorAndDrop(code, error))
		{
			// An empty mask tells subscribers that only the error state changed.
			notifyListeners(new int[0], false, true);
		}
	}

	final synchronized boolean appendMaskDiff(int[] duplicatedMask, StringBuilder sb) {
		// True when both masks exist and share a field. Otherwise the subscribed mask is appended
		// to sb in binary.
		boolean res = duplicatedMask != null && subscribedMask != null &&
                  BitMaskUtil.intersects(duplicatedMask, subscribedMask);
		if (!res)
			sb.append(BitMaskUtil.toBinaryString(subscribedMask));
		return res;
	}

	final int supplyInternal(int[] mask, BinaryReader data, boolean snapshot,
			byte errcode, AsciiBuffer errstr, boolean isRecordset)
			throws MkvObjectNotAvailableException, MkvTypeNotFoundException,
			MkvFieldNotFoundException, MkvObjectNotLocalException,
			MkvInvalidSupplyException, IOException {
		String supdet = null;
		boolean iserrchanged = false;
		int count;

		// The delta and the error state are applied under one lock, so a reader never sees new
		// values beside the old error.
		synchronized (this)
		{
			count = writeDeltaTo(mask, data, isRecordset);
			
			// An error code of 2 in the same message also drops the values that were just written.
			iserrchanged = setErrorAndDrop(errcode, errstr);
			
			if (mkv.isLogLevelOrTraced(-1, this))
			{
				supdet = MkvRecordImpl.describe(getMkvType(),
						getSupply(), false, snapshot, mask, mask);
			}
		}

		if (mkv.isLogLevelOrTraced(-1, this))
		{
			mkv.log.add("PSH::SUP " + getName() + " <-- " + getFrom() + " "
					+ (supdet != null ? supdet : ""));
		}

		// Recordset members are not notified here. Otherwise only written fields or a changed
		// error state trigger notification, after the lock is released.
		if (!isRecordset && (count > 0 || (iserrchanged)))
		{
			notifyListeners(mask, snapshot, iserrchanged);
		}
			
		return count;
	}
	
	void supplyFromRecord(MkvRecord rec, MkvSupply sup)
            throws MkvObjectNotAvailableException, MkvTypeNotFoundException,
            MkvFieldNotFoundException, MkvObjectNotLocalException,
            MkvInvalidSupplyException {
		// sup must be a SupplyTarget, or the cast throws. A target without changes returns before
		// any mask is taken.
		SupplyTarget sup_not = (SupplyTarget) sup;
		int[] set_mask = null;
		if (!sup_not.hasChanges())
			return;
	
		try
		{
			set_mask = BitMaskUtil.allocateMask(mkvType.size());
							
			int count = 0;
			synchronized (this) {
				count = applySupply(sup, set_mask);
				// The stamps are copied from the source record instead of taken from the clock, so
				// this record carries the source's update time.
				setLastTStamp(rec.getLastTStamp());
				setLastMuts(rec.getLastMUTStamp());
			}
	
			if (count > 0) {
				notifyListeners(set_mask, sup_not.isSnapshot(), false);
			}
		}
		finally
		{
			if (set_mask != null)
			{
				IntArrayPool.release(set_mask);
			}
		}
	}
	
	final int supplyRecordsetMember(AsciiBuffer obj, BinaryReader data, int[] mask,
			byte objtype, byte snapshot, int tstamp, byte errcode, AsciiBuffer errstr,
			int checksum, byte actualtype, int obj_id, double muts)
			throws MkvObjectNotAvailableException, MkvTypeNotFoundException,
			MkvFieldNotFoundException, MkvObjectNotLocalException,
			MkvInvalidSupplyException, IOException {
		// The returned count is the number of fields in the incoming mask, not the number that
		// changed, since no cached supply is updated here.
		int count = BitMaskUtil.cardinality(mask);

		if (mkv.isLogLevelOrTraced(-1, this))
		{
			final MkvSupply supply = null;
			final String supdet = MkvRecordImpl.describe(getMkvType(),
                                       supply, false, true, mask, mask);

			mkv.log.add("PSH::SUP [RECORDSET] " + obj.toString() + " <-- " + getFrom() + " " +
                    (supdet != null ? supdet : ""));

		}
				
		boolean hasSent = false;
		SubscriberEntry[] subs;
		
		synchronized (this)
		{
			subs = connectionEntries;
		}
		
		final int pos = data.getPosition();
		PlatformConnection.ConnTimestamp.acquire();
		if (subs != null)
		{
			// The delta is decoded once into a scratch record that is not kept. Each connection is
			// then supplied from it with its own mask.
			MkvRecordImpl supply = new MkvRecordImpl(getMkvType(), mkv);
			supply.writeDelta(mask, mask, data);

			final int[] msk = IntArrayPool.getCopy(mask.length);
			try {
				for (int i = 0; i < subs.length; ++i)
				{
					PlatformConnection conn = (PlatformConnection) subs[i].getHandle();
					if (conn != null)
					{
						try
						{
							// msk is refilled from the subscriber's mask for every connection, so
							// filtering for one connection does not carry over to the next.
							System.arraycopy(subs[i].getMask(), 0, msk, 0, msk.length);
							BitMaskUtil.andAssign(mask, msk);
							if (mkv.isLogLevelOrTraced(-1, this))
							{
								mkv.log.add("PSH::SUP [RECORDSET] " + obj.toString() + " --> "
									+ conn.getRemoteComponent() + " [mask="
									+ BitMaskUtil.toBinaryString(msk) + "]");
							}
							conn.supplyRecordset(obj, supply, msk, objtype, snapshot, tstamp,
									errcode, errstr, checksum, actualtype, obj_id, muts, "", null, this);
							// rewind so the next connection reads the same data
							data.setPosition(pos);
						}
						catch (MkvException e)
						{
							throw new MkvInvalidSupplyException("Malformed Supply", e);
						}
						catch (IOException e)
						{
							// An I/O failure breaks only that connection. A malformed supply
							// aborts the remaining connections.
							conn.onConnectionBroken(e);
						}
					}
				}
			} finally {
				IntArrayPool.release(msk);
			}
		}
		
		if (hasSent)
		{
			notifyMarked();
		}
		return count;
	}

	final void notifyListeners(int[] mask, boolean snapshot, boolean errchanged) throws
			MkvInvalidSupplyException {
		// An invalid record gets no notification at all, not even to global listeners. The skip is
		// logged only at level 10 or when traced.
		if (!isValid()) {
			if (mkv.isLogLevelOrTraced(10, this)) {
				mkv.log.add(100, "PSH::Supply [SKIPPED] "
						+ getName() + " --> ALL [object not valid]");
			}
			return;
		}

		// Global listeners are called synchronously on the supplying thread with a pooled buffer.
		// The finally releases it even if a listener throws.
		if (!mkv.getGlobalEventListners().isEmpty())
		{
			SupplyTarget tonotify = null;
			
			try
			{
				tonotify = MkvSubscribeManager.acquireNotifyBuffer();
				
				if (resetTarget(tonotify, mask, mask, snapshot, false))
				{
					for (GlobalEventListener g : mkv.getGlobalEventListners())
					{
						g.onUpdate(this, tonotify, snapshot);
					}
				}
			}
			finally
			{
				if (tonotify != null)
				{
					MkvSubscribeManager.releaseNotifyBuffer(tonotify);
				}
			}
		}

		// Local subscribers are not called here. The supply is handed to the scheduler and
		// delivered later. Nothing is scheduled while routing or while the record is being
		// unpublished.
		if (!mkv.isRouting() && isSubscribed() && !unpublishing)
		{
			mkv.scheduler.scheduleSupply(
					mkv.getSubscribeManager(), this, mask, snapshot);
			if (mkv.isLogEnabled(-1)) {
				mkv.log.add(-1,
					"PSH:OUT-OF-STACK INFO Delayed supply notification for record: " +
							getName() + " handler: <local> Mask: " +
								BitMaskUtil.toBinaryString(mask));
			}
		}
		
		boolean hasSent = false;
		
		final MkvPattern pat = getPattern();
		SubscriberEntry[] subs;
		
		// The connection array is read under the lock and iterated without it, so remote sends do
		// not hold the record lock.
		synchronized (this)
		{
			subs = connectionEntries;
		}
		PlatformConnection.ConnTimestamp now = PlatformConnection.ConnTimestamp.acquire();
		
		if (subs!=null)
		{
			// per remote component supply;
			for (int i = 0; i < subs.length; ++i)
			{
				PlatformConnection conn = (PlatformConnection) subs[i].getHandle();
				if (conn != null)
				{
					try
					{
						hasSent |= conn.supplyRecord(this, mask, snapshot, now, errchanged);
					}
					catch (MkvException e)
					{
						throw new MkvInvalidSupplyException("Malformed Supply", e);
					}
					catch (IOException e)
					{
						conn.onConnectionBroken(e);
					}
				}
			}
		}

		if (pat!=null)
		{
			SubscriberEntry[] pat_subs;
			
			synchronized (pat)
			{
				pat_subs = pat.pendingSlots;
			}
			
			// supply also the pattern's pending connections not already served above
			if (pat_subs != null)
			{
				for (int i = 0; i < pat_subs.length; ++i)
				{
					PlatformConnection conn = (PlatformConnection) pat_subs[i].getHandle();
					// A pending pattern connection that already has an entry for this record was
					// served above. It is skipped so it is not supplied twice.
					if (subs == null || SubscriberLookup.findEntry(subs, conn) == null)
					{
						try
						{
							hasSent |= conn.supplyRecord(this, mask, snapshot, now, errchanged);
						}
						catch (MkvException e)
						{
							throw new MkvInvalidSupplyException("Malformed Supply", e);
						}
						catch (IOException e)
						{
							conn.onConnectionBroken(e);
						}
					}
				}
			}
		}

		// The marked counter moves once per notification, however many connections sent.
		if (hasSent)
		{
			notifyMarked();
		}					
	}

	/**
	 * <p>
	 * Returns whether the record is subscribed to either locally or by at least
	 * one remote component.
	 * </p>
	 * 
	 * @return true if there are subscribers, false otherwise
	 */
	public boolean isSubscribed() {
		// Either local record listeners or listeners on this record's pattern count.
		return mkv.getSubscribeManager().hasRecordListeners(this)
				|| hasPatternSubscription();
	}
	
	boolean hasPatternSubscription() {
		return null != getPattern()
				&& mkv.getSubscribeManager().hasPatternListeners(getPattern());
	}

	/**
	 * <p>
	 * Returns whether the record is subscribed to by at least one remote
	 * component.
	 * </p>
	 * 
	 * @return true if there are remote subscribers, false otherwise
	 */
	public boolean isRemotelySubscribed() {
		if (getMkvType() == null)
			return false;
		// Builds the union of the recordset and pattern subscribed masks in a scratch mask. Any
		// set bit means a remote subscriber. Without a type the answer is false.
		final int[] subfields = BitMaskUtil.allocateMask(getMkvType().size());		
		try
		{
			mkv.getSubscribeManager().updateRecordsetMask(this, subfields);
			if (pattern != null) {
				mkv.getSubscribeManager().updatePatternMask(pattern, subfields);
			}
			return !BitMaskUtil.isEmpty(subfields);
		}
		finally
		{
			IntArrayPool.release(subfields);
		}
	}

	/**
	 * <p>
	 * Returns whether all the fields specified are subscribed by a local
	 * listener.
	 * </p>
	 * 
	 * @param fieldIndexes
	 *            an array containing the indexes of the fields
	 * @return true if all of the fields are subscribed, false otherwise
	 * @throws IndexOutOfBoundsException
	 *             if any of the indexes is out of range
	 */
	public boolean isSubscribed(int[] fieldIndexes)
			throws IndexOutOfBoundsException {
		if (mkvType == null)
			return false;
		final int[] mask = mkvType.getIndexMask(fieldIndexes);
		try
		{
			return mkv.getSubscribeManager().isRecordMaskFull(this, mask);
		}
		finally
		{
			IntArrayPool.release(mask);
		}
	}

	/**
	 * <p>
	 * Returns whether all the fields specified are subscribed by at least one
	 * remote component.
	 * </p>
	 * 
	 * @param fieldIndexes
	 *            an array containing the indexes of the fields
	 * @return true if all of the fields are subscribed, false otherwise
	 * @throws IndexOutOfBoundsException
	 *             if any of the indexes is out of range
	 */
	public boolean isRemotelySubscribed(int[] fieldIndexes)
			throws IndexOutOfBoundsException {
		if (mkvType == null)
			return false;
		final int[] mask = mkvType.getIndexMask(fieldIndexes);
		final int[] subfields = BitMaskUtil.allocateMask(getMkvType().size());
		try
		{
			mkv.getSubscribeManager().updateRecordsetMask(this, subfields);
			if (pattern != null) {
				mkv.getSubscribeManager().updatePatternMask(pattern, subfields);
			}
			// True only if every requested field appears in the union.
			return BitMaskUtil.containsAll(subfields, mask);
		}
		finally
		{
			IntArrayPool.release(subfields);
			IntArrayPool.release(mask);
		}
	}

	/**
	 * <p>
	 * Returns whether any of the fields specified is subscribed by at least one
	 * remote component.
	 * </p>
	 * 
	 * @param fieldIndexes
	 *            an array containing the indexes of the fields
	 * @return true if any of the fields is subscribed, false otherwise
	 * @throws IndexOutOfBoundsException
	 *             if any of the indexes is out of range
	 */
	public boolean isAnyRemotelySubscribed(int[] fieldIndexes)
			throws IndexOutOfBoundsException {
		if (mkvType == null)
			return false;
		final int[] mask = mkvType.getIndexMask(fieldIndexes);
		final int[] subfields = BitMaskUtil.allocateMask(getMkvType().size());
		try
		{
			mkv.getSubscribeManager().updateRecordsetMask(this, subfields);
			if (pattern != null) {
				mkv.getSubscribeManager().updatePatternMask(pattern, subfields);
			}
			// True if any requested field appears in the union.
			return BitMaskUtil.intersects(subfields, mask);
		}
		finally
		{
			IntArrayPool.release(subfields);
			IntArrayPool.release(mask);
		}
	}

	/**
	 * <p>
	 * Returns whether all the fields specified are subscribed by a local
	 * listener.
	 * </p>
	 * 
	 * @param fields
	 *            an array containing the names of the fields
	 * @return true if all the fields are subscribed, false otherwise
	 * @throws MkvFieldNotFoundException
	 *             if the record type does not contain any of the fields
	 */
	public boolean isSubscribed(String[] fields) throws MkvFieldNotFoundException {
		if (mkvType == null)
			return false;
		final int[] mask = mkvType.getFieldMask(fields);
		try
		{
			return mkv.getSubscribeManager().isRecordMaskFull(this, mask);
		}
		finally
		{
			IntArrayPool.release(mask);
		}
	}

	/**
	 * <p>
	 * Returns whether all the fields specified are subscribed by at least one
	 * remote component.
	 * </p>
	 * 
	 * @param fields
	 *            an array containing the names of the fields
	 * @return true if all of the fields are subscribed, false otherwise
	 * @throws MkvFieldNotFoundException
	 *             if the record type does not contain any of the fields
	 */
	public boolean isRemotelySubscribed(String[] fields)
			throws MkvFieldNotFoundException {
		if (mkvType == null)
			return false;
		// Names are resolved to indexes and the index overload builds the mask. Both arrays go
		// back to the pool.
		int[] mask = mkvType.resolveFieldIndexes(fields);
		try {
			return isRemotelySubscribed(mask);
		} finally {
			IntArrayPool.release(mask);
		}
	}

    /**
	 * <p>
	 * Returns whether any of the fields specified is subscribed by at least one
	 * remote component.
	 * </p>
	 * 
	 * @param fields
	 *            an array containing the names of the fields
	 * @return true if any of the fields is subscribed, false otherwise
	 * @throws MkvFieldNotFoundException
	 *             if the record type does not contain any of the fields
	 */
	public boolean isAnyRemotelySubscribed(String[] fields)
			throws MkvFieldNotFoundException {
		if (mkvType == null)
			return false;
		int[] mask = mkvType.resolveFieldIndexes(fields);
		try {
			return isAnyRemotelySubscribed(mask);
		} finally {
			IntArrayPool.release(mask);
		}
	}

	/**
	 * <p>
	 * Returns whether the specified listener is subscribed to the record.
	 * </p>
	 * 
	 * @param lner
	 *            the listener to check the subscription
	 * @return true if the listener is subscribed, false otherwise
	 * @see #subscribe(MkvRecordListener)
	 */
	public boolean isSubscribed(MkvRecordListener lner) {
		return mkv.getSubscribeManager().removeRecordHandler(this, lner);
	}

	/**
	 * <p>
	 * Returns whether all the fields specified are subscribed by the specified
	 * local listener.
	 * </p>
	 * 
	 * @param lner
	 *            the listener to check the subscription
	 * @param fieldIndexes
	 *            an array containing the indexes of the fields
	 * @return true if all of the fields are subscribed, false otherwise
	 * @throws IndexOutOfBoundsException
	 *             if any of the indexes is out of range
	 */
	public boolean isSubscribed(MkvRecordListener lner, int[] fieldIndexes)
			throws IndexOutOfBoundsException {
		return mkv.getSubscribeManager().isSubscribedToIndexes(this, lner, fieldIndexes);
	}
	
	/**
	 * <p>
	 * Returns whether all the fields specified are subscribed by the specified
	 * local listener.
	 * </p>
	 * 
	 * @param lner
	 *            the listener to check the subscription
	 * @param fields
	 *            an array containing the names of the fields
	 * @return true if all the fields are subscribed, false otherwise
	 * @throws MkvFieldNotFoundException
	 *             if the record type does not contain any of the fields
	 */
	public boolean isSubscribed(MkvRecordListener lner, String[] fields)
			throws MkvFieldNotFoundException {
		if (mkvType == null)
			return false;
		final int[] indexes = mkvType.resolveFieldIndexes(fields);
		try
		{
			return mkv.getSubscribeManager().isSubscribedToIndexes(this, lner, indexes);
		}
		finally
		{
			IntArrayPool.release(indexes);
		}
	}	
	
	final void sendSubscription(int[] mask, boolean isSubscribe,
			boolean newObject, boolean isRecordset, String subscribedComponent)
			throws MkvConnectionException
	{
		if (isLocal())
			return;

		final PlatformConnection conn = mkv.getPlatform().getConnectionManager().findConnection(getFrom());

		// Both the missing-connection case and any failure of the send end in the catch below. It
		// marks a found connection broken and rethrows one "closed" exception, so the caller never
		// sees the first message.
		try
		{
			// Only an inbound connection to the publisher named by getFrom() can carry the
			// subscription.
			if (conn != null
					&& conn.direction.isIn())
			{
				conn.subscribeRecord(this, mask, isSubscribe, newObject, isRecordset, subscribedComponent);
				mkv.getEventDispatcher().notifySubscription(null, this, mask, isSubscribe);
			}
			else
			{
				throw new MkvConnectionException(
						"No longer connected to [" + getFrom()
								+ "] publisher of ["
								+ getName() + "]");
			}
		}
		catch (Throwable thw)
		{
			if (conn != null)
				conn.onConnectionBroken(thw);
			throw new MkvConnectionException("Connection to [" + getFrom()
					+ "] closed");
		} finally {
			// This block runs whether the send succeeded or threw, so the outgoing counters and,
			// on unsubscribe, the local field cleanup always happen. When newObject is true only
			// the field count is added, not a subscription.
			if (isSubscribe)
			{
				if (!mkv.isRouting())
				{
					if (!newObject) {
						notifyOutgoing(true);
					}
					notifyOutgoingFieldsAdded(true, BitMaskUtil.cardinality(mask));
				}
			}
			else
			{
				finishUnsubscribe(newObject, mask);
			}
		}
	}

	void finishUnsubscribe(boolean newObject, int[] mask)
	{
		// Counters are left alone while routing. For a new object only the field count is removed,
		// not the subscription.
		if (!mkv.isRouting())
		{
			if (!newObject) {
				notifyOutgoingCleared(true);
			}
			notifyOutgoingFieldsRemoved(true, BitMaskUtil.cardinality(mask));
		}
		
		MkvSubscribeManager sm = mkv.getSubscribeManager();
		// The mask is filtered by the record's and the pattern's subscriptions, and the cached
		// fields are dropped, all under the subscribe manager's lock, so no subscription can
		// change in between. removeFields then takes this record's lock, so the lock order here is
		// manager first, then record.
		synchronized (sm)
		{
			sm.filterRecordMask(this, mask);
			
			MkvPattern pat = getPattern();
			if (pat != null)
			{
				sm.filterPatternMask(pat, mask);
			}
	
			removeFields(mask);
		}
	}

	/**
	 * <p>
	 * Subscribes to the specified fields, and registers the listener to receive
	 * updates for the fields (The listener can also be registered later using
	 * the {@link #subscribe subscribe(MkvRecordListener)} method).
	 * </p>
	 * 
	 * <p>
	 * The value of the fields should not be cached. The record should be
	 * addressed when needed to always get the freshest values (using
	 * {@link #getSupply getSupply} or {@link #getValue getValue} on the
	 * record).
	 * </p>
	 * 
	 * @param fields
	 *            an array containing the names of the fields to subscribe to
	 * @param lner
	 *            the listener to handle received updates
	 * @throws MkvObjectNotAvailableException
	 *             if the record has been unpublished
	 * @throws MkvTypeNotFoundException
	 *             if the record type has not yet been published
	 * @throws MkvConnectionException
	 *             if the record is remote and there is no active connection
	 *             to the record publisher component.
	 * @throws MkvFieldNotFoundException
	 *             if the record type does not contain any of the specified
	 *             fields
	 * @see com.selvolix.mkv.events.MkvRecordListener#onPartialUpdate onPartialUpdate
	 * @see com.selvolix.mkv.events.MkvRecordListener#onFullUpdate onFullUpdate
	 */
	public void subscribe(String[] fields, MkvRecordListener lner)
			throws MkvObjectNotAvailableException, MkvTypeNotFoundException,
			MkvConnectionException {
		subscribeOnBehalfOf(null, fields, lner);
	}

	@KeepName
	void subscribeOnBehalfOf(String componentName, String[] fields, MkvRecordListener lner)
			throws MkvObjectNotAvailableException, MkvTypeNotFoundException,
			MkvConnectionException {
		if (fields == null || lner == null)
			throw new NullPointerException();

		ensureReady();
		
		final int[] mask = mkvType.getFieldMask(fields);
		
		try
		{
			subscribeChecked(componentName, lner, mask);
		}
		finally
		{
			IntArrayPool.release(mask);
		}
	}

	/**
	 * <p>
	 * Subscribes to the specified fields, and registers the listener to receive
	 * updates for the fields (The listener can also be registered later using
	 * the {@link #subscribe subscribe(MkvRecordListener)} method).
	 * </p>
	 * 
	 * <p>
	 * The value of the fields should not be cached. The record should be
	 * addressed when needed to always get the freshest values (using
	 * {@link #getSupply getSupply} or {@link #getValue getValue} on the
	 * record).
	 * </p>
	 * 
	 * @param fieldIndexes
	 *            an array containing the indexes of the fields to subscribe to
	 * @param lner
	 *            the listener to handle received updates
	 * @throws MkvObjectNotAvailableException
	 *             if the record has been unpublished
	 * @throws MkvTypeNotFoundException
	 *             if the record type has not yet been published
	 * @throws MkvConnectionException
	 *             if the record is remote and there is no active connection
	 *             to the record publisher component.
	 * @throws IndexOutOfBoundsException
	 *             if any of the indexes is out of range
	 * @see com.selvolix.mkv.events.MkvRecordListener#onPartialUpdate onPartialUpdate
	 * @see com.selvolix.mkv.events.MkvRecordListener#onFullUpdate onFullUpdate
	 */
	public void subscribe(int[] fieldIndexes, MkvRecordListener lner)
			throws MkvObjectNotAvailableException, MkvTypeNotFoundException,
			MkvConnectionException, IndexOutOfBoundsException {
		subscribeOnBehalfOf(null, fieldIndexes, lner);
	}
	
	@KeepName
	void subscribeOnBehalfOf(String componentName, int[] fieldIndexes, MkvRecordListener lner)
			throws MkvObjectNotAvailableException, MkvTypeNotFoundException,
			MkvConnectionException, IndexOutOfBoundsException {
		if (fieldIndexes == null || lner == null)
			throw new NullPointerException();

		ensureReady();
		final int[] mask = mkvType.getIndexMask(fieldIndexes);
		
		try
		{
			subscribeChecked(componentName, lner, mask);
		}
		finally
		{
			IntArrayPool.release(mask);
		}
	}

	/**
	 * <p>
	 * Subscribes to the whole record, and registers the listener to receive
	 * updates for the fields.
	 * </p>
	 * 
	 * <p>
	 * The value of the fields should not be cached. The record should be
	 * addressed when needed to always get the freshest values (using
	 * {@link #getSupply getSupply} or {@link #getValue getValue} on the
	 * record).
	 * </p>
	 * 
	 * @param lner
	 *            the listener to handle received updates
	 * @throws MkvObjectNotAvailableException
	 *             if the record has been unpublished
	 * @throws MkvTypeNotFoundException
	 *             if the record type has not yet been published
	 * @throws MkvConnectionException
	 *             if the record is remote and there is no active connection
	 *             to the record publisher component.
	 * @see com.selvolix.mkv.events.MkvRecordListener#onPartialUpdate onPartialUpdate
	 * @see com.selvolix.mkv.events.MkvRecordListener#onFullUpdate onFullUpdate
	 */
	public void subscribe(MkvRecordListener lner)
			throws MkvObjectNotAvailableException, MkvTypeNotFoundException,
			MkvConnectionException {
		subscribeOnBehalfOf(null, lner);
	}
	
	@KeepName
	void subscribeOnBehalfOf(String componentName, MkvRecordListener lner)
			throws MkvObjectNotAvailableException, MkvTypeNotFoundException,
			MkvConnectionException {
		if (lner == null)
			throw new NullPointerException();

		ensureReady();

		final int[] mask = mkvType.getAllFieldsMask();
		
		try
		{
			subscribeChecked(componentName, lner, mask);
		}
		finally
		{
			IntArrayPool.release(mask);
		}
	}
	
	void subscribeAll(String componentName, MkvRecordListener hndl)
			throws MkvObjectNotAvailableException, MkvTypeNotFoundException,
			MkvConnectionException, MkvObjectNotAvailableException {

		ensureReady();

		final int[] mask = mkvType.getAllFieldsMask();
		
		try
		{
			// Goes straight to subscribeRaw, so the entitlement publisher cannot defer it.
			subscribeRaw(componentName, hndl, mask);
		}
		finally
		{
			IntArrayPool.release(mask);
		}
	}
	
	void subscribeChecked(String componentName, MkvRecordListener hndl, int[] mask)
			throws MkvConnectionException, MkvObjectNotAvailableException {
		
		DataPublisher dem = mkv.getEntitlementManager().getDataPublisher();
		
		// The entitlement publisher may hold the request back. Only when it does not is the
		// subscription made now.
		if (!dem.deferSubscription(componentName, getName(), hndl, mask)) {
			subscribeRaw(componentName, hndl, mask);
		}
	}
	
	void subscribeRaw(String componentName, MkvRecordListener hndl, int[] mask)
			throws MkvConnectionException, MkvObjectNotAvailableException {

		// The mask must have at least one field set. This is checked only with assertions enabled.
		assert (mask != null && !BitMaskUtil.isEmpty(mask));
		
		if (unpublishing)
		{
			throw new MkvObjectNotAvailableException("Record going unpublished");
		}

		final int sub_type = mkv.getSubscribeManager().subscribeRecord(this, mask, hndl, false);
	
		// A result of 0 sends nothing. A result of 2 is passed on as a new object.
		if (sub_type != 0)
		{
			sendSubscription(mask, true, sub_type == 2,
					false, componentName);
		}
	}

	/**
	 * <p>
	 * Unsubscribes to the specified fields, and unregisters the listener, so
	 * that it will not receive any further updates to the fields specified.
	 * </p>
	 * 
	 * @param fields
	 *            the fields to unsubscribe to
	 * @param lner
	 *            the listener currently registered to receive updates
	 * @throws MkvObjectNotAvailableException
	 *             if the record has been unpublished
	 * @throws MkvTypeNotFoundException
	 *             if the record type has not yet been published
	 * @throws MkvConnectionException
	 *             if the record is remote and there is no active connection
	 *             to the record publisher component.
	 * @see #unsubscribe(MkvRecordListener)
	 * @see #subscribe(String[], MkvRecordListener)
	 * @see #subscribe(MkvRecordListener)
	 */
	public void unsubscribe(String[] fields, MkvRecordListener lner)
			throws MkvObjectNotAvailableException, MkvTypeNotFoundException,
			MkvConnectionException {
		if (fields == null || lner == null)
			throw new NullPointerException();
		// readyType checks readiness and returns the type in one step.
		final int[] mask = readyType().getFieldMask(fields);
		
		try
		{
			unsubscribeFields(lner, mask);
		}
		finally
		{
			IntArrayPool.release(mask);
		}
	}
	
	/**
	 * <p>
	 * Unsubscribes to the specified fields, and unregisters the listener, so
	 * that it will not receive any further updates to the fields specified.
	 * </p>
	 * 
	 * @param fieldIndexes
	 *            the fields indexes to unsubscribe to
	 * @param lner
	 *            the listener currently registered to receive updates
	 * @throws MkvObjectNotAvailableException
	 *             if the record has been unpublished
	 * @throws MkvTypeNotFoundException
	 *             if the record type has not yet been published
	 * @throws MkvConnectionException
	 *             if the record is remote and there is no active connection
	 *             to the record publisher component.
	 * @see #unsubscribe(MkvRecordListener)
	 * @see #subscribe(String[], MkvRecordListener)
	 * @see #subscribe(MkvRecordListener)
	 */
	public void unsubscribe(int[] fieldIndexes, MkvRecordListener lner)
			throws MkvObjectNotAvailableException, MkvTypeNotFoundException,
			MkvConnectionException {
		if (fieldIndexes == null || lner == null)
			throw new NullPointerException();
		final int[] mask = readyType().getIndexMask(fieldIndexes);
		
		try
		{
			unsubscribeFields(lner, mask);
		}
		finally
		{
			IntArrayPool.release(mask);
		}
	}

	/**
	 * <p>
	 * Unsubscribes to the whole record, and unregisters the listener, so
	 * that it will not receive any further updates to the fields.
	 * </p>
	 * 
	 * @param lner
	 *            the listener currently registered to receive updates
	 * @throws MkvObjectNotAvailableException
	 *             if the record has been unpublished
	 * @throws MkvTypeNotFoundException
	 *             if the record type has not yet been published
	 * @throws MkvConnectionException
	 *             if the record is remote and there is no active connection
	 *             to the record publisher component.
	 * @see #unsubscribe(String[], MkvRecordListener)
	 * @see #subscribe(String[], MkvRecordListener)
	 * @see #subscribe(MkvRecordListener)
	 */
	public void unsubscribe(MkvRecordListener lner)
			throws MkvObjectNotAvailableException, MkvTypeNotFoundException,
			MkvConnectionException {
		if (lner == null)
			throw new NullPointerException();

		final int[] mask = readyType().getAllFieldsMask();
		
		try
		{
			unsubscribeFields(lner, mask);
		}
		finally
		{
			IntArrayPool.release(mask);
		}
	}

	void unsubscribeAllFields(MkvRecordListener hndl)
			throws MkvObjectNotAvailableException, MkvTypeNotFoundException,
			MkvConnectionException {
		
		final int[] mask = readyType().getAllFieldsMask();
		
		try
		{
			unsubscribeFieldsRaw(hndl, mask);
		}
		finally
		{
			IntArrayPool.release(mask);
		}
	}
	
	void unsubscribeFields(MkvRecordListener hndl, int[] mask) throws MkvConnectionException {

		DataPublisher dem = mkv.getEntitlementManager().getDataPublisher();
		// A held-back subscription for the same fields is cancelled first, so it cannot complete
		// after the unsubscribe.
		dem.cancelPending(getName(), hndl, mask);
		
		unsubscribeFieldsRaw(hndl, mask);
	}

	void unsubscribeFieldsRaw(MkvRecordListener hndl, int[] mask)
			throws MkvConnectionException
	{
		unsubscribeFieldsCore(hndl, mask, false);
	}
	
	void unsubscribeFieldsCore(MkvRecordListener hndl, int[] mask, boolean isRecordset)
			throws MkvConnectionException
	{
		assert (mask != null && !BitMaskUtil.isEmpty(mask));

		int unsub_type = mkv.getSubscribeManager().unsubscribeRecordFields(this, mask, hndl, isRecordset);

		// As in subscribeRaw, 0 sends nothing and 2 marks a new object.
		if (unsub_type != 0)
		{
			sendSubscription(mask, false, unsub_type == 2,
					false, /* subscribedComponent */ null);
		}
	}
	
	/**
	 * <p>
	 * Transactions are requests sent to publishers to update the
	 * publisher data model. They are both for services or for the remote record
	 * itself. Transactions must specify a {@link com.selvolix.mkv.MkvSupply supply} object
	 * describing the fields to be updated in the transaction. A listener must
	 * also be specified to receive results from transactions.
	 * </p>
	 * 
	 * <p>
	 * The transaction id is given when the transaction starts, the demander of
	 * the transaction can use this id to distinguish different transaction
	 * results. The same id will be given at
	 * {@link com.selvolix.mkv.events.MkvTransactionCallListener#onSuccess(MkvRecord,
	 * int, MkvSupply) onSuccess} or at
	 * {@link com.selvolix.mkv.events.MkvTransactionCallListener#onError(MkvRecord,
	 * int, int, String, MkvSupply) onError} listener callback.
	 * </p>
	 * 
	 * @param supply
	 *            the Supply object that defines the transaction values
	 * @param lner
	 *            the listener for the transaction result
	 * @throws MkvObjectNotAvailableException
	 *             if the record has been unpublished
	 * @throws MkvTypeNotFoundException
	 *             if the record type has not yet been published
	 * @throws MkvInvalidSupplyException
	 *             if the supply is invalid (ex. the types of the fields are not in accord with the types of the fields in the record)
	 * @throws MkvConnectionException
	 *             if the publisher component of the record is currently disconnected
	 * @see #transaction(MkvSupply, MkvCallerInfo, MkvTransactionCallListener)
	 * @see com.selvolix.mkv.events.MkvTransactionCallListener
	 */
	public void transaction(MkvSupply supply, MkvTransactionCallListener lner)
			throws MkvObjectNotAvailableException, MkvTypeNotFoundException,
			MkvInvalidSupplyException, MkvConnectionException {
		startTransaction(supply, mkv.getProperties().INIT_TAG, null, lner);
	}

	/**
	 * <p>
	 * This variant of
	 * {@link #transaction(MkvSupply, MkvTransactionCallListener) transaction}
	 * also passes information about the caller.
	 * </p>
	 * 
	 * @param supply
	 *            the Supply object that defines the transaction values
	 * @param info
	 *            the information about the caller. 
	 * @param lner
	 *            the listener for the transaction result
	 * @throws MkvObjectNotAvailableException
	 *             if the record has been unpublished
	 * @throws MkvTypeNotFoundException
	 *             if the record type has not yet been published
	 * @throws MkvInvalidSupplyException
	 *             if the supply is invalid
	 * @throws MkvConnectionException
	 *             if the publisher component of the record is currently disconnected
	 * @see #transaction(MkvSupply, MkvTransactionCallListener)
	 * @see com.selvolix.mkv.events.MkvTransactionCallListener
	 */
	public void transaction(MkvSupply supply, MkvCallerInfo info,
			MkvTransactionCallListener lner) throws MkvObjectNotAvailableException,
			MkvTypeNotFoundException, MkvInvalidSupplyException,
			MkvConnectionException {
		startTransaction(supply, mkv.getProperties().INIT_TAG, info, lner);
	}

	void transactionForComponent(String componentName, MkvSupply supply,
		MkvTransactionCallListener lner) throws MkvObjectNotAvailableException,
		MkvTypeNotFoundException, MkvInvalidSupplyException,
		MkvConnectionException {

		String path;
		
		// With a component the path is the component, "/" and INIT_TAG, so "A" and "T" give "A/T".
		// Without one it is INIT_TAG alone.
		if (componentName!=null) {
			path = componentName + "/" + mkv.getProperties().INIT_TAG;
		} else {
			path = mkv.getProperties().INIT_TAG;
		}
		
		startTransaction(supply, path, null, lner);
	}
	
	void transactionForComponent(String componentName, MkvSupply supply,
		MkvCallerInfo info, MkvTransactionCallListener lner) throws MkvObjectNotAvailableException,
		MkvTypeNotFoundException, MkvInvalidSupplyException,
		MkvConnectionException {

		String path;
		
		if (componentName!=null) {
			path = componentName + "/" + mkv.getProperties().INIT_TAG;
		} else {
			path = mkv.getProperties().INIT_TAG;
		}
		
		startTransaction(supply, path, info, lner);
	}

	/**
	 * <p>
	 * Behaves as
	 * {@link #transaction(MkvSupply, MkvTransactionCallListener)
	 * transaction(...)} and also returns the transaction id associated to the
	 * transaction.
	 * </p>
	 * 
	 * @param supply
	 *            the Supply object that defines the transaction values
	 * @param lner
	 *            the listener for the transaction result
	 * @return the id of the transaction associated with the supply
	 * @throws MkvObjectNotAvailableException
	 *             if the record has been unpublished
	 * @throws MkvTypeNotFoundException
	 *             if the record type has not yet been published
	 * @throws MkvInvalidSupplyException
	 *             if the supply is invalid
	 * @throws MkvConnectionException
	 *             if the publisher component of the record is currently disconnected
	 * @see #transaction(MkvSupply, MkvTransactionCallListener)
	 * @see #transactionWithId(MkvSupply, MkvCallerInfo, MkvTransactionCallListener)
	 * @see com.selvolix.mkv.events.MkvTransactionCallListener
	 */
	public int transactionWithId(MkvSupply supply, MkvTransactionCallListener lner)
			throws MkvObjectNotAvailableException, MkvTypeNotFoundException,
			MkvInvalidSupplyException, MkvConnectionException {
		return startTransaction(supply, mkv.getProperties().INIT_TAG, null, lner);
	}

	/**
	 * <p>
	 * Behaves as
	 * {@link #transaction(MkvSupply, MkvCallerInfo, MkvTransactionCallListener)
	 * transaction(...)} and also returns the transaction id associated to the
	 * transaction.
	 * </p>
	 * 
	 * @param supply
	 *            the Supply object that defines the transaction values
	 * @param info
	 *            the information about the caller. 
	 * @param lner
	 *            the listener for the transaction result
	 * @return the id of the transaction associated with the supply
	 * @throws MkvObjectNotAvailableException
	 *             if the record has been unpublished
	 * @throws MkvTypeNotFoundException
	 *             if the record type has not yet been published
	 * @throws MkvInvalidSupplyException
	 *             if the supply is invalid (ex. the types of the fields are not in accord with the types of the fields in the record)
	 * @throws MkvConnectionException
	 *             if the publisher component of the record is currently disconnected
	 * @see #transaction(MkvSupply, MkvCallerInfo, MkvTransactionCallListener)
	 * @see #transaction(MkvSupply, MkvTransactionCallListener)
	 * @see com.selvolix.mkv.events.MkvTransactionCallListener
	 */
	public int transactionWithId(MkvSupply supply, MkvCallerInfo info, MkvTransactionCallListener lner)
			throws MkvObjectNotAvailableException, MkvTypeNotFoundException,
			MkvInvalidSupplyException, MkvConnectionException {
		return startTransaction(supply, mkv.getProperties().INIT_TAG, info, lner);
	}
	
	int transactionAtPath(MkvSupply supply, String path, MkvTransactionCallListener lner)
			throws MkvObjectNotAvailableException,
			MkvTypeNotFoundException, MkvInvalidSupplyException,
			MkvConnectionException {
		// The path always gets "/" and INIT_TAG appended.
		return startTransaction(supply, path+"/"+mkv.getProperties().INIT_TAG, null, lner);
	}

	int transactionAtPath(MkvSupply supply, String path, MkvCallerInfo info, MkvTransactionCallListener lner)
			throws MkvObjectNotAvailableException,
			MkvTypeNotFoundException, MkvInvalidSupplyException,
			MkvConnectionException {
		return startTransaction(supply, path+"/"+mkv.getProperties().INIT_TAG, info, lner);
	}
	
	private int startTransaction(MkvSupply supply, String path, MkvCallerInfo info, MkvTransactionCallListener lner)
			throws MkvObjectNotAvailableException, MkvTypeNotFoundException,
			MkvInvalidSupplyException, MkvConnectionException {
		if (supply == null || lner == null)
			throw new NullPointerException();
		
		// Caller info must be the library's own implementation, since it is cast below.
		if (info != null && !(info instanceof MkvCallerInfoImpl))
			throw new IllegalArgumentException("Called Info is not a valid instance");

		ensureReady();

		int id;
		final int[] mask = IntArrayPool.getCopy(mkvType.masksize());
		
		try
		{
			try {
				// Each set field must be compatible with the record type. The mask collects the
				// fields sent over the wire. Any failure aborts before a request exists.
				for (int i = supply.firstIndex(); i >= 0; i=supply.nextIndex(i)) {
					if (!supply.getType(i).isCompatible(mkvType.getFieldType(i)))
						throw new MkvInvalidSupplyException("Types not compatible");
					BitMaskUtil.set(mask, i);
				}
			} catch (MkvException e) {
				throw new MkvInvalidSupplyException("Malformed Supply", e);
			}

			TransactionManager transactionManager = mkv.getFetchManager();
			
			// The request keeps the supply built by MkvSupplyFactory, while the send below uses
			// the caller's supply and the mask.
			final MkvSupply supcopy = MkvSupplyFactory.create(supply);
			final MkvCallerInfoImpl infoImpl = (MkvCallerInfoImpl) info;
			
			// A local record dispatches the request in-process, and global listeners get the
			// record's origin as caller. For a remote record they get the connection's remote
			// component.
			if (isLocal()) {
				TransactionRequest treq = 
						transactionManager.newRequest(
								this, path, supcopy, infoImpl, lner);
				id = treq.getId();
				for (GlobalEventListener g : mkv.getGlobalEventListners())
				{
					g.onCall(treq, getOrig());
				}
				mkv.getEventDispatcher().dispatchCall(treq);
			} else {
				TransactionRequest treq =
						transactionManager.createRequest(this, path, supcopy, infoImpl, lner);
				id = treq.getId();
				
				final PlatformConnection conn = mkv.getPlatform().getConnectionManager().findConnection(getFrom());
				if (conn == null) {
					transactionManager.removeRequest(treq.getId());
					throw new MkvConnectionException("Not longer connected to " + 
							getFrom());
				}
				
				try {
					for (GlobalEventListener g : mkv.getGlobalEventListners())
					{
						g.onCall(treq, conn.getRemoteComponent());
					}
					conn.sendRequest(this, treq.path, treq.requestId, supply, mask, infoImpl);
				}
				catch (MkvInvalidSupplyException e) {
					transactionManager.removeRequest(treq.getId());
					throw e;
				}
				catch (MkvException e) {
					transactionManager.removeRequest(treq.getId());
					throw new MkvInvalidSupplyException("Malformed Supply", e);
				} catch (IOException ioe) {
					transactionManager.removeRequest(treq.getId());
					conn.shutdown();
					throw new MkvConnectionException("Connection to " + 
							getFrom() + " closed");
				}
			}
		}
		finally
		{
			IntArrayPool.release(mask);
		}
		
		return id;
	}


	public MkvPattern getPattern() {
		return pattern;
	}

	final void setPattern(MkvPattern pattern) {
		this.pattern = pattern;

		// The pattern's field masks are registered with the subscribe manager as subscriptions of
		// this record.
		if (pattern != null && pattern.fieldMasks != null) {
			mkv.getSubscribeManager().addRecordMask(this, pattern.fieldMasks);
		}
	}

	final int descriptorHash() 
	{
		// Read into a local for the same reason as in readyType. The result is 0 when no type is
		// set.
		final MkvType localRef = mkvType;
		if (localRef != null)
		{
			return localRef.getDescriptorHash();
		}
		else
		{
			return 0;
		}
	}
	
	public final byte getErrorCode() 
	{
		return errorCode;
	}
	
	/**
	 * Sets the code alone. The message is kept and no listener is told.
	 */
	public final void setErrorCode(byte errcode) {
		errorCode = errcode;
	}

	public final String getErrorMessage() 
	{
		return errorMessage != null ? errorMessage.toString(): null;
	}
	
	protected final boolean hasRemoteSubscriber() {
		SubscriberEntry[] subs;
	
		synchronized (this) {
			subs = connectionEntries;
		}
		
		if (subs == null) {
			return false;
		}

		for (int i = 0; i < subs.length; ++i) {
			PlatformConnection conn = (PlatformConnection) subs[i].getHandle();
			if (conn != null) {
				// Only a connection whose protocol is ready counts. Entries without a handle are
				// skipped.
				if (conn.isProtocolReady()) {
					return true;
				}
			}
		}
		return false;
	}

	void markFlag() {
		markedFlag = true;
	}
	
	boolean isFlagged() {
		return markedFlag;
	}

	synchronized boolean checkListeners() {
		// The marker is sticky: once true it stays true here, even after the shared entries go
		// away.
		listenerMarker |= sharedEntries != null && sharedEntries.length > 0;
		return listenerMarker;
	}

	synchronized void setListenerFlag() {
		listenerMarker = true;
	}

	void mergeMask(int[] requestedMask, int[] resultMask) {
		if (supply != null) {
			supply.mergeFields(requestedMask, resultMask);
		} else {
			// Without a supply this falls back to a plain bitwise OR of the two masks.
			BitMaskUtil.orAssign(requestedMask, resultMask);
		}
	}

	synchronized void mergeFrom(MkvRecord viaRecordset) {
		// Takes over the subscriber arrays gathered on the recordset placeholder and clears them
		// there, so the two records never share them. Locks this record first, then viaRecordset.
		synchronized(viaRecordset) {
			listenerEntries = viaRecordset.listenerEntries;
			sharedEntries = viaRecordset.sharedEntries;
			subscribedMask = viaRecordset.subscribedMask;
			connectionEntries = viaRecordset.connectionEntries;

			viaRecordset.listenerEntries = null;
			viaRecordset.sharedEntries = null;
			viaRecordset.subscribedMask = null;
			viaRecordset.connectionEntries = null;
			
			listenerMarker = viaRecordset.listenerMarker;
		}
	}
	
	void clearSubscriptions() {
		SubscriberEntry[] oldconn = null;
		
		synchronized(this) {
			// Counters are reduced only if listeners existed, and before subscribedMask is
			// cleared, since its field count is needed.
			if (listenerEntries != null) {
				notifyOutgoingCleared(false);
				notifyOutgoingFieldsRemoved(false, BitMaskUtil.cardinality(subscribedMask));
			}
			listenerEntries = null;
			sharedEntries = null;
			subscribedMask = null;
			oldconn = connectionEntries;
			connectionEntries = null;
		}
		
		// Unlinking runs outside the record lock.
		if (oldconn != null) {
			for (SubscriberEntry sub : oldconn) {
				mkv.getSubscribeManager().unlinkRecordSubscription((PlatformConnection) sub.getHandle(), this);
			}
		}
	}
	
	void pruneConnections() {
		if (connectionEntries == null)
			return;

		SubscriberEntry[] oldconn = null;
		
		synchronized(this) {
			// Two passes: count the ready entries, then copy the others into an array of exact
			// size. Example: 5 entries with 2 ready leave 3.
			int counter = 0;
			
			for (SubscriberEntry sub: connectionEntries) {
				if (sub.isReady()) {
					++counter;
				}
			}
			
			SubscriberEntry[] newConnections =
					new SubscriberEntry[connectionEntries.length - counter];
			oldconn = new SubscriberEntry[counter];
			
			counter = 0;
			int dropped = 0;
			for (SubscriberEntry sub: connectionEntries) {
				if (!sub.isReady()) {
					newConnections[counter++]=sub;
				} else {
					oldconn[dropped++]=sub;
				}
			}

			connectionEntries = newConnections;
		}
	
		if (oldconn != null) {
			for (SubscriberEntry sub : oldconn) {
				mkv.getSubscribeManager().unlinkRecordSubscription((PlatformConnection) sub.getHandle(), this);
			}
		}
	}


	protected void setMqSubscriber(String mqSubscriber) {
		this.mqSubscriber = mqSubscriber;
	}

	protected String getMqSubscriber() {
		return mqSubscriber;
	}
}
