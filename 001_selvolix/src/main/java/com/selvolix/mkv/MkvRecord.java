package com.selvolix.mkv;

import com.selvolix.mempools.SIntArrayPool;
import com.selvolix.mkv.enums.MkvFieldType;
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
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;
import com.selvolix.utils.Bits;
import com.selvolix.utils.InputByteBuffer;
import com.selvolix.utils.MkvStringBuffer;
import com.selvolix.utils.OutputByteBuffer;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/**
 * Container in which data/state information is stored. The supplied values
 * are held in the record's supply cache.
 * 
 */
@Keep
@KeepPublicClassMemberNames
public class MkvRecord extends MkvObject {

	private MkvType Type; // record Type

	private boolean isQueueRec;

	private String TypeStr; // record Type string

	private MkvSupplyCache cache; // where record data are stored

	private int timeStamp;

	/**
	 * Reset together with the error text when the last cached field is removed.
	 */
	private byte errcode;

	private MkvStringBuffer errstr;

// 	package-visible
	MkvRecordSubscribe listeners[]; // record array of subscribing listeners

//    	package-visible
	int subscribedFields[]; // fields subscribed by listeners

	MkvRecordSubscribe connections[]; // record array of subscribing connections

	private MkvPattern pattern;

	/**
	 * Holds the cache moved aside by setStale until a new cache is allocated.
	 */
	private MkvSupply stale_cache;

	// --- Init Auxiliary Methods ---

	private void checkValidity() throws MkvObjectNotAvailableException,
			MkvTypeNotFoundException {
		if (!isValid())
			throw new MkvObjectNotAvailableException(getName());
		if (Type == null)
			throw new MkvTypeNotFoundException(
					"Record type [" + TypeStr + "] not yet published");
		mkv.checkValidity();
	}

	private MkvType checkValidityAndGetType()
			throws MkvObjectNotAvailableException, MkvTypeNotFoundException {
		// The field is read once, so the type that was checked for null is the one returned, even
		// if setMkvType changes the field meanwhile.
		MkvType type = this.Type;
		if (!isValid()) {
			throw new MkvObjectNotAvailableException(getName());
		}
		if (type == null) {
			throw new MkvTypeNotFoundException(
					"Record type [" + TypeStr + "] not available");
		}
		mkv.checkValidity();
		return type;
	}

	// --- Public Constructors ---

	/**
	 * Builds an MkvRecord with a specific name and Type.
	 * 
	 * @param name
	 *            Name of the record.
	 * @param type
	 *            Type of the record.
	 */
	public MkvRecord(String name, String type) throws MkvException {
		this(Mkv.getInstance_int(), name, type);
	}

	/*
	 * Builds an MkvRecord with a specific name and Type.
	 * 
	 * @param mkv
	 * Mkv instance.
	 * 
	 * @param name
	 * Name of the record.
	 * 
	 * @param type
	 * Type of the record.
	 */
	MkvRecord(Mkv mkv, String name, String type) throws MkvException {
		this(mkv, name, mkv.getProperties().component_name,
				mkv.getProperties().component_name, type,
				MkvObject.getTimeStamp());
	}

	/*
	 * Builds an MkvRecord with a specific name and Type and coming from a
	 * particular source.
	 * 
	 * @param mkv
	 * Mkv instance.
	 * 
	 * @param name
	 * Name of the record.
	 * 
	 * @param from
	 * Component name of the publisher.
	 * 
	 * @param type
	 * Type of the record.
	 */
	MkvRecord(Mkv mkv, String name, String from, String orig, String type,
			int ts) throws MkvException {
		super(mkv, name, from, orig, MkvObjectType.RECORD, ts);
		this.TypeStr = type;
		// A record is a queue record when its type name ends with ":QUEUE" or ":QUEUE@ENT", e.g.
		// "T:QUEUE". A null type name gives false.
		this.isQueueRec = TypeStr != null
				? TypeStr.endsWith(":QUEUE") || TypeStr.endsWith(":QUEUE@ENT")
				: false;
	}

	/*
	 * Builds an MkvRecord with a specific name and MkvType and coming from a
	 * particular source.
	 * 
	 * @param mkv
	 * Mkv instance.
	 * 
	 * @param name
	 * Name of the record.
	 * 
	 * @param from
	 * Component name of the publisher.
	 * 
	 * @param type
	 * MkvType of the record.
	 */
	MkvRecord(Mkv mkv, String name, String from, String orig, MkvType type,
			int ts) throws MkvException {
		super(mkv, name, from, orig, MkvObjectType.RECORD, ts);
		this.Type = type;
		this.TypeStr = type.getName();
		this.isQueueRec = TypeStr != null
				? TypeStr.endsWith(":QUEUE") || TypeStr.endsWith(":QUEUE@ENT")
				: false;
	}

	void assertLocalCreation(String name, String type) {

		// A freshly created local record must have no supply, so every value lookup returns null.
		assertLocalCreation(name, MkvObjectType.RECORD);
		assert getType().equals(type);
		assert getMkvType() == mkv.getPublishManager().getMkvType(type);
		assert getSupply() == null;
		assert getValue(0) == null;
		assert getValue("f") == null;
	}

	// --- Mkv update ---

	// package-visible
	final void setStatOnPublish() {
		// The field count is taken under the lock and the statistics are updated outside it. A
		// record with no valid fields is not counted as supplied.
		int fields = 0;

		synchronized (this) {

			if (cache != null)
				fields = cache.cntValidFields();

		}

		if (fields > 0) {
			this.addSuppliedRec();
			this.addSuppliedFields(fields);
		}
	}

	final void setStatOnUnpublish() {
		int fields = 0;

		if (cache != null) {

			fields = cache.cntValidFields();

			if (fields > 0) {
				this.removeSuppliedRec();
				this.removeSuppliedFields(fields);
			}

		}

		// Incoming subscription statistics are removed only when not routing and some listener is
		// attached.
		if (!mkv.isRouting() && listeners != null) {
			this.removeSubscribedRecord(true);
			this.removeSubscribedFields(true,
					mkv.getSubscribeManager().fieldSubscribed(this));
		}
	}

	final void addSuppliedFields(int updFields) {
		mkv.getLocalStat().addSuppliedFields(isLocal(), updFields);
	}

	final void removeSuppliedFields(int updFields) {
		mkv.getLocalStat().removeSuppliedFields(isLocal(), updFields);
	}

	final void statUpdatedFields(int updFields) {
		mkv.getLocalStat().recordUpdate(isLocal(), updFields);
	}

	final void addSuppliedRec() {
		mkv.getLocalStat().addSuppliedRec(isLocal());
	}

	final void removeSuppliedRec() {
		mkv.getLocalStat().removeSuppliedRec(isLocal());
	}

	final void addSubscribedRecord(boolean outgoing) {
		mkv.getLocalStat().addSubscribedRec(outgoing);
	}

	final void removeSubscribedRecord(boolean outgoing) {
		mkv.getLocalStat().removeSubscribedRec(outgoing);
	}

	final void addSubscribedFields(boolean outgoing, int updFields) {
		mkv.getLocalStat().addSubscribedFields(outgoing, updFields);
	}

	final void removeSubscribedFields(boolean outgoing, int updFields) {
		mkv.getLocalStat().removeSubscribedFields(outgoing, updFields);
	}

	final void statOnSupplyOut() {
		mkv.getLocalStat().incrUpdRecSub();
	}

	final MkvSupplyCache getCache() {
		return cache;
	}

	// --- Supply ---

	/*
	 * Serialize in bb the fields defined in mask.
	 */
	final synchronized int serialize(OutputByteBuffer bb, int mask[], int maxSize)
			throws MkvException {
		// With no cache, nothing is written and 0 is returned.
		if (cache != null)
			return cache.serialize(bb, mask, maxSize);

		Bits.clear(mask, 0);
		return 0;
	}

	/*
	 * Set the values of the fields read from message and contained in mask in
	 * the record cache. The fields set are also set in mask. Returns the number
	 * of updated fields.
	 */
	final synchronized int setValues_subscriber(int mask[], InputByteBuffer message)
			throws IOException {

		// With no bridging, no record listeners and no pattern listeners, incoming values are not
		// cached at all and 0 is returned. route_supply then forwards nothing unless the error
		// changed.
		if (!mkv.isBridging() && listeners == null && (pattern == null
				|| pattern.listeners == null))
			return 0;

		allocCache();

		int before = cache.cntValidFields();
		int count = cache.setValues_subscriber(mask, subscribedFields, message);
		int after = cache.cntValidFields();

		if (isValid()) {
			if (count > 0)
				statUpdatedFields(count);
			// count includes fields that already had a value; only the growth in valid fields adds
			// to the supplied-field statistic. For example, updating 4 fields of which 1 is new
			// gives count 4 and adds 1.
			if ((after - before) > 0)
				addSuppliedFields(after - before);
		}
		return count;
	}

	final synchronized int setValues_publisher(int fields[], Object values[],
			int set_mask[]) {
		allocCache();

		int before = cache.cntValidFields();
		int count = cache.setValues_publisher(fields, values, set_mask);
		int after = cache.cntValidFields();

		if (isValid()) {
			if (count > 0)
				statUpdatedFields(count);
			if ((after - before) > 0)
				addSuppliedFields(after - before);
		}

		if (count > 0) {
			setLastTimestamp(
					PrivateMkvProxy.getMkvSupplyTimeStamp(mkv).get());
		}

		return count;
	}

	final synchronized int setValues_publisher(MkvSupply s, int set_mask[])
			throws MkvInvalidSupplyException {
		allocCache();

		int before = cache.cntValidFields();
		int count = cache.setValues_publisher(s, set_mask);
		int after = cache.cntValidFields();

		if (isValid()) {
			if (count > 0)
				statUpdatedFields(count);
			if ((after - before) > 0)
				addSuppliedFields(after - before);
		}

		if (count > 0) {
			setLastTimestamp(
					PrivateMkvProxy.getMkvSupplyTimeStamp(mkv).get());
		}

		return count;
	}

	/**
	 * Not synchronized itself; every caller shown here holds the record lock. Type must be set. A
	 * fresh cache discards any stale supply. It also counts the record as supplied once, whether
	 * or not fields are set later; deallocCache undoes that count.
	 */
	final void allocCache() {
		if (cache == null) {
			cache = Type.createCache();
			stale_cache = null;

			if (isValid()) {
				this.addSuppliedRec();
			}
		}
	}

	final synchronized void deallocCache() {
		if (cache != null) {

			// Counted before clearCache so the removed fields can be subtracted from the
			// statistics.
			int fieldSet = cache.cntValidFields();
			cache.clearCache();
			cache = null;

			if (isValid()) {
				this.removeSuppliedRec();
				this.removeSuppliedFields(fieldSet);
			}

		}
	}

	/**
	 * Removes only the masked fields. Once no field is left, the record stops counting as
	 * supplied, the error state is reset and the cache is dropped, so the next supply allocates a
	 * new one.
	 */
	final synchronized void deallocCache(int mask[]) {
		if (cache != null) {
			int before = cache.cntValidFields();
			cache.unsetValues(mask);
			int after = cache.cntValidFields();

			if (isValid()) {
				if ((before - after) > 0)
					this.removeSuppliedFields(before - after);
				if (after == 0)
					this.removeSuppliedRec();
			}

			if (after == 0) {
				errcode = 0;
				errstr = null;
				cache = null;
			}
		}
	}

	final boolean prepare_notify(MkvSupplyNotify n, int supplyMask[],
			int subscribeMask[], boolean snap) {
		if (cache != null && n != null && subscribeMask != null)
			return n.prepare_notify(cache, supplyMask, subscribeMask, snap);
		else
			return false;
	}

	final boolean cacheContains(int mask[]) {
		if (cache == null)
			return false;
		else
			return cache.contains(mask);
	}

	final boolean cacheFilter(int mask[]) {
		if (cache == null)
			return false;
		else
			return cache.filter(mask);
	}

	// --- Public ---

	/**
	 * Returns the cache that contains all the supplied field values for this
	 * record or null if there are no supplied fields at the moment.
	 * 
	 * @return The supply cache of this record.
	 */
	public MkvSupply getSupply() {
		return cache;
	}

	public MkvSupply getStaleSupply() {
		return stale_cache;
	}

	// package-visible
	synchronized void setStale() {
		// Moves the live cache aside without touching the supply statistics. getSupply() returns
		// null until new values arrive, and the next allocCache discards the stale copy.
		stale_cache = cache;
		cache = null;
	}

	// package-visible
	synchronized void setStale(MkvRecord r) {
		// Only the stale supply is taken from the other record; the live cache is left as it is.
		stale_cache = r.stale_cache;
	}

	/**
	 * Returns the last supplied value for the field indentified by the field
	 * name. The object is instantiated from a MkvValue class depending on the
	 * type of the field. If no value is present (either there is no supply or
	 * the type of the field has not been set) null is returned.
	 * 
	 * @param field
	 *            The field of the record.
	 * @return An object containing a dynamically allocated MkvValue. May be
	 *         null. If not null, one of class corresponding to the MkvType of
	 *         the field (MkvValueInt, MkvValueReal or MkvValueStr).
	 */
	public MkvValue getValue(String field) {

		if (Type == null) {
			return null;
		}

		return getValue(Type.getFieldIndex(field));
	}

	/**
	 * Returns the last supplied value for the field indentified by the field
	 * index. The object is instantiated from a MkvValue class depending on the
	 * type of the field. If no value is present (either there is no supply or
	 * the type of the field has not been set) null is returned.
	 * 
	 * @param ind
	 *            The field of the record.
	 * 
	 * @return An object containing a dynamically allocated MkvValue. May be
	 *         null. If not null, one of class corresponding to the MkvType of
	 *         the field (MkvValueInt, MkvValueReal, MkvValueStr, MkvValueTime
	 *         or MkvValueDate).
	 */
	public MkvValue getValue(int ind) {
		

		// An unset field, an unknown type code or a read error all give null.
		if (cache != null && cache.isSet(ind)) {
			try {
				// 0 = string, 1 = real, 2 = int, 3 = date, 4 = time
				switch (cache.getType(ind).intValue()) {

					case MkvFieldType.INT_code :
						return MkvValue.create(cache.getInt(ind));
					case MkvFieldType.REAL_code :
						return MkvValue.create(cache.getDouble(ind));
					case MkvFieldType.STR_code :
						return MkvValue.create(cache.getString(ind));
					case MkvFieldType.DATE_code :
						return MkvValue.createAsDate(cache.getInt(ind));
					case MkvFieldType.TIME_code :
						return MkvValue.createAsTime(cache.getInt(ind));
				}
			} catch (MkvException e) {
				return null;
			}
		}

		return null;
	}

	/**
	 * Returns a cloned MkvSupply object with the values supplied for the fields
	 * belonging to this record.
	 * 
	 * @return A cloned MkvSupply object, or null if nothing has been supplied.
	 */
	public MkvSupply cloneSupply() {
		return cache != null ? (MkvSupply) cache.clone() : null;
	}

	/**
	 * Returns the String representation of this record's type.
	 * 
	 * @return A String.
	 */
	public String getType() {
		return TypeStr;
	}

	boolean isQueueRecord() {
		return isQueueRec;
	}

	public MkvType getMkvType() {
		return Type;
	}

	// package-visible
	final void setMkvType(MkvType t) {
		// A new type replaces the current one only when none is set or the current one is
		// unpublished.
		if (Type == null || Type.isUnpublished()) {
			Type = t;

			if (t != null) {
				TypeStr = t.getName();
				this.isQueueRec = TypeStr != null ? TypeStr.endsWith(":QUEUE")
						|| TypeStr.endsWith(":QUEUE@ENT") : false;
			}
		}
		// Null always clears the type, whatever the current one is. TypeStr and the queue flag
		// keep their last values, so getType() still returns the old name.
		if (t == null) {
			this.Type = null;
		}
	}

	public int getLastTStamp() {
		return timeStamp;
	}

	final void setLastTimestamp(int tstamp) {
		this.timeStamp = tstamp;
	}

	/**
	 * Sets values to some fields of the record. The fields to be set are
	 * specified by their String names in the fields array. The values are
	 * specified in the values array. The length of the two arrays must match.
	 * 
	 * @param fields
	 *            Array of Strings representing the field names to be set in the
	 *            record.
	 * @param values
	 *            Array of objects representing the values to be set for the
	 *            specified fields.
	 * @throws MkvObjectNotAvailableException
	 *             if the Record is not published.
	 * @throws MkvTypeNotFoundException
	 *             if the MkvType of the record is unknown.
	 * @throws MkvInvalidSupplyException
	 *             if the fields and values array parameter are invalid or the
	 *             types of field and value do not match.
	 */
	public void supply(String fields[], Object values[])
			throws MkvObjectNotAvailableException, MkvTypeNotFoundException,
			MkvInvalidSupplyException {

		if (fields == null || values == null)
			throw new NullPointerException();

		checkValidity();

		int indexes[] = Type.getPooledFieldIndexes(fields);

		try {
			supply(indexes, values);
		} finally {
			// The pooled index array goes back to the pool even if the supply fails.
			SIntArrayPool.push(indexes);
		}
	}

	/**
	 * Sets values to some fields of the record. The fields to be set are
	 * specified by their field indexes in the fields array. The values are
	 * specified in the values array. The length of the two arrays must match.
	 * 
	 * @param fields
	 *            Array of ints representing the field indexes to be set in the
	 *            record.
	 * @param values
	 *            Array of objects representing the values to be set for the
	 *            specified fields. The array shall have 1:1 correspondance with
	 *            the fields array and contain objects of class: Integer,
	 *            CharSequence, Double, Date, Calendar, MkvValueInt,
	 *            MkvValueReal and MkvValueStr.
	 * @throws MkvObjectNotAvailableException
	 *             if the Record is not published.
	 * @throws MkvTypeNotFoundException
	 *             if the MkvType of the record is unknown.
	 * @throws MkvObjectNotLocalException
	 *             if the Record is not local to this component.
	 * @throws MkvInvalidSupplyException
	 *             if the fields and values array parameter are invalid or the
	 *             types of field and value do not match.
	 */
	public void supply(int[] fields, Object[] values)
			throws MkvObjectNotAvailableException, MkvTypeNotFoundException,
			MkvObjectNotLocalException, MkvInvalidSupplyException {

		if (fields == null || values == null)
			throw new NullPointerException();

		// Locality is checked before validity, so a remote record reports not-local even when it
		// is unavailable.
		if (!isLocal()) {
			throw new MkvObjectNotLocalException(getName());
		}
		checkValidity();

		// Empty arrays are rejected as well as a length mismatch.
		if (fields.length != values.length || fields.length == 0) {
			throw new MkvInvalidSupplyException(
					"Wrong parameters lengths");
		}

		// Every entry is validated before any value is stored, so a bad index, a null value or a
		// type mismatch leaves the cache unchanged. The loop runs backwards, but it has no side
		// effects, so the order does not matter. A field type code outside 0..4 is not checked
		// here.
		for (int i = fields.length - 1; i >= 0; i--) {
			int idx = fields[i];
			Object val = values[i];
			if (idx < 0 || idx >= Type.size()) {
				throw new MkvInvalidSupplyException(
						"index " + idx + " out of range");
			}

			if (val == null) {
				throw new NullPointerException();
			}

			// 0 = string, 1 = real, 2 = int, 3 = date, 4 = time
			switch (Type.getFieldType(idx).intValue()) {
				case MkvFieldType.STR_code :
					if (!(val instanceof CharSequence
							|| val instanceof MkvValueStr)) {
						throw new MkvInvalidSupplyException(
								"Type at index " + idx
										+ " not compatible");
					}
					break;

				case MkvFieldType.REAL_code :
					if (!(val instanceof Double
							|| val instanceof MkvValueReal)) {
						throw new MkvInvalidSupplyException(
								"Type at index " + idx
										+ " not compatible");
					}
					break;

				case MkvFieldType.INT_code :
					if (!(val instanceof Integer
							|| val instanceof MkvValueInt)) {
						throw new MkvInvalidSupplyException(
								"Type at index " + idx
										+ " not compatible");
					}
					break;

				case MkvFieldType.DATE_code :
					if (!(val instanceof Integer
							|| val instanceof MkvValueInt
							|| val instanceof Date
							|| val instanceof Calendar)) {
						throw new MkvInvalidSupplyException(
								"Type at index " + idx
										+ " not compatible");
					}
					break;
				case MkvFieldType.TIME_code :
					if (!(val instanceof Integer
							|| val instanceof MkvValueInt
							|| val instanceof Date
							|| val instanceof Calendar)) {
						throw new MkvInvalidSupplyException(
								"Type at index " + idx
										+ " not compatible");
					}
					break;
			}
		}

		// popz gives a zeroed mask. setValues_publisher marks the fields it actually changed, and
		// only those are sent out.
		int set_mask[] = SIntArrayPool.popz(Type.masksize());

		try {
			int count = setValues_publisher(fields, values, set_mask);

			if (count > 0) {
				supplyOut(set_mask, false, false);
			}

		} finally {
			SIntArrayPool.push(set_mask);
		}
	}

	/**
	 * Sets values to some fields of the record. The fields to be set are
	 * specified by the supply containing them.
	 * 
	 * @param s
	 *            The MkvSupply containing the values to be set.
	 * @throws MkvObjectNotAvailableException
	 *             if the Record is not published.
	 * @throws MkvTypeNotFoundException
	 *             if the MkvType of the record is unknown.
	 * @throws MkvFieldNotFoundException
	 *             if one of the fields in the supply does not exist in the
	 *             record MkvType.
	 * @throws MkvObjectNotLocalException
	 *             if the Record is not local to this component.
	 * @throws MkvInvalidSupplyException
	 *             if the supply is empty or the types of corresponding field
	 *             and value do not match.
	 */
	public void supply(MkvSupply s)
			throws MkvObjectNotAvailableException, MkvTypeNotFoundException,
			MkvFieldNotFoundException, MkvObjectNotLocalException,
			MkvInvalidSupplyException {

		if (s == null) {
			throw new NullPointerException();
		}

		if (!isLocal()) {
			throw new MkvObjectNotLocalException(getName());
		}

		checkValidity();

		// l stays -1 when the supply has no set field; that case is rejected below.
		int l = -1;

		try {
			for (int i = s.firstIndex(); i >= 0; i = s.nextIndex(i)) {
				l = i;
				if (!Type.getFieldType(i).isCompatible(s.getType(i))) {
					throw new MkvInvalidSupplyException(
							"Type at index " + i + " not compatible");
				}
			}
		} catch (MkvException e) {
			throw new MkvInvalidSupplyException("Malformed Supply", e);
		}

		if (l == -1) {
			throw new MkvInvalidSupplyException("No field set");
		}

		int set_mask[] = SIntArrayPool.popz(Type.masksize());

		try {
			int count = setValues_publisher(s, set_mask);

			if (count > 0) {
				supplyOut(set_mask, false, false);
			}

		} finally {
			SIntArrayPool.push(set_mask);
		}
	}

	// --- Supply Error ---

	synchronized boolean setError(byte code, CharSequence error) {
		// Stores the code unconditionally and returns whether the error text changed. A null error
		// is treated as empty. Empty text clears an existing buffer and reports a change only if
		// the buffer held text. With no buffer it returns false. So a change of code alone with
		// empty text is never reported.
		errcode = code;

		if (error == null)
			error ="";
		
		if (error.length() <= 0) {
			if (errstr != null) {
				boolean res = errstr.length() > 0;
				errstr.reset();
				return res;
			} else {
				return false;
			}
		}

		if (errstr == null) {
			errstr = new MkvStringBuffer(error.length());
		}
		return errstr.setAndTest(error);
	}

	/**
	 * Supplies an error on this record.
	 * 
	 * @param code
	 *            An error code.
	 * @param error
	 *            A String describing the error.
	 */
	public void supplyError(byte code, String error) throws MkvException {
		if (error == null) throw new NullPointerException();
		// Null is rejected here, so only an empty string clears the text. An update with an empty
		// field mask is sent only when setError reports a change.
		if (setError(code, error))
			supplyOut(new int[0], false, true);
	}

	// --- Route Record and Supply ---

	// package-visible
	final int route_supply(int mask[], InputByteBuffer message, boolean snap,
			byte errcode, MkvStringBuffer errstr)
			throws MkvObjectNotAvailableException, MkvTypeNotFoundException,
			MkvFieldNotFoundException, MkvObjectNotLocalException,
			MkvInvalidSupplyException, IOException {
		// Routed values and the error are stored together under the record lock, so the logged
		// field dump matches them; the log line itself is written outside the lock. The errcode
		// and errstr parameters shadow the fields of the same name.
		boolean iserrchanged = false;
		String supdet = null;
		int count;

		synchronized (this) {
			count = this.setValues_subscriber(mask, message);
			iserrchanged = this.setError(errcode, errstr);

			if (mkv.checkLog(-1)) {
				supdet = MkvSupply_Impl.RTDBSupplyFieldsToString(
						getMkvType(), getSupply(), false, snap, mask,
						mask);
			}
		}
		if (mkv.checkLog(-1))
			mkv.log.add(-1,
					"PSH::SUP " + getName() + " <-- " + getFrom() + " "
							+ (supdet != null ? supdet : ""));

		// Values are sent on when fields changed or when the error text changed.
		if (count > 0 || iserrchanged) {
			supplyOut(mask, snap, iserrchanged);
		}

		return count;
	}

	// package-visible
	void route_supply(MkvRecord rec, MkvSupply s)
			throws MkvObjectNotAvailableException, MkvTypeNotFoundException,
			MkvFieldNotFoundException, MkvObjectNotLocalException,
			MkvInvalidSupplyException {
		// The supply must be an MkvSupplyNotify. When refilter() returns false, nothing is stored
		// or sent.
		MkvSupplyNotify sup_not = (MkvSupplyNotify) s;
		int set_mask[] = null;

		if (!sup_not.refilter())
			return;

		try {
			set_mask = Bits.pooledAlloc(Type.size());
			int count = 0;

			synchronized (this) {
				count = setValues_publisher(s, set_mask);
				// This runs after setValues_publisher, which stamps the record with the current
				// supply time whenever a field changed. The source record's timestamp then
				// replaces that stamp, so the routed copy keeps the publisher's time.
				this.setLastTimestamp(rec.getLastTStamp());
			}

			if (count > 0) {
				supplyOut(set_mask, sup_not.getSnapshot(), false);
			}

		} finally {
			if (set_mask != null) {
				SIntArrayPool.push(set_mask);
			}
		}
	}

	// package-visible
	final void supplyOut(int mask[], boolean snap, boolean errchanged)
			throws MkvInvalidSupplyException {
		// Nothing is sent while the record is invalid. Otherwise the change goes to global
		// listeners, then to local subscribers (skipped while routing), then to every connection
		// subscribed to the record or to its pattern.
		if (!isValid()) {
			return;
		}

		if (!mkv.getGlobalEventListners().isEmpty()) {
			MkvSupplyNotify tonotify = null;
			try {
				// The temporary supply is taken from a shared pool and always returned in the
				// finally block, even if a listener throws.
				tonotify = MkvSubscribeManager.popTmpSupply();
					if (prepare_notify(tonotify, mask, mask, snap)) {
						for (GlobalEventListener g : mkv.getGlobalEventListners()) {
							g.onUpdate(this, tonotify, snap);
						}
					}
			} finally {
				if (tonotify != null) {
					MkvSubscribeManager.pushTmpSupply(tonotify);
				}
			}
		}

		MkvSubscribeManager sm = mkv.getSubscribeManager();

		if (!mkv.isRouting()) {
			sm.notify(this, mask, snap);
		}

		boolean hasSent = false;
		MkvPattern p = getPattern();
		MkvRecordSubscribe subs[];
		MkvRecordSubscribe pat_subs[];

		// The connection array is read under the record lock and iterated without it, so
		// connections added or removed meanwhile are not seen by this send.
		synchronized (this) {
			subs = connections;
		}

		MkvConnection.StopWatch now = MkvConnection.StopWatch.getTLS();

		if (subs != null) {
			for (int i = 0; i < subs.length; ++i) {
				MkvConnection conn = (MkvConnection) subs[i].getObject();

				if (conn != null) {
					try {
						hasSent |= conn.supply(this, mask, snap, now, errchanged);
					} catch (MkvException e) {
						throw new MkvInvalidSupplyException(
								"Malformed Supply", e);
					} catch (IOException e) {
						// An I/O error drops only this connection and the loop goes on; any other
						// MkvException stops the remaining sends.
						conn.removeConnection(e);
					}
				}
			} // End Loop
		}

		if (p != null) {
			synchronized (p) {
				pat_subs = p.connections;
			}

			if (pat_subs != null) {
				for (int i = 0; i < pat_subs.length; ++i) {
					MkvConnection conn = (MkvConnection) pat_subs[i].getObject();

					// connections already subscribed to the record itself were served above
					if (conn != null && (subs == null || (subs != null
							&& MkvRecordSubscribeArray.find(subs, conn) == null))) {
						try {
							hasSent |= conn.supply(this, mask, snap, now, errchanged);
						} catch (MkvException e) {
							throw new MkvInvalidSupplyException(
									"Malformed Supply", e);
						} catch (IOException e) {
							conn.removeConnection(e);
						}
					}
				} // End Loop

			} // End if pat
		}

		// The outgoing-update statistic counts at most once per call.
		if (hasSent) {
			this.statOnSupplyOut();
		}
	}

	// --- Listen Record ---

	public boolean isSubscribed() {
		return mkv.getSubscribeManager().isSubscribed(this);
	}

	public boolean isRemotelySubscribed() {

		if (getMkvType() == null)
			return false;

		// Subscriptions of connections to the record and to its pattern are merged into one mask;
		// any set bit means the record is remotely subscribed.
		int[] subfields = Bits.pooledAlloc(getMkvType().size());

		try {

		mkv.getSubscribeManager().getConnectionSubscription(this, subfields );
		
        if(pattern != null)
        	mkv.getSubscribeManager().getConnectionSubscription(pattern, subfields );
        
		return !Bits.isEmpty(subfields);
		
		} finally {
			SIntArrayPool.push(subfields);
		}
	}

	public boolean isSubscribed(int[] indexes) throws IndexOutOfBoundsException {
		// Without a type no field can be resolved, so the record is reported as not subscribed.
		if (Type == null) return false;
		int mask[] = Type.getFieldMask(indexes);
		try {
			return mkv.getSubscribeManager().isSubscribed(this, mask);
		} finally {
			SIntArrayPool.push(mask);
		}
	}
	
	public boolean isRemotelySubscribed(int[] indexes) throws IndexOutOfBoundsException {
		
		if (Type == null)
			return false;
		
		int mask[] = Type.getFieldMask(indexes);
		int[] subfields = Bits.pooledAlloc(getMkvType().size());
		try {
			mkv.getSubscribeManager().getConnectionSubscription(this, subfields );
			
	        if(pattern != null)
	        	mkv.getSubscribeManager().getConnectionSubscription(pattern, subfields );
	        
			// True only when every requested field is covered.
			return Bits.contains(subfields, mask);
		
		} finally {
			SIntArrayPool.push(subfields);
			SIntArrayPool.push(mask);
		}
	}

	public boolean isSubscribed(String[] fields) throws MkvFieldNotFoundException {
		if (Type == null) return false;
		int mask[] = Type.getFieldMask(fields);
		try {
			return mkv.getSubscribeManager().isSubscribed(this, mask);
		} finally {
			SIntArrayPool.push(mask);
		}
	}

	public boolean isRemotelySubscribed(String[] fields) throws MkvFieldNotFoundException {
		
		if (Type == null)
			return false;
		
		// These are field indexes, not a mask; the int[] overload builds the mask from them.
		int indexes[] =Type.getPooledFieldIndexes(fields);
		try {
			return isRemotelySubscribed(indexes);
		} finally {
			SIntArrayPool.push(indexes);
		}
	}

	public boolean isSubscribed(MkvRecordListener lner) {
		return mkv.getSubscribeManager().isSubscribed(this, lner);
	}

	public boolean isSubscribed(MkvRecordListener lner, int[] indexes)
			throws IndexOutOfBoundsException {
		return mkv.getSubscribeManager().isSubscribed(this, lner, indexes);
	}

	public boolean isSubscribed(MkvRecordListener lner, String[] fields)
			throws MkvFieldNotFoundException {
		if (Type == null) return false;
		int indexes[] = Type.getPooledFieldIndexes(fields);
		try {
			return mkv.getSubscribeManager().isSubscribed(this, lner, indexes);
		} finally {
			SIntArrayPool.push(indexes);
		}
	}

	final void subscribeOut(int mask[], boolean start, boolean isExtension)
			throws MkvConnectionException {
		// Only remote records send a subscribe request; local records return at once.
		if (isLocal()) {
			return;
		}

		MkvConnection conn = mkv.getPlatform().getConnectionManager()
				.find(getFrom());

		try {

			if (conn == null || !conn.direction.isIn())
				throw new MkvConnectionException(
						"No longer connected to [" + getFrom() + "] publisher of ["
								+ getName() + "]");
			conn.subscribe(this, mask, start, isExtension);

		} catch (Throwable thw) {
			if (conn != null)
				conn.removeConnection(thw);
			throw new MkvConnectionException(
					"Connection to [" + getFrom() + "] closed");
		} finally {
			// The statistics are updated in the finally block, so they change even when the
			// subscribe request failed. An extension adds fields but does not count another
			// record.
			if (start) {
				if (!mkv.isRouting()) {
					if (!isExtension)
						addSubscribedRecord(true);
					addSubscribedFields(true, Bits.cntbitset(mask));
				}
			} else {
				if (!mkv.isRouting()) {
					if (!isExtension)
						removeSubscribedRecord(true);
					removeSubscribedFields(true, Bits.cntbitset(mask));
				}

				{
					// On unsubscribe, the record and pattern filters are narrowed and the cached
					// values for those fields are dropped, all under the subscribe manager lock.
					MkvSubscribeManager sm = mkv.getSubscribeManager();
					synchronized (sm) {
					    sm.filterUnsubscribe(this, mask);
						MkvPattern pat = getPattern();
						if (pat != null)
						    sm.filterUnsubscribe(pat, mask);
						deallocCache(mask);
					}
				}
			}
		}
	}

	/**
	 * Subscribes a listener for the field indexes passed in as parameter. To
	 * listen to all the fields for this record use the other version of this
	 * method not requiring an indexes array parameter.
	 * 
	 * @param fields
	 *            Array of of String representing the fields to listen for
	 *            modifications.
	 * @param lner
	 *            The listener which will be called when supplies are done on
	 *            this record for the specified fields indexes.
	 * @throws MkvConnectionException
	 *             if the Record is not local but the component with whom is
	 *             connected has been closed.
	 * @throws MkvTypeNotFoundException
	 *             if the MkvType of the record is unknown.
	 * @throws MkvObjectNotAvailableException
	 *             if the record is not available.
	 */
	public void subscribe(String[] fields, MkvRecordListener lner)
			throws MkvObjectNotAvailableException, MkvTypeNotFoundException,
			MkvConnectionException {

		if (fields == null || lner == null)
			throw new NullPointerException();

		checkValidity();

		int mask[] = Type.getFieldMask(fields);

		try {
			subscribe_int(lner, mask);
		} finally {
			SIntArrayPool.push(mask);
		}
	}

	/**
	 * Subscribes a listener for the field indexes passed in as parameter. To
	 * listen to all the fields for this record use the other version of this
	 * method not requiring an indexes array parameter.
	 * 
	 * @param fields
	 *            Array of of ints representing the fields indexes to listen for
	 *            modifications.
	 * @param lner
	 *            The listener which will be called when supplies are done on
	 *            this record for the specified fields indexes.
	 * @throws MkvConnectionException
	 *             if the Record is not local but the component with whom is
	 *             connected has been closed.
	 * @throws MkvTypeNotFoundException
	 *             if the MkvType of the record is unknown.
	 * @throws MkvObjectNotAvailableException
	 *             if the record is not available.
	 */
	public void subscribe(int[] fields, MkvRecordListener lner)
			throws MkvObjectNotAvailableException, MkvTypeNotFoundException,
			MkvConnectionException, IndexOutOfBoundsException {

		if (fields == null || lner == null)
			throw new NullPointerException();

		checkValidity();

		int mask[] = Type.getFieldMask(fields);

		try {
			subscribe_int(lner, mask);
		} finally {
			SIntArrayPool.push(mask);
		}
	}

	/**
	 * Subscribes a listener for all the fields to this record.
	 * 
	 * @param lner
	 *            The listener which will be called when supplies are done on
	 *            this record.
	 * @throws MkvConnectionException
	 *             if the Record is not local but the component with whom is
	 *             connected has been closed.
	 * @throws MkvTypeNotFoundException
	 *             if the MkvType of the record is unknown.
	 * @throws MkvObjectNotAvailableException
	 *             if the record is not available.
	 */
	public void subscribe(MkvRecordListener lner)
			throws MkvObjectNotAvailableException, MkvTypeNotFoundException,
			MkvConnectionException {

		if (lner == null) {
			throw new NullPointerException();
		}

		checkValidity();

		int mask[] = Type.getAllFieldMask();

		try {
			subscribe_int(lner, mask);
		} finally {
			SIntArrayPool.push(mask);
		}
	}

	void subscribe_int_noentcheck(MkvRecordListener hndl)
			throws MkvObjectNotAvailableException, MkvTypeNotFoundException,
			MkvConnectionException {
		checkValidity();

		int mask[] = Type.getAllFieldMask();

		try {
			subscribe_int_noentcheck(hndl, mask);
		} finally {
			SIntArrayPool.push(mask);
		}
	}

	void subscribe_int(MkvRecordListener hndl, int mask[])
			throws MkvConnectionException {
		DataEntitlementManager dem = mkv.getEntitlementManager()
				.getDataEntitlementManager();

		// When the entitlement manager's subscribe returns true, nothing more is done here. The
		// subscription is added locally only when it returns false.
		if (!dem.subscribe(getName(), hndl, mask)) {
			subscribe_int_noentcheck(hndl, mask);
		}
	}

	void subscribe_int_noentcheck(MkvRecordListener hndl, int mask[])
			throws MkvConnectionException {
		assert mask != null && !Bits.isEmpty(mask);

		int sub_type = mkv.getSubscribeManager().add(this, mask, hndl);

		// 0: nothing to send out, 2: extension of an existing subscription
		if (sub_type != 0) {
			this.subscribeOut(mask, true, sub_type == 2);
		}
	}

	/**
	 * Unsubscribes a listener for the fields indexes passed in as parameter. To
	 * unsubscribe for all the fields for this record use the other version of
	 * this method not requiring an indexes array parameter.
	 * 
	 * @param fields
	 *            Array of of strings representing the fields to listen for
	 *            modifications.
	 * @param lner
	 *            The listener to be unsubscribed.
	 * @throws MkvConnectionException
	 *             if the Record is not local but the component with whom is
	 *             connected has been closed.
	 * @throws MkvTypeNotFoundException
	 *             if the MkvType of the record is unknown.
	 * @throws MkvObjectNotAvailableException
	 *             if the record is not available.
	 */
	public void unsubscribe(String[] fields, MkvRecordListener lner)
			throws MkvObjectNotAvailableException, MkvTypeNotFoundException,
			MkvConnectionException {

		if (fields == null || lner == null)
			throw new NullPointerException();

		int mask[] = checkValidityAndGetType().getFieldMask(fields);

		try {
			unsubscribe_int(lner, mask);
		} finally {
			SIntArrayPool.push(mask);
		}
	}

	/**
	 * Unsubscribes a listener for the fields indexes passed in as parameter. To
	 * unsubscribe for all the fields for this record use the other version of
	 * this method not requiring an indexes array parameter.
	 * 
	 * @param fields
	 *            Array of of ints representing the fields indexes to listen for
	 *            modifications.
	 * @param lner
	 *            The listener to be unsubscribed.
	 * @throws MkvConnectionException
	 *             if the Record is not local but the component with whom is
	 *             connected has been closed.
	 * @throws MkvTypeNotFoundException
	 *             if the MkvType of the record is unknown.
	 * @throws MkvObjectNotAvailableException
	 *             if the record is not available.
	 */
	public void unsubscribe(int[] fields, MkvRecordListener lner)
			throws MkvObjectNotAvailableException, MkvTypeNotFoundException,
			MkvConnectionException {

		if (fields == null || lner == null)
			throw new NullPointerException();

		int mask[] = checkValidityAndGetType().getFieldMask(fields);

		try {
			unsubscribe_int(lner, mask);
		} finally {
			SIntArrayPool.push(mask);
		}
	}

	/**
	 * Unsubscribe a listener for all the fields to this record.
	 * 
	 * @param lner
	 *            The listener to be unsubscribed.
	 * @throws MkvConnectionException
	 *             if the Record is not local but the component with whom is
	 *             connected has been closed.
	 * @throws MkvTypeNotFoundException
	 *             if the MkvType of the record is unknown.
	 * @throws MkvObjectNotAvailableException
	 *             if the record is not available.
	 */
	public void unsubscribe(MkvRecordListener lner)
			throws MkvObjectNotAvailableException, MkvTypeNotFoundException,
			MkvConnectionException {

		if (lner == null) {
			throw new NullPointerException();
		}

		int mask[] = checkValidityAndGetType().getAllFieldMask();

		try {
			unsubscribe_int(lner, mask);
		} finally {
			SIntArrayPool.push(mask);
		}
	}

	void unsubscribe_int_noentcheck(MkvRecordListener hndl)
			throws MkvObjectNotAvailableException, MkvTypeNotFoundException,
			MkvConnectionException {

		int mask[] = checkValidityAndGetType().getAllFieldMask();

		try {
			unsubscribe_int_noentcheck(hndl, mask);
		} finally {
			SIntArrayPool.push(mask);
		}
	}

	void unsubscribe_int(MkvRecordListener hndl, int mask[])
			throws MkvConnectionException {
		DataEntitlementManager dem = mkv.getEntitlementManager()
				.getDataEntitlementManager();

		// The entitlement side is told first, then the local subscription is removed regardless of
		// its result.
		dem.unsubscribe(getName(), hndl, mask);
		unsubscribe_int_noentcheck(hndl, mask);
	}

	void unsubscribe_int_noentcheck(MkvRecordListener hndl, int mask[])
			throws MkvConnectionException {
		assert mask != null && !Bits.isEmpty(mask);

		int unsub_type = mkv.getSubscribeManager().del(this, mask, hndl);

		// 0: nothing to send out, 2: partial removal of a subscription
		if (unsub_type != 0) {
			this.subscribeOut(mask, false, unsub_type == 2);
		}
	}

	// --- Transaction Call ---

	/**
	 * Sends a transaction request to the component publishing this record.
	 * 
	 * @param s
	 *            An MkvSupply object containing the field names of the fields
	 *            to be changed with the proposed values.
	 * 
	 * @param lner
	 *            Listener to the transaction result.
	 * @throws MkvObjectNotAvailableException
	 *             if the record is not published.
	 * @throws MkvTypeNotFoundException
	 *             if the MkvType of the record is unknown.
	 * @throws MkvInvalidSupplyException
	 *             if the supply is malformed or the types of field and value
	 *             do not match.
	 * @throws MkvConnectionException
	 *             in the case the record is not local but a connection error
	 *             occurs.
	 */
	public void transaction(MkvSupply s, MkvTransactionCallListener lner)
			throws MkvObjectNotAvailableException, MkvTypeNotFoundException,
			MkvInvalidSupplyException, MkvConnectionException {
		transaction(s, mkv.getProperties().component_name, lner);
	}

	public int transactionWithId(MkvSupply s, MkvTransactionCallListener lner)
			throws MkvObjectNotAvailableException, MkvTypeNotFoundException,
			MkvInvalidSupplyException, MkvConnectionException {
		return transaction(s, mkv.getProperties().component_name, lner);
	}

	// package-visible
	void route_transaction(MkvSupply s, String path,
			MkvTransactionCallListener lner)
			throws MkvObjectNotAvailableException, MkvTypeNotFoundException,
			MkvInvalidSupplyException, MkvConnectionException {
		// The caller's path is extended with this component's name, so each routing hop appends
		// itself. For example, "a/b" becomes "a/b/" followed by the local component name.
		transaction(s, path + "/" + mkv.getProperties().component_name, lner);
	}

	/**
	 * Registers the call with the transaction manager and returns its id. The supply is checked
	 * field by field before anything is registered, so a type mismatch leaves no pending
	 * transaction.
	 */
	private int transaction(MkvSupply s, String path,
			MkvTransactionCallListener lner)
			throws MkvObjectNotAvailableException, MkvTypeNotFoundException,
			MkvInvalidSupplyException, MkvConnectionException {

		if (s == null || lner == null)
			throw new NullPointerException();

		checkValidity();

		int mask[] = SIntArrayPool.popz(this.Type.masksize());

		int id;

		try {

		try {
			for (int i = s.firstIndex(); i >= 0; i = s.nextIndex(i)) {
				if (!s.getType(i).isCompatible(Type.getFieldType(i)))
					throw new MkvInvalidSupplyException("Types not compatible");
				Bits.setbit(mask, i);
			}
		} catch (MkvException e) {
			throw new MkvInvalidSupplyException("Malformed Supply", e);
		}

		MkvTransactionManager tr_man = mkv.getTransactionManager();

		// The copy is what the transaction keeps. For a remote record the caller's supply itself
		// is serialized with the mask of its set fields.
		MkvSupply supcopy = MkvSupplyFactory.create(s);

		if (isLocal()) {
			MkvTransactionCallEvent_Impl treq =
					tr_man.addInLocal(this, supcopy, lner);
			id = treq.getId();

			for (GlobalEventListener g : mkv.getGlobalEventListners()) {
				g.onCall(treq, getOrig());
			}
			mkv.getEventDispatcher().evTransaction(treq);
		} else {
			MkvTransactionCallEvent_Impl treq =
					tr_man.addOut(this, path, supcopy, lner);
			id = treq.getId();
			MkvConnection conn = mkv.getPlatform().getConnectionManager()
					.find(getFrom());

			if (conn == null) {
				tr_man.removeOut(treq.getId());
				throw new MkvConnectionException(
						"Not longer connected to " + getFrom());
			}

			try {
				for (GlobalEventListener g : mkv.getGlobalEventListners()) {
					g.onCall(treq, conn.getRemoteComponent());
				}
				conn.transaction(this, treq.path, treq.id, s, mask);
			} catch (MkvInvalidSupplyException e) {
				// Once the call is registered, every send failure removes it again by id. An I/O
				// failure also closes the connection.
				tr_man.removeOut(treq.getId());
				throw e;
			} catch (MkvException e) {
				tr_man.removeOut(treq.getId());
				throw new MkvInvalidSupplyException("Malformed Supply", e);
			} catch (IOException ioe) {
				tr_man.removeOut(treq.getId());
				conn.close();
				throw new MkvConnectionException(
						"Connection to " + getFrom() + " closed");
			}
		}

		} finally {
			SIntArrayPool.push(mask);
		}
		
		return id;
	}

	public MkvPattern getPattern() {
		return pattern;
	}

	// package-visible
	final void setPattern(MkvPattern pattern) {
		this.pattern = pattern;
		// Fields already subscribed through the pattern are added to this record's subscription.
		if (pattern != null && pattern.subscribedFields != null)
			mkv.getSubscribeManager()
					.addSubscribedFields(this, pattern.subscribedFields);
	}

	final int getChecksum() {
		// Read once into a local so the null check and the call see the same type. With no type
		// the checksum is 0.
		MkvType localRef = Type;
		return localRef != null ? localRef.getChecksum() : 0;
	}

	public final byte getErrorCode() {
		return errcode;
	}

	public final void setErrorCode(byte errcode) {
		this.errcode = errcode;
	}

	public final String getErrorMessage() {
		return errstr != null ? errstr.toString() : null;
	}

	// --- Extra Features ---

	protected final boolean isSuscribedByCongested() {
		MkvRecordSubscribe subs[];

		synchronized (this) {
			subs = connections;
		}

		if (subs == null) {
			return false;
		}

		// True as soon as one directly subscribed connection is congested; pattern subscribers are
		// not checked.
		for (int i = 0; i < subs.length; ++i) {
			MkvConnection conn = (MkvConnection) subs[i].getObject();
			if (conn != null && conn.isCongested()) {
				return true;
			}
		}
		return false;
	}
}
