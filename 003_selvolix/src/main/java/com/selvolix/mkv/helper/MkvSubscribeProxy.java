package com.selvolix.mkv.helper;

import com.selvolix.mkv.MkvRecord;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.MkvType;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvTypeNotFoundException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Defines a proxy to a subscribing transaction.
 * 
 */
@Keep
@KeepPublicClassMemberNames
public class MkvSubscribeProxy {

	private final Class<?> type;
	private final String[] fieldNames;
	private final Map fieldMap;
	/**
	 * One proxy per MkvType, built on first use. This plain HashMap is not synchronized.
	 */
	private final HashMap wrappers = new HashMap();

	/**
	 * Creates a new wrapper.
	 * 
	 * @param type
	 *            the implementing class
	 */
	public MkvSubscribeProxy(Class<?> type) {
		this.type = type;
		this.fieldNames = null;
		this.fieldMap = null;
	}

	/**
	 * Creates a new wrapper.
	 * 
	 * @param type
	 *            the implementing class
	 * @param fields
	 *            the field names
	 */
	public MkvSubscribeProxy(Class<?> type, String[] fields) {
		this.type = type;
		// Cloned so later changes to the caller's array do not affect the field list.
		this.fieldNames = fields.clone();
		this.fieldMap = null;
	}

	/**
	 * Shares the field names and map, but starts with its own empty proxy cache.
	 */
	MkvSubscribeProxy(MkvSubscribeProxy s) {
		this.type = s.type;
		this.fieldNames = s.fieldNames;
		this.fieldMap = s.fieldMap;
	}

	/**
	 * Creates a new wrapper.
	 * 
	 * @param type
	 *            the implementing class
	 * @param fields
	 *            the field map
	 */
	public MkvSubscribeProxy(Class type, Map fields) {
		this.type = type;
		this.fieldNames = null;
		this.fieldMap = new HashMap(fields.size());

		// Keys and values are cast to String, so any other entry type fails here with a
		// ClassCastException.
		final Iterator it = fields.entrySet().iterator();
		while (it.hasNext()) {
			final Map.Entry e = (Map.Entry) it.next();
			final String key = (String) e.getKey();
			final String val = (String) e.getValue();
			this.fieldMap.put(key, val);
		}
	}

	/**
	 * Builds a __synchronizedMkvSubscribeProxy from s.
	 */
	public static MkvSubscribeProxy synchronizedMkvSubscribeProxy(MkvSubscribeProxy s) {
		return new __synchronizedMkvSubscribeProxy(s);
	}

	/**
	 * Updates the given object with the current supply of the record.
	 * 
	 * @param rec
	 *            the record containing the data
	 * @param obj
	 *            the object to update
	 * @exception com.selvolix.mkv.exceptions.MkvException
	 *                thrown when an error occurs during the update
	 */

	public void update(MkvRecord rec, Object obj) throws com.selvolix.mkv.exceptions.MkvException {
		update(rec, rec.getSupply(), obj);
	}

	/**
	 * Updates the given object with the supply of a record.
	 * 
	 * @param rec
	 *            the record the supply belongs to
	 * @param sup
	 *            the supply associated to the record
	 * @param obj
	 *            the object to update
	 * @exception com.selvolix.mkv.exceptions.MkvException
	 *                thrown when the record type is not yet published or an
	 *                error occurs during the update
	 */

	public void update(MkvRecord rec, MkvSupply sup, Object obj) throws com.selvolix.mkv.exceptions.MkvException {
		if (rec == null || sup == null || obj == null)
			throw new NullPointerException();
		// A record whose type is not yet published cannot be mapped.
		if (rec.getMkvType() == null)
			throw new MkvTypeNotFoundException("Record type [" + rec.getType() + "] not yet published");
		update(rec.getMkvType(), sup, obj);
	}

	/**
	 * Updates the given object with a supply, using a proxy cached per type.
	 * 
	 * @param t
	 *            the type of the record
	 * @param sup
	 *            the supply associated to the record
	 * @param obj
	 *            the object to update
	 * @exception com.selvolix.mkv.exceptions.MkvException
	 *                thrown when an error occurs during the update
	 */

	public void update(MkvType t, MkvSupply sup, Object obj) throws com.selvolix.mkv.exceptions.MkvException {
		if (t == null || sup == null || obj == null)
			throw new NullPointerException();
		MkvSupplyProxy wrap = (MkvSupplyProxy) wrappers.get(t);
		if (wrap == null) {
			// A field map takes precedence over field names. With neither, the factory is called
			// with the type and class only.
			if (fieldMap != null)
				wrap = MkvSupplyFactory.create(t, type, fieldMap);
			else if (fieldNames != null)
				wrap = MkvSupplyFactory.create(t, type, fieldNames);
			else
				wrap = MkvSupplyFactory.create(t, type);
			wrappers.put(t, wrap);
		}
		// The cached proxy is shared across calls. It is bound to obj, updated, then reset. If
		// update throws, reset is not reached.
		wrap.set(obj);
		wrap.update(sup);
		wrap.reset();
	}
}
