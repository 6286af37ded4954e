package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvChainAction;
import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.events.MkvChainListener;
import com.selvolix.mkv.events.MkvRecordListener;
import com.selvolix.mkv.exceptions.MkvConnectionException;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvIncompatibleTypeException;
import com.selvolix.mkv.exceptions.MkvObjectNotAvailableException;
import com.selvolix.mkv.exceptions.MkvObjectNotLocalException;
import com.selvolix.pool.IntArrayPool;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;
import com.selvolix.utils.AsciiBuffer;
import com.selvolix.utils.BitMaskUtil;
import com.selvolix.utils.MkvDataOutput;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.WeakHashMap;

/**
 *
 * <code>MkvChain</code> class represents a Mkv Chain.
 *
 * <p>A chain is a List of records, or better an ordered collection of records.
 *
 * <p>The API for this class is a subset of the methods of
 * interface {@link java.util.List} of the Java Collection Framework.
 * The java.util.List API can be used to browse the records of a chain.
 * <p>Chains published in the JVM can be listed and changed with the methods that
 * modify a java.util.List (add, remove, clear, set, ...).
 * <p>Duplicate records are allowed in a chain. Internally a hash index is
 * associated to the chain, used to speed up contains and indexOf
 * methods.
 * <p>MkvChain can be used in route mode. In this case there is no index
 * associated.
 *
 *
 * @see com.selvolix.mkv.Mkv
 * @see java.util.List
 */
@Keep
@KeepPublicClassMemberNames
public class MkvChain extends MkvObject implements List {
	private final MkvPublishManager publishManager;
	private final MkvSubscribeManager subscribeManager;

	/** Type of this chain */
	private final String chainType;
	/** Enable/Disable the chain for edit */
	private boolean editMode = false;
	/** Has update pending during the edit mode */
	private boolean pendingUpdate = false;

	/** Value of the error code. Stores the last returned value. */
	private byte errorCode;
	private AsciiBuffer errorText;
	/** Is the chain in a consistent state? */
	private boolean idle;

	/** Listeners attached to the chain */
	MkvChainListener[] listeners;
	SubscriptionEntry[] slots;

	int[] fieldMask;

	/**
	 * Creates a new chain with the given name and record type.
	 *
	 * @param name the name of the new chain
	 * @param type the name of the records type for
	 * new records which will be added to this chain
	 *
	 * @throws MkvException if the chain cannot be created
	 * @throws NullPointerException if type is null
	 *
	 */
	public MkvChain(String name, String type) throws MkvException {
		this(Mkv.getStartedInstance(), name, type, false);
	}

	/**
	 * Creates a new chain with the given name and record type.
	 *
	 * @param name the name of the new chain
	 * @param type the name of the records type for new records which will be
	 * added to this chain
	 * @param unique if true no duplicates in the chain
	 *
	 * @throws MkvException if the chain cannot be created
	 * @throws NullPointerException if type is null
	 *
	 */
	public MkvChain(String name, String type, boolean unique) throws MkvException {
		this(Mkv.getStartedInstance(), name, type, unique);
	}

	/**
	 * Creates a new chain with the given name and record type.
	 *
	 * @param mkv
	 * @param name
	 * @param type
	 * @throws MkvException
	 */
	MkvChain(Mkv mkv, String name, String type) throws MkvException {
		this(mkv, name, type, false);
	}

	/**
	 * Creates a new chain with the given name and record type.
	 *
	 * @param mkv
	 * @param name
	 * @param type
	 * @param uniq
	 * @throws MkvException
	 */
	MkvChain(Mkv mkv, String name, String type, boolean uniq) throws MkvException {
		this(mkv, name, mkv.getProperties().INIT_TAG, mkv.getProperties().INIT_TAG,
				type, MkvObject.nextTimeStamp(), uniq);
	}

	/**
	 * Creates a new chain with the given name and record type.
	 * This constructor is reserved for internal use only.
	 *
	 * @param mkv
	 * @param name
	 * @param from id of the publisher
	 * @param orig id of the first creator of the chain
	 * @param type
	 * @param ts
	 * @throws MkvException
	 */
	MkvChain(Mkv mkv, String name, String from, String orig,
			 String type, int ts) throws MkvException {

		this(mkv, name, from, orig, type, ts, false);
	}

	/**
	 * Creates a new chain with the given name and record type.
	 * This constructor is reserved for internal use only.
	 * @param mkv
	 * @param name
	 * @param from id of the publisher
	 * @param orig id of the first creator of the chain
	 * @param type
	 * @param ts
	 * @throws MkvException
	 */
	MkvChain(Mkv mkv, String name, String from, String orig,
			 String type, int ts, boolean uniq) throws MkvException {
		super(mkv, name, from, orig, MkvObjectType.CHAIN, ts);
		publishManager = mkv.getPublishManager();
		subscribeManager = mkv.getSubscribeManager();
		if (type == null)
			throw new NullPointerException();
		chainType = type;
		// A local chain starts consistent. A remote one stays non-idle until setIdle marks it.
		if (isLocal()) {
			idle = true;
		}
		// Routing nodes keep no index, so uniq is ignored there and isUnique always returns false.
		if (mkv.isRouting())
			store = new ListChainStore();
		else
			store = new IndexedChainStore(uniq);

		// Weak keys let closed connections drop out without explicit removal. The map is used as a
		// set, and its values are always null.
		pendingSnapshotConnections = Collections.synchronizedMap(new WeakHashMap<MkvConnection, Void>());
	}

	/**
	 * Checks that the Mkv object name refers to an existing MkvRecord and must be
	 * a type compatible with the chain in order to add the record to the chain.
	 * @param object the name of the object to add to the chain. Mkv objects
	 * can be a MkvRecord or a MkvChain.
	 * @throws MkvIncompatibleTypeException if the record object is a
	 * MkvRecord with a different type from the chain one.
	 */
	private void checkRecordType(String object) {
		MkvObject mkvObject = publishManager.getMkvObject(object);

		// Only a name that resolves to a published record is checked. Unknown names and chains are
		// accepted as they are.
		if (null == mkvObject || MkvObjectType.RECORD != mkvObject.getMkvObjectType()) {
			// Can't check, always OK
			return;
		}

		MkvRecord record = (MkvRecord) mkvObject;
		String recordType = record.getType();
		String chainType = this.getType();

		// The types are compared only when both are known.
		if (null != recordType && null != chainType && !recordType.equals(chainType)) {
			throw new MkvIncompatibleTypeException(
					"Cannot add record {" + object + "} of type {" + recordType +
					"} to chain {" + getName() + "} of type {" + chainType + "}");
		}

	}

	/**
	 * Appends the specified element to the end of this chain (optional operation).
	 * <p>
	 * Does nothing if chain contains the specified element and is unique.
	 */
	public boolean add(Object record) {
		if (!isLocal())
			throw new MkvObjectNotLocalException(getName());
		if (record == null)
			throw new NullPointerException();
		if (!(record instanceof String))
			throw new ClassCastException();

		boolean res;
		// global locking to protect publishManager structures
		synchronized (mkv.getPublishManager()) {
			synchronized (mkv.getSubscribeManager()) {
				synchronized (this) {
					checkRecordType((String) record);
					// A duplicate in a unique chain is not added, and nothing changes.
					if (store.isUnique2() && store.containsRecord((String) record))
						res = false;
					else
						res = store.insertAt(store.size2(), (String) record);
					if (res) {
						notifyChanged();
						// In edit mode nothing is published. The flag makes edit(false) publish
						// the whole state once.
						if (editMode)
							pendingUpdate = true;
						else
							fireRecordAction((String) record, store.size2() - 1, MkvChainAction.APPEND);
					}
				}
			}
		}
		return res;
	}

	/**
	 * Insert the specified element in the position passed.
	 */
	public void add(int index, Object record) {
		if (!isLocal())
			throw new MkvObjectNotLocalException(getName());
		if (record == null)
			throw new NullPointerException();
		if (!(record instanceof String))
			throw new ClassCastException();

		// global locking to protect publishManager structures
		synchronized (mkv.getPublishManager()) {
			synchronized (mkv.getSubscribeManager()) {
				synchronized (this) {
					checkRecordType((String) record);
					store.insertAt(index, (String) record);
					notifyChanged();
					if (editMode)
						pendingUpdate = true;
					else
						fireRecordAction((String) record, index, MkvChainAction.INSERT);
				}
			}
		}
	}

	/**
	 * Appends all the elements in the specified Collection to the end of this
	 * chain.
	 *
	 * <p>In case of not String elements a {@code ClassCastException} is thrown.
	 *
	 * <p>The operation iterates thru the specified Collection and its behavior
	 * is undefined if the specified Collection is modified during this operation.
	 *
	 */
	public boolean addAll(Collection c) {
		if (!isLocal())
			throw new MkvObjectNotLocalException(getName());
		if (c == null)
			throw new NullPointerException();

		if (c.size() == 0)
			return false;

		boolean res;
		synchronized (mkv.getPublishManager()) {
			// global locking to protect publishManager structures
			synchronized (mkv.getSubscribeManager()) {
				synchronized (this) {
					for (Iterator i = c.iterator(); i.hasNext(); ) {
						Object o = i.next();
						// Every element is type-checked before the store changes, so a
						// ClassCastException leaves the chain unchanged. Nulls pass this loop, and
						// the store rejects them with NullPointerException.
						if (null != o && !(o instanceof String)) {
							throw new ClassCastException();
						}
						checkRecordType((String) o);
					}
					res = store.insertAllAt(store.size2(), c);
					if (res) {
						notifyChanged();
						if (editMode)
							pendingUpdate = true;
						else {
							// A bulk append is published as a full state rather than one APPEND
							// per record.
							publishChainState(false);
						}
					}
				}
			}
		}
		return res;
	}

	/**
	 * Inserts all the elements in the specified Collection in to this chain at
	 * the position input.
	 */
	public boolean addAll(int index, Collection c) {
		if (!isLocal())
			throw new MkvObjectNotLocalException(getName());
		if (c == null)
			throw new NullPointerException();

		boolean res;
		synchronized (mkv.getPublishManager()) {
			// global locking to protect publishManager structures
			synchronized (mkv.getSubscribeManager()) {
				synchronized (this) {
					for (Iterator i = c.iterator(); i.hasNext(); ) {
						Object o = i.next();
						if (null != o && !(o instanceof String)) {
							throw new ClassCastException();
						}
						checkRecordType((String) o);
					}

					// For an empty collection the store returns false, so nothing is published.
					res = store.insertAllAt(index, c);

					if (res) {
						notifyChanged();
						if (editMode)
							pendingUpdate = true;
						else {
							for (Iterator i = c.iterator(); i.hasNext(); ) {
								String rec = (String) i.next();
								// Each record is announced at its own slot. Inserting [X,Y] at 2
								// fires INSERT X at 2 and INSERT Y at 3, and then the full state
								// is published as well.
								fireRecordAction(rec, index++, MkvChainAction.INSERT);
							}
							publishChainState(false);
						}
					}
				}
			}
		}
		return res;
	}

	/**
	 * Replaces the element at the specified position with the input element.
	 */
	public Object set(int index, Object record) {
		if (!isLocal())
			throw new MkvObjectNotLocalException(getName());
		if (record == null)
			throw new NullPointerException();
		if (!(record instanceof String))
			throw new ClassCastException();

		String oldRec;
		synchronized (mkv.getPublishManager()) {
			// global locking to protect publishManager structures
			synchronized (mkv.getSubscribeManager()) {
				synchronized (this) {
					oldRec = store.replaceAt(index, (String) record);
					notifyChanged();
					if (editMode)
						pendingUpdate = true;
					else
						publishChainState(false);
				}
			}
		}
		return oldRec;
	}

	/**
	 * Removes the element at the specified position.
	 */
	public Object remove(int index) {
		if (!isLocal())
			throw new MkvObjectNotLocalException(getName());

		String res;
		synchronized (mkv.getPublishManager()) {
			// global locking to protect publishManager structures
			synchronized (mkv.getSubscribeManager()) {
				synchronized (this) {
					res = store.removeAt(index);
					notifyChanged();
					if (editMode)
						pendingUpdate = true;
					else {
						fireRecordAction(res, index, MkvChainAction.DELETE);
					}
				}
			}
		}
		return res;
	}

	/**
	 * Removes all elements of the chain that are equal to specified element.
	 *
	 * If input element is null no elements of the chain are removed.
	 *
	 * If input element is not a String no elements of the chain are removed.
	 *
	 */
	public boolean remove(Object record) {
		if (!isLocal())
			throw new MkvObjectNotLocalException(getName());

		boolean res;
		if (record == null || !(record instanceof String))
			return false;
		else {

			synchronized (mkv.getPublishManager()) {
				// global locking to protect publishManager structures
				synchronized (mkv.getSubscribeManager()) {
					synchronized (this) {
						// Positions come back in ascending order as they were before removal, one
						// DELETE per occurrence.
						List pos = store.removeRecord((String) record);
						if (pos.size() > 0) {
							notifyChanged();
							if (editMode)
								pendingUpdate = true;
							else {
								for (int i = 0; i < pos.size(); ++i) {
									fireRecordAction((String) record, ((Integer) pos.get(i)).intValue(),
													 MkvChainAction.DELETE);
								}
							}
						}

						res = (pos.size() > 0);
					}
				}
			}
			return res;
		}
	}

	/**
	 * Removes from this chain all of its elements that are contained in the specified
	 * Collection.
	 *
	 * <p>No publication on chain occurs if every element of the specified Collection
	 * is not in the chain.
	 *
	 * <p>The operation iterates thru the specified Collection and its behavior
	 * is undefined if the specified Collection is modified during this operation.
	 *
	 */
	public boolean removeAll(Collection c) {
		if (!isLocal())
			throw new MkvObjectNotLocalException(getName());
		if (c == null)
			throw new NullPointerException();

		if (c.size() == 0)
			return false;

		boolean res;
		synchronized (mkv.getPublishManager()) {
			// global locking to protect publishManager structures
			synchronized (mkv.getSubscribeManager()) {
				synchronized (this) {
					res = store.removeAllRecords(c);
					if (res) {
						notifyChanged();
						if (editMode)
							pendingUpdate = true;
						else if (store.isEmpty2()) // chain is empty, need RESET action
							fireRecordAction(null, 0, MkvChainAction.RESET);
						else
							publishChainState(true);
					}
				}
			}
		}
		return res;
	}

	/**
	 * Retains only the elements in this chain that are contained in the specified Collection.
	 *
	 * <p>No publication on chain occurs if every element of the chain is contained in
	 * the specified Collection.
	 *
	 * <p>The operation iterates thru the specified Collection and its behavior
	 * is undefined if the specified Collection is modified during this operation.
	 *
	 */
	public boolean retainAll(Collection c) {
		if (!isLocal())
			throw new MkvObjectNotLocalException(getName());
		if (c == null)
			throw new NullPointerException();

		boolean res;
		synchronized (mkv.getPublishManager()) {
			// global locking to protect publishManager structures
			synchronized (mkv.getSubscribeManager()) {
				synchronized (this) {
					res = store.retainRecords(c);
					if (res) {
						notifyChanged();
						if (editMode)
							pendingUpdate = true;
						else if (store.isEmpty2()) { // chain is empty, need RESET action
							fireRecordAction(null, 0, MkvChainAction.RESET);
						} else {
							publishChainState(true);
						}
					}
				}
			}
		}
		return res;
	}

	/**
	 * Removes all of the elements from this chain.
	 */
	public void clear() {
		if (!isLocal())
			throw new MkvObjectNotLocalException(getName());

		synchronized (mkv.getPublishManager()) {
			// global locking to protect publishManager structures
			synchronized (mkv.getSubscribeManager()) {
				synchronized (this) {
					store.clearAll();
					notifyChanged();
					if (editMode)
						pendingUpdate = true;
					else {
						fireRecordAction(null, 0, MkvChainAction.RESET);
					}
				}
			}
		}
	}

	/**
	 * Returns true if this chain contains the specified element.
	 *
	 * If input element is null it returns false.
	 *
	 * If input element is not a String it returns false.
	 *
	 */
	public boolean contains(Object record) {
		if (record == null || !(record instanceof String))
			return false;
		else {
			// Read-only queries lock only this chain.
			synchronized (this) {
				return store.containsRecord((String) record);
			}
		}
	}

	/**
	 * Returns true if this chain contains all of the elements of the specified
	 * Collection.
	 *
	 * <p>Returns true if input Collection is empty.
	 */
	public boolean containsAll(Collection c) {
		if (c == null)
			throw new NullPointerException();

		if (c.size() == 0)
			return true;

		synchronized (this) {
			return store.containsAllRecords(c);
		}
	}

	/**
	 * Returns true if this chain contains no elements.
	 */
	public synchronized boolean isEmpty() {
		return store.isEmpty2();
	}

	/**
	 * Returns the element at the specified position in this chain.
	 * Throw {IndexOutOfBoundsException} if input index is not included
	 * in the chain index set.
	 */
	public synchronized Object get(int index) {
		return store.getRecord(index);
	}

	/**
	 * Returns the smaller index of specified element in this chain.
	 *
	 * @return -1 if not found
	 */
	public int indexOf(Object record) {
		if (record == null || !(record instanceof String))
			return -1;

		synchronized (this) {
			return store.indexOfRecord((String) record);
		}
	}

	/**
	 * Returns the biggest index of the specified element in this chain.
	 *
	 * @return -1 if not found
	 */
	public int lastIndexOf(Object record) {
		if (record == null || !(record instanceof String))
			return -1;

		synchronized (this) {
			return store.lastIndexOfRecord((String) record);
		}
	}

	/**
	 * Returns the number of records in the chain
	 */
	public synchronized int size() {
		return store.size2();
	}

	/**
	 * Returns an array containing all of the elements in this chain
	 * in proper sequence.
	 */
	public synchronized Object[] toArray() {
		return store.toRecordArray();
	}

	/**
	 * Returns an array containing all of the elements in this chain in proper
	 * sequence.
	 */
	public synchronized Object[] toArray(Object[] a) {
		return store.toTypedRecordArray(a);
	}

	/**
	 * Throws an UnsupportedOperationException.
	 */
	public List subList(int fromIndex, int toIndex) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns an iterator over the elements in this chain in proper sequence.
	 */
	public Iterator iterator() {
		return new ChainIterator();
	}

	/**
	 * Returns a chain iterator of the chain's elements.
	 */
	public ListIterator listIterator() {
		return new ChainListIterator(0);
	}

	/**
	 * Returns a chain iterator of the chain's elements from the
	 * position input.
	 */
	public ListIterator listIterator(int index) {
		return new ChainListIterator(index);
	}

	/**
	 * Returns the type of the records contained in this chain.
	 */
	public String getType() {
		return chainType;
	}

	/**
	 * Returns true if the chain does not allow duplicate elements.
	 */
	public boolean isUnique() {
		return store.isUnique2();
	}

	/**
	 * Returns true if the chain is subscribed from at least one listener.
	 */
	public boolean isSubscribed() {
		return mkv.getSubscribeManager().hasChainListeners(this);
	}

	/**
	 * Returns true if the chain is remotely subscribed.
	 */
	public boolean isRemotelySubscribed() {
		return mkv.getSubscribeManager().hasChainMask(this);
	}

	/**
	 * Returns true if the listener in input is currently subscribed
	 * to the chain's updates.
	 */
	public boolean isSubscribed(MkvChainListener lner) {
		return mkv.getSubscribeManager().removeChainHandler(this, lner);
	}

	/**
	 * Subscribes a listener to the chain updates.
	 *
	 * <p>To unsubscribe a listener from the chain updates, the
	 * unsubscribe method of this class must be used.
	 *
	 * @throws MkvObjectNotAvailableException
	 * if this chain is no longer available in the MKV.
	 */
	public void subscribe(MkvChainListener listener)
		throws MkvObjectNotAvailableException, MkvConnectionException {
		if (listener == null) {
			throw new NullPointerException();
		}
		if (!isValid()) {
			throw new MkvObjectNotAvailableException(getName());
		}
		EntitlementChecker dem = mkv.getEntitlementManager().getEntitlementChecker();
		if (!dem.interceptSubscribe(getName(), listener, null)) {
			subscribeInternal(listener, null, null, false);
		}
	}

	/**
	 * Verifies that every record of the chain has values in all fields
	 * in the input field mask; if one does not, the mask is removed
	 * from the subscribe manager and false is returned.
	 */
	boolean hasPrefetchData(int[] prefetchMask) {
		// A null or all-set mask needs no per-record check, so only emptiness decides. An empty
		// chain always counts as having no prefetch data.
		if (prefetchMask == null || BitMaskUtil.containsAll(prefetchMask))
			return size() != 0;

		synchronized (publishManager) {
			synchronized (subscribeManager) {
				synchronized (this) {
					for (int i = 0; i < size(); i++) {
						MkvRecord record = publishManager.getMkvRecord((String) get(i));
						// The first record that is not published, or that lacks a masked field,
						// makes the whole chain fail. Its mask is then withdrawn from the
						// subscribe manager.
						if (record == null || !record.hasFieldValues(prefetchMask)) {
							subscribeManager.removeChainMask(this, prefetchMask);
							return false;
						}
					}
				}
			}
		}
		return size() != 0;
	}

	/**
	 * Subscribes a listener to the chain updates fetching the records fields content too.
	 *
	 * <p>To unsubscribe the listener from the chain updates, the unsubscribe
	 * method in this class must be used.
	 *
	 * @param listener the listener for chain updates
	 * and, if prefetch is enabled, fields values of records.
	 * @param prefetchFields list of fields to be fetched.
	 *
	 * @throws MkvObjectNotAvailableException
	 * if this chain is no longer available in the MKV.
	 */
	public void subscribeChainContent(MkvChainListener listener,
									  String[] prefetchFields) throws MkvObjectNotAvailableException,
		MkvConnectionException {
		if (listener == null) {
			throw new NullPointerException();
		}
		if (prefetchFields == null) {
			throw new NullPointerException();
		}
		if (!isValid()) {
			throw new MkvObjectNotAvailableException(getName());
		}

		MkvType type = publishManager.getMkvType(getType());
		if (type != null)
			subscribeWithPrefetch(listener, type.getFieldMask(prefetchFields));
		else
			subscribe(listener);
	}

	void subscribeWithPrefetch(MkvChainListener listener,
							   int[] prefetchMask) throws MkvObjectNotAvailableException,
		MkvConnectionException {

		// With prefetch disabled this falls back to a plain subscription, so a null mask is
		// accepted here.
		if (!mkv.getProperties().isPrefetchEnabled()) {
			subscribe(listener);
			return;
		}

		if (listener == null) {
			throw new NullPointerException();
		}
		if (prefetchMask == null) {
			throw new NullPointerException();
		}
		if (!isValid()) {
			throw new MkvObjectNotAvailableException(getName());
		}
		EntitlementChecker dem = mkv.getEntitlementManager().getEntitlementChecker();
		if (!dem.interceptSubscribe(getName(), listener, prefetchMask)) {
			// When prefetch data is missing, forcePrefetch makes subscribeInternal ask the
			// publisher again even if the chain is already subscribed.
			boolean prefetchChainDataAvailable =
				hasPrefetchData(prefetchMask);
			subscribeInternal(listener, mkv.getProperties().INIT_TAG, prefetchMask, !prefetchChainDataAvailable);
		}
	}

	/**
	 * Removes the listener from the chain updates, so that it will
	 * not get notified of chain changes.
	 *
	 * @throws MkvObjectNotAvailableException
	 * if this object is no longer available in the MKV.
	 */
	public void unsubscribe(MkvChainListener listener)
		throws MkvObjectNotAvailableException, MkvConnectionException {
		if (listener == null)
			throw new NullPointerException();
		if (!isValid())
			throw new MkvObjectNotAvailableException(getName());
		EntitlementChecker dem = mkv.getEntitlementManager().getEntitlementChecker();
		dem.interceptUnsubscribe(getName(), listener, null);
		unsubscribeInternal(listener);
	}

	/**
	 * Enable/disable a chain for editing.
	 * Used to prevent the publication of updates when changing the chain.
	 * All modifications occurred while this chain is in edit mode will
	 * generate a single update when this property is reverted to false.
	 * <p>Only a not remotely managed chain (a local chain) can be edit.
	 */
	public void edit(boolean editMode) {
		if (!isLocal())
			throw new MkvObjectNotLocalException(getName());

		synchronized (mkv.getPublishManager()) {
			// global locking to protect publishManager structures
			synchronized (mkv.getSubscribeManager()) {
				synchronized (this) {
					// Repeating the current mode is a no-op, so a pending update is neither
					// published nor lost.
					if (this.editMode == editMode) {
						if (mkv.isLogEnabled(10)) {
							mkv.log.add(10, "CHAIN::Edit   [" + getName() + "][" + editMode +
										"] - unaffected");
						}
						return;
					}
					if (mkv.isLogEnabled(10)) {
						mkv.log.add(10, "CHAIN::Edit   [" + getName() + "][" + editMode + "]");
					}
					this.editMode = editMode;
					// check for pending update
					if (!this.editMode && pendingUpdate) { // edit off and pending update
						// Leaving edit mode publishes one snapshot, or a RESET when the chain
						// ended up empty.
						if (store.isEmpty2()) { // chain is empty, need RESET action
							fireRecordAction(null, 0, MkvChainAction.RESET);
						} else {
							publishChainState(true);
						}
						pendingUpdate = false;
					}
					return;
				}
			}
		}
	}

	/**
	 * Returns the last error code set for this chain.
	 */
	public final byte getErrorCode() {
		return errorCode;
	}

	/**
	 * Sets the error code for this chain.
	 */
	public final void setErrorCode(byte errcode) {
		errorCode = errcode;
	}

	/**
	 * Request remote publisher of the chain to
	 * start/stop publishing.
	 *
	 * @param start true for start publishing, false otherwise
	 * @param path the configuration path
	 * @param mask the listener's field mask
	 * @param prefetchMask the listener's requested prefetch mask
	 * @throws MkvConnectionException if connection problem occurs
	 */
	final void requestFromPublisher(boolean start, CharSequence path, int[] mask, int[] prefetchMask) throws
		MkvConnectionException {
		// A local chain is its own publisher, so there is nothing to request.
		if (isLocal())
			return;
		MkvConnection conn = mkv.getPlatform().getConnectionTable().getConnection(getFrom());
		try {
			if (conn == null)
				throw new MkvConnectionException("Not longer connected to [" + getFrom() +
												 "] publisher of [" + getName() + "]");
			conn.requestChain(this, start, path, mask, prefetchMask);
			mkv.getEventDispatcher().dispatchSubscription(null,
											this, null, start);
		} catch (Throwable thw) {
			if (conn != null)
				conn.handleError(thw);
			throw new MkvConnectionException("Not longer connected to [" + getFrom() +
											 "] publisher of [" + getName() + "]", thw);
		} finally {
			// global locking to protect subscribeManager structures
			// from possible new subscriptions while in unsubscribing
			if (!start && (mkv.isRouting() || !isLocal())) {
				MkvSubscribeManager sm = mkv.getSubscribeManager();
				synchronized (sm) {
					synchronized (this) {
						if (!sm.hasChainListeners(this)) {
							// no more sub for the chain, free the content
							// until an activation ack
							idle = false;
							store.clearAll();
						}
					}
				}
			}
		}
	}

	/**
	 * Gives a first snapshot to listener and then subscribe it
	 * to the updates of the chain.
	 *
	 * @param listener
	 * @param path configuration path for the remote publisher, if with to subscribe
	 * @param prefetchMask prefetch mask if requested by user
	 * @param forcePrefetch used to optimize the prefetch subscription
	 */
	void subscribeInternal(MkvChainListener listener, CharSequence path, int[] prefetchMask,
						   boolean forcePrefetch) throws MkvConnectionException {
		int[] fMaskOriginal = null;
		if (prefetchMask != null) {
			// A pooled copy of prefetchMask is filled before subscribeChain runs. That copy is
			// sent as the mask and prefetchMask as the prefetch mask. The finally block always
			// returns the copy to the pool.
			fMaskOriginal = IntArrayPool.getCopy(prefetchMask.length);

			BitMaskUtil.orAssign(prefetchMask, fMaskOriginal);
		}
		boolean notSubscribed;
		// global locking to protect publishManager structures
		// from possible updates on the chain while in subscribing
		synchronized (mkv.getPublishManager()) {
			// Snapshot delivery and registration happen under both manager locks, so no chain
			// update can fall between the SET/IDLE snapshot and the listener's registration.
			synchronized (mkv.getSubscribeManager()) {
				if (!store.isEmpty2()) {
					try {
						// A listener exception is logged and swallowed so that it cannot abort the
						// subscription.
						listener.onSupply(this, null, -1, MkvChainAction.SET);
					} catch (Throwable t) {
						if (mkv.isLogEnabled(100))
							mkv.log.add(100, "PSH:ERROR Exception in user-defined listener",
										t);
					}
				}
				if (idle) {
					try {
						listener.onSupply(this, null, -1, MkvChainAction.IDLE);
					} catch (Throwable t) {
						if (mkv.isLogEnabled(100))
							mkv.log.add(100, "PSH:ERROR Exception in user-defined listener",
										t);
					}
				}
				notSubscribed = mkv.getSubscribeManager().
					subscribeChain(this, listener, prefetchMask);
			}
		}
		try {
			if (notSubscribed || forcePrefetch) {
				if (!isLocal()) {
					try {
						requestFromPublisher(true, path, fMaskOriginal, prefetchMask);
					} catch (MkvConnectionException e) {
						// A failed remote request undoes the local registration before the error
						// is passed on.
						mkv.getSubscribeManager().unsubscribeChain(this, listener);
						throw e;
					}
				}
			}
		} finally {
			if (fMaskOriginal != null) {
				IntArrayPool.release(fMaskOriginal);
			}
		}
	}

	/**
	 * Unsubscribe the listener from chain updates
	 */
	void unsubscribeInternal(MkvChainListener listener) throws MkvConnectionException {
		if (mkv.getSubscribeManager().unsubscribeChain(this, listener)) {
			requestFromPublisher(false, null, null, null);
		}
	}

	/**
	 * Dispatch the action to user listeners and to remotely subscribed connections
	 */
	void fireRecordAction(String record, int pos, MkvChainAction action) {
		if (!isValid())
			return;

		// Local listeners are served first. Then each connection is tried, and a failing one is
		// handed to handleError without stopping the rest.
		mkv.getSubscribeManager().dispatchChainSupply(this, record, pos, action);
		MkvConnection[] en = mkv.getPlatform().getConnectionTable().getConnections();
		for (int i = 0; i < en.length; i++) {
			MkvConnection conn = en[i];
			try {
				conn.publishChainAction(this, record, pos, action.intValue());
			} catch (Throwable thw) {
				conn.handleError(thw);
			}
		}
	}

	/**
	 * Used to pass the supply message train received to remote
	 * subscribed connections
	 */
	void publishSupply(MkvDataOutput supply_message, int[] mask, byte snap,
					   byte errcode, AsciiBuffer errstr) {
		publishSupply(supply_message, mask, snap, errcode, errstr, false);
	}

	/**
	 * Used to pass the supply message train received to remote
	 * subscribed connections
	 */
	void publishSupply(MkvDataOutput supply_message, int[] mask, byte snap,
					   byte errcode, AsciiBuffer errstr, boolean excludePendingSnapshotConnections) {
		synchronized (this) {
			errorCode = errcode;
			// The error text buffer is created once and then reused. An empty text clears it but
			// keeps it allocated. errstr must not be null.
			if (errstr.length() > 0) {
				if (errorText == null)
					errorText = new AsciiBuffer(errstr);
				errorText.assign(errstr);
			} else if (errorText != null) {
				errorText.clear();
			}
		}
		MkvConnection[] en = mkv.getPlatform().getConnectionTable().getConnections();
		for (int i = 0; i < en.length; i++) {
			MkvConnection conn = en[i];
			// skip connections still waiting for a snapshot, if requested
			if (!excludePendingSnapshotConnections || !pendingSnapshotConnections.containsKey(conn)) {
				try {
					conn.publishChainSupply(this, supply_message, mask, snap, errcode, errstr,
						  null, null);
				} catch (Throwable thw) {
					conn.handleError(thw);
				}
			}
		}
	}

	/**
	 * Used to publishing to all the interested parties
	 * either request for chain state, already initialized stored state,
	 * or idle condition for concurrent subscription points
	 * @param snapshot true if the receiving Mkv node ask for the snapshot
	 * stored in the chain, false if the chain must be initialized
	 */
	void publishChainState(boolean snapshot) {
		if (!isValid())
			return;

		// Routing nodes notify global event listeners, and other nodes notify the subscribe
		// manager. Either way SET is followed by IDLE, so receivers see a complete, consistent
		// state.
		if (mkv.isRouting()) {
			Iterator i = mkv.getGlobalEventListners().iterator();
			while (i.hasNext()) {
				GlobalEventListener g = (GlobalEventListener) i.next();
				g.onSupply(this, null, -1, MkvChainAction.SET);
				g.onSupply(this, null, -1, MkvChainAction.IDLE);
			}
		}

		if (!mkv.isRouting()) {
			mkv.getSubscribeManager().dispatchChainSupply(this, null, -1, MkvChainAction.SET);
			mkv.getSubscribeManager().dispatchChainSupply(this, null, -1, MkvChainAction.IDLE);
		}

		MkvConnection[] en = mkv.getPlatform().getConnectionTable().getConnections();
		for (int i = 0; i < en.length; i++) {
			MkvConnection conn = en[i];
			try {
				// snapshot true sends the stored content. False tells receivers to initialise the
				// chain.
				if (snapshot)
					conn.publishChain(this, true, (CharSequence) null, (int[]) null, (MkvRecordListener) null);
				else
					conn.publishChain(this, false, (CharSequence) null, (int[]) null, (MkvRecordListener) null);
			} catch (Throwable thw) {
				conn.handleError(thw);
			}
		}

	}

	private final void notifyChanged() {
		// Every store change marks the copy pool changed, passing whether the chain is local.
		mkv.getCopyFromPool().markChanged(isLocal());
	}

	/**
	 * Supplies the AsciiBuffer currently containing
	 * the error text of this chain.
	 */
	final AsciiBuffer getErrorText() {
		return errorText;
	}

	/**
	 * Has the chain already received the IDLE action?
	 * It means: the chain is in a consistent state.
	 */
	final synchronized boolean isIdle() {
		return idle;
	}

	/**
	 * Sets the IDLE state of the chain.
	 *
	 * @param idle value to assign to idle flag
	 */
	final synchronized void setIdle(boolean idle) {
		this.idle = idle;
	}

	/**
	 * These package-level mutators lock only this chain. They skip the local check, the type check
	 * and edit mode, and publish nothing.
	 */
	synchronized void appendRecord(String record) {
		store.insertAt(store.size2(), record);
		notifyChanged();
	}

	synchronized void insertRecord(String record, int pos) {
		store.insertAt(pos, record);
		notifyChanged();
	}

	synchronized void insertRecords(Collection c, int pos) {
		store.insertAllAt(pos, c);
		notifyChanged();
	}

	synchronized void setRecordAt(int pos, String record) {
		store.replaceAt(pos, record);
		notifyChanged();
	}

	synchronized void removeRecordAt(int pos) {
		store.removeAt(pos);
		notifyChanged();
	}

	synchronized void clearRecords() {
		store.clearAll();
		notifyChanged();
	}

	// kept in a sync structure? No.
	// the structure's operations will be included in the MkvChain operations
	private final ChainStore store;

	// store keeping a lookup index of the records
	class IndexedChainStore implements ChainStore {
		// stores for each record String the List of
		// indexes in the records list where the record has occurrences
		private final Map recordIndex;
		private final boolean unique;
		private boolean indexValid = true;
		// stores records in the actual order of the chain
		private List<String> records;

		IndexedChainStore(boolean unique) {
			records = new ArrayList<String>();
			recordIndex = new HashMap<String, Object>();
			this.unique = unique;
		}

		public boolean insertAt(int pos, String record) {
			if (pos < 0 || pos > records.size())
				throw new IndexOutOfBoundsException();
			addRecordIndex(record, pos);
			boolean res;
			// optimization for appends
			if (pos != records.size()) {
				indexValid = false;
				records.add(pos, record);
				res = true;
			} else {
				res = records.add(record);
			}
			return res;
		}

		public boolean insertAllAt(int pos, Collection c) {
			if (pos < 0 || pos > records.size())
				throw new IndexOutOfBoundsException();

			Object currRecord = null;
			int indexOfNewRecord = pos;
			try {
				Iterator it = c.iterator();
				while (it.hasNext()) {
					currRecord = it.next();
					if (currRecord == null)
						throw new NullPointerException();
					if (!(currRecord instanceof String))
						throw new ClassCastException();
					addRecordIndex((String) currRecord, indexOfNewRecord);
					indexOfNewRecord++;
				}

				boolean res;
				// optimization for append
				if (pos == records.size()) {
					res = records.addAll(c);
				} else {
					indexValid = false;
					res = records.addAll(pos, c);
				}
				return res;
			} catch (RuntimeException e) {
				// rollback the index entries added so far
				int rollbackCount = indexOfNewRecord - pos;
				Iterator it = c.iterator();
				while (it.hasNext()) {
					Object rlbk_rec = it.next();
					if (rollbackCount-- == 0)
						// the failing record was never indexed
						break;
					if (!releaseRecord((String) rlbk_rec))
						break;
				}
				indexValid = false;
				throw e;
			}
		}

		public String replaceAt(int pos, String newRecord) {
			if (pos < 0 || pos >= records.size())
				throw new IndexOutOfBoundsException();
			if (newRecord.equals(records.get(pos)))
				return records.set(pos, newRecord);
			addRecordIndex(newRecord, pos);
			String oldRecord = records.set(pos, newRecord);
			// With a valid index only the entry for pos is dropped from the old record's list, and
			// the key goes when the list empties. With an invalid index the old record's count is
			// decremented instead. No position shifts, so indexValid is left as it was.
			if (indexValid) {
				List oldRecordIds = (List) recordIndex.get(oldRecord);
				for (int i = 0; i < oldRecordIds.size(); i++) {
					Integer pointerToOldRecordInChain = (Integer) oldRecordIds.get(i);
					if (pointerToOldRecordInChain.intValue() == pos) {
						oldRecordIds.remove(i);
						if (oldRecordIds.isEmpty())
							recordIndex.remove(oldRecord);
						return oldRecord;
					}
				}
			} else
				releaseRecord(oldRecord);
			return oldRecord;
		}

		public String removeAt(int pos) {
			String oldRecord = (String) records.remove(pos);
			releaseRecord(oldRecord);
			// Later records shift down by one, so stored positions are no longer exact.
			indexValid = false;
			return oldRecord;
		}

		/**
		 * @return a List of positions of elements removed. The positions
		 * returned are Integer instances.
		 */
		public List removeRecord(String record) {
			Set keySet = new HashSet();
			keySet.add(record);
			return removeMatching(keySet, false);
		}

		public boolean removeAllRecords(Collection c) {
			Set keySet = new HashSet(c);
			return removeMatching(keySet, false).size() > 0;
		}

		public boolean retainRecords(Collection c) {
			// An empty collection retains nothing, so every record goes. The result is false only
			// when the chain was already empty.
			if (c.isEmpty()) {
				if (isEmpty2()) {
					return false;
				} else {
					clearAll();
					return true;
				}
			}
			Set keySet = new HashSet(c);
			return removeMatching(keySet, true).size() > 0;
		}

		/**
		 * Removes the records contained in the set, or the ones not contained
		 * if complement is true.
		 *
		 * @return a List of positions of the elements removed.
		 */
		private List removeMatching(Set keySet,
									boolean complement) {
			List<Integer> removedPositions = new ArrayList<Integer>();
			List<String> newChainList = new ArrayList<String>();

			for (int i = 0; i < records.size(); i++) {
				String record = (String) records.get(i);
				// A record is kept when its membership in keySet equals complement. Removing keeps
				// records not in the set, and retaining keeps records in it. Returned positions
				// are indexes before removal: removing A from [A,B,A] gives [0,2].
				if (keySet.contains(record) == complement)
					newChainList.add(record);
				else {
					removedPositions.add(i);
					// store refresh is postponed to the rebuild index
					releaseRecord(record);
				}
			}
			records = newChainList;
			indexValid = false;
			return removedPositions;
		}

		public void clearAll() {
			records.clear();
			recordIndex.clear();
			// An empty map is a correct index for an empty list, so the index is valid again.
			indexValid = true;
		}

		public boolean containsRecord(String record) {
			return recordIndex.containsKey(record);
		}

		public boolean containsAllRecords(Collection c) {
			for (Iterator it = c.iterator(); it.hasNext(); ) {
				// A non-String element is looked up as a key and is never found, so the result is
				// false.
				if (!recordIndex.containsKey(it.next())) {
					return false;
				}
			}
			return true;
		}

		public int indexOfRecord(String record) {
			return findPosition(record, true);
		}

		public int lastIndexOfRecord(String record) {
			return findPosition(record, false);
		}

		private int findPosition(String record, boolean firstIndexOf) {
			Object indexValue = recordIndex.get(record);
			if (indexValue == null)
				return -1;
			List recordIds;
			if (indexValid)
				recordIds = (List) indexValue;
			else {
				rebuildIndex();
				recordIds = (List) recordIndex.get(record);
			}
			// A unique record has exactly one position. Otherwise the list is scanned for its
			// minimum or maximum rather than relying on its order.
			if (unique)
				return ((Integer) recordIds.get(0)).intValue();
			else if (firstIndexOf) {
				int min = Integer.MAX_VALUE;
				for (int i = 0; i < recordIds.size(); i++) {
					int currId = ( (Integer) recordIds.get(i)).intValue();
					if (min > currId)
						min = currId;
				}
				return min;
			} else {
				int max = -1;
				for (int i = 0; i < recordIds.size(); i++) {
					int currId = ( (Integer) recordIds.get(i)).intValue();
					if (max < currId)
						max = currId;
				}
				return max;
			}
		}

		public Object getRecord(int pos) {
			return records.get(pos);
		}

		public Object[] toRecordArray() {
			return records.toArray();
		}

		public Object[] toTypedRecordArray(Object[] array) {
			return records.toArray(array);
		}

		public int size2() {
			return records.size();
		}

		public boolean isEmpty2() {
			return records.isEmpty();
		}

		public boolean isUnique2() {
			return unique;
		}

		/**
		 * Drops one occurrence of record from the index. In a non-unique chain the key is removed
		 * when the last occurrence goes. Otherwise the key is kept with a plain count: a List
		 * [0,3] becomes the Integer 1. Returns false only for a unique chain whose key was absent.
		 */
		private boolean releaseRecord(String record) {
			Object indexValue = recordIndex.remove(record);
			if (unique)
				return indexValue != null;
			else if (indexValue instanceof List) {
				List oldRecordIds = (List) indexValue;
				if (oldRecordIds.size() != 1) {
					recordIndex.put(record, oldRecordIds.size() - 1);
				}
			} else {
				Integer oldRecordOccurences = (Integer) indexValue;
				if (oldRecordOccurences.intValue() != 1) {
					recordIndex.put(record, oldRecordOccurences.intValue() - 1);
				}
			}
			return true;
		}

		/**
		 * Registers one more occurrence before the records list changes, so a duplicate in a
		 * unique chain throws IllegalArgumentException while the chain is still untouched. With a
		 * valid index pos is appended to the position list. Otherwise only the count grows: a
		 * stale List of size 2 becomes the Integer 3.
		 */
		private Object addRecordIndex(String record, int pos) {
			if (indexValid) {
				List recIds = (List) recordIndex.get(record);
				if (recIds == null) {
					recIds = new ArrayList();
					recordIndex.put(record, recIds);
				} else if (unique) {
					throw new IllegalArgumentException();
				}
				recIds.add(pos);
				return recIds;
			} else {
				Object indexValue = recordIndex.get(record);
				Integer recordOccurences;
				if (indexValue == null) {
					recordOccurences = 1;
				} else if (unique) {
					throw new IllegalArgumentException();
				} else {
					if (indexValue instanceof List) {
						recordOccurences = 1 + ( (List) indexValue).size();
					} else {
						recordOccurences = 1 + ( (Integer) indexValue).intValue();
					}
				}
				recordIndex.put(record, recordOccurences);
				return recordOccurences;
			}
		}

		/**
		 * This method performs O(n) time
		 */
		private void rebuildIndex() {
			// O(n) pass that rebuilds position lists in ascending order and makes the index valid
			// again.
			recordIndex.clear();
			// records list already inserted
			for (int i = 0; i < records.size(); i++) {
				String record = (String) records.get(i);
				List recordIds = (List) recordIndex.get(record);
				if (recordIds == null) {
					recordIds = new ArrayList(1);
					recordIndex.put(record, recordIds);
				}
				recordIds.add(i);
			}
		}
	}

	// store without lookup index, used by routing nodes
	class ListChainStore implements ChainStore {
		private List<String> records;

		ListChainStore() {
			this.records = new ArrayList<String>();
		}

		/**
		 * No index here. Bounds are enforced by ArrayList, which throws IndexOutOfBoundsException.
		 */
		public boolean insertAt(int pos, String record) {
			records.add(pos, record);
			return true;
		}

		public boolean insertAllAt(int pos, Collection c1) {
			for (Iterator it = c1.iterator(); it.hasNext(); ) {
				Object currRecord = it.next();
				if (currRecord == null)
					throw new NullPointerException();
				if (!(currRecord instanceof String))
					throw new ClassCastException();
			}
			if (pos == records.size())
				return records.addAll(c1);
			else
				return records.addAll(pos, c1);
		}

		public String replaceAt(int pos, String newRecord) {
			String res = (String) records.get(pos);
			records.set(pos, newRecord);
			return res;
		}

		public String removeAt(int pos) {
			return (String) records.remove(pos);
		}

		/**
		 * @return a List of positions of elements removed. The positions
		 * returned are Integer instances.
		 */
		public List removeRecord(String record) {
			List<Integer> removedPositions = new ArrayList<Integer>();
			List<String> keptRecs = new ArrayList<String>();
			// Positions are indexes before removal, in ascending order, matching the indexed
			// store.
			for (int i = 0; i < records.size(); i++) {
				String currRec = (String) records.get(i);
				if (currRec.equals(record))
					removedPositions.add(i);
				else
					keptRecs.add(currRec);
			}
			records = keptRecs;
			return removedPositions;
		}

		public boolean removeAllRecords(Collection c1) {
			return records.removeAll(c1);
		}

		public boolean retainRecords(Collection c1) {
			return records.retainAll(c1);
		}

		public void clearAll() {
			records.clear();
		}

		public boolean containsRecord(String record) {
			return records.contains(record);
		}

		public boolean containsAllRecords(Collection c1) {
			return records.containsAll(c1);
		}

		public int indexOfRecord(String record) {
			return records.indexOf(record);
		}

		public int lastIndexOfRecord(String record) {
			return records.lastIndexOf(record);
		}

		public Object getRecord(int pos) {
			return records.get(pos);
		}

		public Object[] toRecordArray() {
			return records.toArray();
		}

		public Object[] toTypedRecordArray(Object[] array) {
			return records.toArray(array);
		}

		public int size2() {
			return records.size();
		}

		public boolean isEmpty2() {
			return records.isEmpty();
		}

		public boolean isUnique2() {
			return false;
		}
	}

	// Provides sequential Iterator operations
	private class ChainIterator
		implements Iterator {
		/**
		* Index of element to be returned by subsequent call to next.
		*/
		protected int cursor = 0;

		public void remove() {
			throw new UnsupportedOperationException();
		}

		public boolean hasNext() {
			// Each call locks separately, not the whole iteration. Concurrent changes may make it
			// skip or repeat records, and no ConcurrentModificationException is thrown.
			synchronized (MkvChain.this) {
				if (cursor < MkvChain.this.store.size2()) {
					return true;
				}
				return false;
			}
		}

		public Object next() {
			synchronized (MkvChain.this) {
				if (cursor < MkvChain.this.store.size2()) {
					return MkvChain.this.store.getRecord(cursor++);
				}
			}
			throw new NoSuchElementException();
		}
	}

	// provides the sequential Iterator operations and
	// the methods to move positions backwards; changes are not supported.
	private class ChainListIterator
		extends ChainIterator implements ListIterator {

		ChainListIterator(int index) {
			// The index is not validated. A start past the end simply yields no next element.
			cursor = index;
		}

		public boolean hasPrevious() {
			return cursor != 0;
		}

		public Object previous() {
			synchronized (MkvChain.this) {
				// Also rejects a cursor beyond the current size, which can happen after the chain
				// shrinks.
				if (cursor > 0 && cursor <= MkvChain.this.store.size2()) {
					return MkvChain.this.store.getRecord(--cursor);
				}
			}
			throw new NoSuchElementException();
		}

		public int nextIndex() {
			return cursor;
		}

		public int previousIndex() {
			return cursor - 1;
		}

		public void set(Object o) {
			throw new UnsupportedOperationException();
		}

		public void add(Object o) {
			throw new UnsupportedOperationException();
		}
	}

	private final Map<MkvConnection, Void> pendingSnapshotConnections;

	void addPendingSnapshot(MkvConnection requestingConnection) {
		pendingSnapshotConnections.put(requestingConnection, null);
	}

	void removePendingSnapshot(MkvConnection requestingConnection) {
		pendingSnapshotConnections.remove(requestingConnection);
	}

	interface ChainStore {
		/**
		 * Insert the given Mkv object name into this chain at the position
		 * specified.
		 * <p>
		 * No constraints are checked on the new element inserted.
		 *
		 * @param pos    the position to be inserted at
		 * @param object the Mkv object name to be inserted
		 *
		 * @return {@code true} if the insertion completed successfully
		 *
		 * @throws IndexOutOfBoundsException
		 */
		public boolean insertAt(int pos, String object);

		/**
		 * Insert all of the elements in the specified Collection into this chain
		 * at the position specified.
		 * <p>
		 * If the Collection contains {@code null} values or Mkv object names not of
		 * String type then an exception is thrown.
		 *
		 * @param pos the position to be inserted at
		 * @param c   the Collection of Mkv object names to be inserted
		 *
		 * @return {@code true} if the insertion completed successfully
		 *
		 * @throws IndexOutOfBoundsException
		 * @throws NullPointerException
		 * @throws ClassCastException
		 */
		public boolean insertAllAt(int pos, Collection c);

		/**
		 * Replace the element at the position specified with the Mkv object name
		 * passed as argument.
		 * No constraints are checked on the new element inserted.
		 * The object at the specified position is returned.
		 *
		 * @param pos       the position on which replace the element
		 * @param newRecord the new Mkv object name
		 *
		 * @return the element present in the position before the replacement
		 *
		 * @throws IndexOutOfBoundsException
		 */
		public String replaceAt(int pos, String newRecord);

		/**
		 * Remove an element at a specified position.
		 * The object removed is returned to the caller.
		 *
		 * @param pos the position of the element to be removed
		 *
		 * @return the element found at the position specified
		 *
		 * @throws IndexOutOfBoundsException
		 */
		public String removeAt(int pos);

		/**
		 * Remove an element from this chain.
		 * A record is removed from this chain if it matches the record argument.
		 * The positions that were removed are returned.
		 * <p>
		 * The element is not required to be in the chain.
		 *
		 * @param record the Mkv object name to be removed from the chain
		 *
		 * @return the positions of the elements removed
		 */
		public List removeRecord(String record);

		/**
		 * Remove all elements of the Collection from this chain.
		 * The operation succeeds if at least one record is removed from the chain.
		 *
		 * @param c the collection of Mkv object names to be removed
		 *
		 * @return {@code true} if at least one record is removed
		 */
		public boolean removeAllRecords(Collection c);

		/**
		 * Retain only the elements that are present in the collection passed.
		 * This operation succeeds if this chain is modified.
		 *
		 * @param c the collection of Mkv object names to retain in this chain
		 *
		 * @return {@code true} if this chain was modified after the invocation
		 */
		public boolean retainRecords(Collection c);

		/**
		 * Remove all of the records from this chain.
		 */
		public void clearAll();

		/**
		 * Check if a record is contained in the chain.
		 *
		 * @param record Mkv object name to be checked
		 *
		 * @return {@code true} if the record if contained in the chain
		 */
		public boolean containsRecord(String record);

		/**
		 * Check if all of the elements of the collection are
		 * contained in the chain.
		 *
		 * @param c collection of Mkv object names to be checked
		 *
		 * @return {@code true} if all of the Collection's records are in the chain
		 */
		public boolean containsAllRecords(Collection c);

		/**
		 * Return the index of the first occurrence of the record passed as argument.
		 *
		 * @param record the Mkv object name to be searched in the chain
		 *
		 * @return the index in the chain of the first occurrence of the record in input.
		 * <br>-1 if the record is not in chain.
		 */
		public int indexOfRecord(String record);

		/**
		 * Return the index of the last occurrence of the record passed as argument.
		 *
		 * @return the index in the chain of the last occurrence of the record in input.
		 * <br>-1 if the record is not in chain.
		 */
		public int lastIndexOfRecord(String record);

		/**
		 * Get an element from the chain.
		 *
		 * @param pos position of the element to get
		 *
		 * @return the Mkv object name found in the position specified
		 *
		 * @throws IndexOutOfBoundsException
		 */
		public Object getRecord(int pos);

		/**
		 * Used to get an array of all of the records in the chain.
		 *
		 * @return array of all of the records in chain
		 */
		public Object[] toRecordArray();

		/**
		 * Used to get an array of all of the records in the chain casting to the
		 * runtime type of the passed array.
		 *
		 * @param array target array in which return all of the elements
		 *
		 * @return array of all of the records in chain
		 */
		public Object[] toTypedRecordArray(Object[] array);

		/**
		 * Get the number of records in the chain.
		 *
		 * @return number of records present in the chain
		 */
		public int size2();

		/**
		 * Is the chain empty?
		 *
		 * @return {@code true} is the chain in input has no records
		 */
		public boolean isEmpty2();

		/**
		 * Does the chain disallow duplicate records?
		 *
		 * @return true if the chain keeps no duplicates
		 */
		public boolean isUnique2();
	}
}
