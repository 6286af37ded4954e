/*
 * Keeps the local cache of published objects (records, types, chains, functions, views, patterns,
 * recordsets) and sends their publish and unpublish messages to the outgoing connections. Objects
 * enter through addObject and leave through unpublishObject or removeObject, and each of these
 * calls publishToConns to notify listeners and peers. Bulk transfers go through
 * sendObjectsToConns, which sorts objects by kind and sends them in dependency order. Connection
 * arrays are copied under the lock, and an entry is set to null when an I/O error occurs during a
 * send. Callers compare the array with a copy afterwards and report the broken links outside the
 * lock. A second dictionary holds placeholder records that are looked up by name inside
 * recordsets.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.events.MkvAvailabilityListener;
import com.selvolix.mkv.events.MkvDataSupplyListener;
import com.selvolix.mkv.events.MkvPublishListener;
import com.selvolix.mkv.events.MkvTransactionListener;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvObjectNotAvailableException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * MkvPublishManager is responsible for handling most of the data structures
 * related to publishing RTDB objects, such as Records, Types, Functions. <BR>
 * It can be said that the MkvPublishManager contains the Metadata Cache of the
 * Mkv api; it offers methods to get cached objects, including lists of those
 * objects, and to register/unregister for Metadata change events.
 */
@Keep
@KeepPublicClassMemberNames
public class MkvPublishManager {

	/**
	 * Owning runtime that gives access to properties, logging, the event dispatcher, the platform
	 * and its connection manager.
	 */
	private final Mkv mkv;

	/**
	 * Used when an object is removed to drop the subscriptions attached to it. The three-argument
	 * constructor leaves it null.
	 */
	private final MkvSubscribeManager subscribeManager;

	/**
	 * Tracks availability listeners per object name; loadFilters registers it as a publish
	 * listener so it sees every publish and unpublish event.
	 */
	private final AvailabilityManager availabilityManager;

	/**
	 * Main cache of published objects, indexed by identifier, name, originator, local id and
	 * record type; every lookup and removal in this class goes through it.
	 */
	private final DataDictionary objectCache;

	/**
	 * Holds placeholder records (marked with markAsDummy), kept apart from objectCache so
	 * recordset-backed records do not appear in the published lists.
	 */
	private final DataDictionary dummyRecords;

	/**
	 * Types that were unpublished while records still referred to them, keyed by type name.
	 * addObject uses this to recover a type or replace it, and record removal uses it to drop the
	 * type once its last record is gone.
	 */
	private final HashMap<String, MkvType> localTypes = new HashMap<String, MkvType>();

	/**
	 * Set by publishStop and cleared by publishStart; while true, publishToConns stops before
	 * sending any new publish.
	 */
	private boolean stopped = false;

	/**
	 * Include and exclude rules filled from the PUBLISH_* properties by loadFilters.
	 */
	private NameFilter filter = new NameFilter();

	/**
	 * Component names set by setComponents; guarded by its own monitor rather than by this object,
	 * so isComponent can be called without the manager lock.
	 */
	private HashSet<String> components = new HashSet<String>();

	/**
	 * Optional predicate on originator and remote component, consulted last when deciding whether
	 * an object is routed to or from a connection; null means no match.
	 */
	private HostPairPredicate routingHandler = null;

	/**
	 * Originators whose cleanup is in progress; downloadAll skips them so a peer is not sent
	 * objects that are being torn down.
	 */
	private HashSet<String> cleanupOriginators = new HashSet<String>();

	// Upper bound for the names packed into a single record block
	private static final int MAX_BLOCK_SIZE = 4096;

	/**
	 * Full constructor: creates both dictionaries and the availability manager, and takes the
	 * subscribe manager from the runtime.
	 */
	MkvPublishManager(Mkv mkv) {
		this.mkv = mkv;
		this.subscribeManager = mkv.getSubscribeManager();
		this.objectCache = new DataDictionary(mkv);
		this.dummyRecords = new DataDictionary(mkv);
		this.availabilityManager = new AvailabilityManager(mkv, this);
	}

	/**
	 * Builds a manager over dictionaries supplied by the caller, with no subscribe or availability
	 * manager. Any method that calls through those two fields, such as clear, the availability
	 * listener methods or chain and record removal, would dereference null on an instance built
	 * this way.
	 */
	MkvPublishManager(Mkv mkv, DataDictionary cache, DataDictionary dummies) {
		this.mkv = mkv;
		this.subscribeManager = null;
		this.objectCache = cache;
		this.dummyRecords = dummies;
		this.availabilityManager = null;
	}

	/**
	 * Returns a copy of the set as an array, so the caller can iterate it while cleanups add or
	 * remove entries.
	 */
	String[] getCleanupOriginators() {
		return cleanupOriginators.toArray(new String[0]);
	}

	/**
	 * Reads the four PUBLISH_* properties and adds each list entry to the filter. Every result is
	 * logged at level 10, as ADD or ERR depending on whether the filter accepted it. The two
	 * ORIGINATOR lists go in as names and are logged against both Chain and Record targets; the
	 * plain INCLUDE and EXCLUDE lists go in as patterns and are logged against the Originator
	 * target. The call ends by registering the availability manager as a publish listener, so it
	 * should run once per instance.
	 */
	void loadFilters() {
		final MkvProperties p = mkv.getProperties();
		Vector<String> list = MkvProperties.parseList(p
				.getProperty("PUBLISH_INCLUDE_ORIGINATOR"));
		String filt;
		for (int i = 0; i < list.size(); i++) {
			filt = list.get(i);
			if (filter.addIncludeName(filt)) {
				if (mkv.isLogEnabled(10)) {
					mkv.log.add(10,
							"PSH::Filter  [ADD] Type[Include],Target[Chain],Value["
									+ filt + "]");
					mkv.log.add(10,
							"PSH::Filter  [ADD] Type[Include],Target[Record],Value["
									+ filt + "]");
				}
			} else {
				if (mkv.isLogEnabled(10)) {
					mkv.log.add(10,
							"PSH::Filter  [ERR] Type[Include],Target[Chain],Value["
									+ filt + "]");
					mkv.log.add(10,
							"PSH::Filter  [ERR] Type[Include],Target[Record],Value["
									+ filt + "]");
				}
			}
		}
		// The list variable is reused for each property; an empty or missing property is expected
		// to give an empty list, so its loop does nothing.
		list = MkvProperties.parseList(p.getProperty("PUBLISH_EXCLUDE_ORIGINATOR"));
		for (int i = 0; i < list.size(); i++) {
			filt = list.get(i);
			if (filter.addExcludeName(filt)) {
				if (mkv.isLogEnabled(10)) {
					mkv.log.add(10,
							"PSH::Filter  [ADD] Type[Exclude],Target[Chain],Value["
									+ filt + "]");
					mkv.log.add(10,
							"PSH::Filter  [ADD] Type[Exclude],Target[Record],Value["
									+ filt + "]");
				}
			} else {
				if (mkv.isLogEnabled(10)) {
					mkv.log.add(10,
							"PSH::Filter  [ERR] Type[Exclude],Target[Chain],Value["
									+ filt + "]");
					mkv.log.add(10,
							"PSH::Filter  [ERR] Type[Exclude],Target[Record],Value["
									+ filt + "]");
				}
			}
		}
		list = MkvProperties.parseList(p.getProperty("PUBLISH_INCLUDE"));
		for (int i = 0; i < list.size(); i++) {
			filt = list.get(i);
			if (filter.addIncludePattern(filt)) {
				if (mkv.isLogEnabled(10))
					mkv.log.add(10,
							"PSH::Filter  [ADD] Type[Include],Target[Originator],Value["
									+ filt + "]");
			} else {
				if (mkv.isLogEnabled(10))
					mkv.log.add(10,
							"PSH::Filter  [ERR] Type[Include],Target[Originator],Value["
									+ filt + "]");
			}
		}
		list = MkvProperties.parseList(p.getProperty("PUBLISH_EXCLUDE"));
		for (int i = 0; i < list.size(); i++) {
			filt = list.get(i);
			if (filter.addExcludePattern(filt)) {
				if (mkv.isLogEnabled(10))
					mkv.log.add(10,
							"PSH::Filter  [ADD] Type[Exclude],Target[Originator],Value["
									+ filt + "]");
			} else {
				if (mkv.isLogEnabled(10))
					mkv.log.add(10,
							"PSH::Filter  [ERR] Type[Exclude],Target[Originator],Value["
									+ filt + "]");
			}
		}
		// Registered only after the filters are loaded, so the availability manager never receives
		// events before that point.
		addPublishListener(availabilityManager);
	}

	/**
	 * Empties both dictionaries, the local type aliases and the availability state. Listeners,
	 * filters, components and the stop flag are left unchanged.
	 */
	void clear() {
		objectCache.clear();
		dummyRecords.clear();
		localTypes.clear();
		availabilityManager.clear();
	}

	final NameFilter getFilter() {
		return filter;
	}

	/**
	 * Add a new Publish Listener
	 * 
	 * @param listener
	 *            the listener
	 */
	public void addPublishListener(MkvPublishListener listener) {
		// Publish listeners are held by the event dispatcher, not here; publishToConns reaches
		// them through dispatchPublish when routing is off.
		mkv.getEventDispatcher().addPublishListener(listener);
	}

	/**
	 * Add a new Availability Listener to a specific object
	 * 
	 * @param listenedObjectName
	 *            the name of the listened object
	 * @param listener
	 *            the listener
	 */
	public void addAvailabilityListener(String listenedObjectName,
			MkvAvailabilityListener listener) {
		// Delegates to the availability manager, which keys listeners by the object name given
		// here.
		availabilityManager.addListener(listenedObjectName, listener);
	}

	/**
	 * Remove a specific Publish Listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void removePublishListener(MkvPublishListener listener) {
		mkv.getEventDispatcher().removePublishListener(listener);
	}

	/**
	 * Remove a specific Availability Listener
	 * 
	 * @param listenedObjectName
	 *            the name of the listened object
	 * @param listener
	 *            the listener
	 */
	public void removeAvailabilityListener(String listenedObjectName,
			MkvAvailabilityListener listener) {
		availabilityManager.removeListener(listenedObjectName, listener);
	}

	/**
	 * Remove an Availability Listener from all the listened objects
	 * 
	 * @param listener
	 *            the listener
	 */
	public void removeAvailabilityListener(MkvAvailabilityListener listener) {
		// Detaches the listener from every object name it was registered for, not just one.
		availabilityManager.removeListenerFromAll(listener);
	}

	/**
	 * Add a new Transaction Listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void addTransactionListener(MkvTransactionListener listener) {
		mkv.getEventDispatcher().addTransactionListener(listener);
	}

	/**
	 * Remove a specific Transaction Listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void removeTransactionListener(MkvTransactionListener listener) {
		mkv.getEventDispatcher().removeTransactionListener(listener);
	}

	/**
	 * Adds a data supply listener
	 * 
	 * @param listener
	 *            the class implementing MkvDataSupplyListener
	 */
	@Deprecated
	public void addDataSupplyListener(MkvDataSupplyListener listener) {
		mkv.getEventDispatcher().addDataSupplyListener(listener);
	}

	/**
	 * Removes the data supply listener
	 * 
	 * @param listener
	 *            the class implementing MkvDataSupplyListener
	 */
	@Deprecated
	public void removeMkvDataSupplyListener(final MkvDataSupplyListener listener) {
		mkv.getEventDispatcher().removeDataSupplyListener(listener);
	}
	
	/**
	 * Get publish status
	 * 
	 * @return publish status
	 */
	public synchronized boolean isStop() {
		return stopped;
	}

	/**
	 * Stop publishing
	 */
	public void publishStop() {
		// The flag is changed under the lock, but the global listeners below are called outside it
		// so a slow listener cannot block cache access.
		synchronized (this) {
			setStop(true);
		}
		// Each listener call is wrapped on its own, so an exception from one is logged at level
		// 100 and the rest are still notified.
		for (GlobalEventListener g : mkv.getGlobalEventListners()) {
			try {
				g.onPublishStop();
			} catch (final Throwable t) {
				if (mkv.isLogEnabled(100)) {
					mkv.log.add(100,
							"PSH:ERROR Exception in user-defined listener", t);
				}
			}
		}
	}

	/**
	 * Start publishing
	 */
	public void publishStart() {
		// setStop(false) also re-sends all locally originated objects to connections before the
		// listeners are told that publishing has started.
		synchronized (this) {
			setStop(false);
		}
		for (GlobalEventListener g : mkv.getGlobalEventListners()) {
			try {
				g.onPublishStart();
			} catch (final Throwable t) {
				if (mkv.isLogEnabled(100)) {
					mkv.log.add(100,
							"PSH:ERROR Exception in user-defined listener", t);
				}
			}
		}
	}

	/**
	 * Get all local objects
	 * 
	 * @return Collection with all objects
	 */
	public synchronized List getMkvObjects() {
		// Returns the dictionary's list of valid objects; stale ones are left out.
		return objectCache.getValidObjects();
	}

	// all objects published by the given originator
	synchronized List getMkvObjectsByOriginator(String orig) {
		// Copies the originator's objects into a new list under the lock, so the caller can
		// iterate it freely afterwards.
		final ArrayList tmp = new ArrayList();
		for (final Iterator it = objectCache.iterateByOrig(orig); it.hasNext();) {
			tmp.add(it.next());
		}
		return tmp;
	}

	/**
	 * Get a specific local object
	 * 
	 * @param str
	 *            The name of the wanted object
	 * @return Reference on the object if local ot null if not local
	 */
	public synchronized MkvObject getMkvObject(final CharSequence str) {
		// Same as the two-argument form with stale objects excluded; recordset placeholders are
		// still searched.
		return getMkvObject(str, false);
	}

	/**
	 * Get a specific local object
	 * 
	 * @param str
	 *            The name of the wanted object
	 * @param includingStale
	 *            Boolean: if true includs also the stale objects
	 * @return Reference on the object if local ot null if not local
	 */
	public synchronized MkvObject getMkvObject(final CharSequence str,
			final boolean includingStale) {
		// Public lookups always enable the recordset search, so a name inside a known recordset
		// can resolve to its placeholder record or to the recordset itself.
		return findMkvObject(str, includingStale, true);
	}

	/**
	 * Looks up the exact name in the main cache first. On a miss, and only when searchRS is set,
	 * it checks whether the name belongs to a locally cached recordset and returns the placeholder
	 * record if there is one and its error code is not 2 or it carries data. Otherwise, if the
	 * name itself is a recordset name, it returns the recordset object. It returns null when
	 * nothing matches.
	 */
	synchronized MkvObject findMkvObject(final CharSequence str,
			final boolean includingStale, final boolean searchRS) {
		MkvObject res = (MkvObject) objectCache.lookup(str, includingStale);
		if ((res == null) && searchRS) {
			// A placeholder is returned only when its recordset is still in the cache, so
			// placeholders left behind by a removed recordset are not handed out.
			if (getMkvRecordset(str) != null) {
				MkvRecord record = (MkvRecord) dummyRecords.lookup(str, false);

				/*
				 * Retrieve and publish RECORD error to user.
				 */
				if ((record != null)
						&& ((record.getErrorCode() != 2) || record
								.getDataBuffer() != null)) {
					return record;
				}
			}

			/** fall back to the recordset the name belongs to */
			if (MkvRecordset.isRecordsetName(str))
				res = (MkvObject) objectCache.lookup(
						MkvRecordset.getRecorsetName(str.toString()),
						includingStale);
		}
		// Still null when the recordset fallback did not apply or found nothing.
		return res;
	}

	/**
	 * A non-zero local id is looked up directly; zero means no id was given, so the name is
	 * searched without the recordset fallback.
	 */
	synchronized MkvObject findMkvObjectByLocId(final CharSequence str,
			int locId) {
		if (locId != 0) {
			return (MkvObject) objectCache.getById(locId);
		} else {
			return findMkvObject(str, false, /* search RS */false);
		}
	}

	/**
	 * Get all local Records
	 * 
	 * @return Collection with all objects
	 */
	public synchronized List getMkvRecords() {
		// Returns the dictionary's record list without copying it here; callers should treat it as
		// read-only.
		return objectCache.getRecordObjects();
	}

	/**
	 * Builds a fresh list of the records whose type name equals the argument; an unknown type
	 * gives an empty list.
	 */
	public synchronized List getMkvRecords(String type) {
		final List records = new ArrayList<MkvRecord>();
		for (final Iterator iter = objectCache.iterateRecordsByType(type); iter
				.hasNext();) {
			records.add(iter.next());
		}
		return records;
	}

	/**
	 * Finds an object by name in an ASCII buffer and returns it only if it is a record; other
	 * kinds give null rather than a cast error.
	 */
	final synchronized MkvRecord findMkvRecordByName(com.selvolix.utils.AsciiBuffer name) {
		MkvObject res = objectCache.findByName(name);
		return ((res != null) && (res instanceof MkvRecord)) ? (MkvRecord) res
				: null;
	}

	/**
	 * Local id zero means the peer gave no id; the name lookup then also covers recordset
	 * placeholders through getMkvRecord.
	 */
	synchronized MkvRecord getMkvRecordByLocId(CharSequence name, int loc_id) {
		if (loc_id != 0)
			return (MkvRecord) objectCache.getById(loc_id);
		else
			return getMkvRecord(name);
	}

	/**
	 * Scans every cached record and stops at the first name that begins with the recordset's
	 * prefix; with no records it returns false.
	 */
	synchronized boolean hasRecordsInRecordset(CharSequence recordsetName) {
		for (final Iterator it = objectCache.iterateRecords(); it.hasNext();) {
			final MkvRecord record = (MkvRecord) it.next();
			if (MkvRecordset.startsWithRecordsetPrefix(record.getName(),
					recordsetName))
				return true;
		}
		return false;
	}

	/**
	 * Computes the recordset prefix once, then collects the names of all cached records that start
	 * with it. The result is a new set, so duplicates collapse.
	 */
	synchronized Set<String> getRecordNamesInRecordset(String recordsetName) {
		final Set<String> recordNames = new HashSet<String>();
		CharSequence prefix = MkvRecordset
				.getRecorsetPrefixCharSequence(recordsetName);
		for (final Iterator it = objectCache.iterateRecords(); it.hasNext();) {
			final MkvRecord record = (MkvRecord) it.next();
			if (MkvRecordset.startsWithRecordsetPrefix(record.getName(), prefix))
				recordNames.add(record.getName());
		}
		return recordNames;
	}

	/**
	 * Get a local Record
	 * 
	 * @param str
	 *            The name of the wanted Record
	 * @return Reference on the Record or null if not local
	 */
	public synchronized MkvRecord getMkvRecord(CharSequence str) {
		// Cached objects of other kinds with this name give null rather than a placeholder; the
		// placeholder search runs only when the name is missing from the main cache entirely.
		MkvObject res = (MkvObject) objectCache.lookup(str, false);
		if ((res != null) && (res instanceof MkvRecord))
			return (MkvRecord) res;
		else if (res == null) {
			// Unlike findMkvObject, there is no fallback to the recordset object itself, since the
			// result must be a record.
			if (getMkvRecordset(str) != null) {

				MkvRecord record = (MkvRecord) dummyRecords.lookup(str, false);

				/*
				 * Retrieve and publish RECORD error to user.
				 */
				if ((record != null)
						&& ((record.getErrorCode() != 2) || record
								.getDataBuffer() != null)) {
					return record;
				}
			}
		}
		return null;
	}

	/**
	 * Get all local Chains
	 * 
	 * @return Collection with all objects
	 */
	public synchronized List getMkvChains() {
		// The dictionary files chains under its type-object list; the chain lookups below read the
		// same entries.
		return objectCache.getTypeObjects();
	}

	/**
	 * Get a specific Chain
	 * 
	 * @param str
	 *            The name of the wanted Chain
	 * @return Reference on the Chain or null if not local
	 */
	public synchronized MkvChain getMkvChain(CharSequence str) {
		// Stale entries are excluded (false), and a cached object of another kind with this name
		// gives null.
		MkvObject res = (MkvObject) objectCache.lookup(str, false);
		if ((res != null) && (res instanceof MkvChain))
			return (MkvChain) res;
		else
			return null;
	}

	/**
	 * A non-zero id is trusted to refer to a chain; the cast throws if the id belongs to another
	 * kind.
	 */
	synchronized MkvChain getMkvChainByLocId(CharSequence name, int loc_id) {
		if (loc_id != 0)
			return (MkvChain) objectCache.getById(loc_id);
		else
			return getMkvChain(name);
	}

	/**
	 * Get all local Types
	 * 
	 * @return Collection with all objects
	 */
	public synchronized List getMkvTypes() {
		// Types are held in the dictionary's stream list; collectComponentObjects walks the same
		// list with iterateStreams.
		return objectCache.getStreamObjects();
	}

	/**
	 * Get a specific Type
	 * 
	 * @param str
	 *            The name of the wanted Type
	 * @return Reference on the Type or null if not local
	 */
	public synchronized MkvType getMkvType(CharSequence str) {
		// Returns null both when the name is unknown and when it names a non-type object;
		// addObject depends on this to detect type collisions.
		MkvObject res = (MkvObject) objectCache.lookup(str, false);
		if ((res != null) && (res instanceof MkvType))
			return (MkvType) res;
		else
			return null;
	}

	/**
	 * As with the other ByLocId methods, zero selects the name lookup and any other id is cast to
	 * the expected class.
	 */
	synchronized MkvType getMkvTypeByLocId(CharSequence name, int loc_id) {
		if (loc_id != 0)
			return (MkvType) objectCache.getById(loc_id);
		else
			return getMkvType(name);
	}

	/**
	 * Get all local Views
	 * 
	 * @return Collection with all objects
	 */
	public synchronized List getMkvViews() {
		// Views are kept in the dictionary's subscription list.
		return objectCache.getSubscriptionObjects();
	}

	/**
	 * Get a specific View
	 * 
	 * @param str
	 *            The name of the wanted View
	 * @return Reference on the View or null if not local
	 */
	public synchronized MkvView getMkvView(CharSequence str) {
		MkvObject res = (MkvObject) objectCache.lookup(str, false);
		if ((res != null) && (res instanceof MkvView))
			return (MkvView) res;
		else
			return null;
	}

	/**
	 * A non-zero id for an object that is not a view makes the cast throw ClassCastException.
	 */
	synchronized MkvView getMkvViewByLocId(CharSequence name, int loc_id) {
		if (loc_id != 0)
			return (MkvView) objectCache.getById(loc_id);
		else
			return getMkvView(name);
	}

	/**
	 * Get all local Functions
	 * 
	 * @return Collection with all objects
	 */
	public synchronized List getMkvFunctions() {
		// Functions are kept in the dictionary's layout list; collectComponentObjects walks it
		// with iterateLayouts.
		return objectCache.getLayoutObjects();
	}

	/**
	 * Get a specific Function
	 * 
	 * @param str
	 *            The name of the wanted Function
	 * @return Reference on the Function or null if not local
	 */
	public synchronized MkvFunction getMkvFunction(CharSequence str) {
		MkvObject res = (MkvObject) objectCache.lookup(str, false);
		if ((res != null) && (res instanceof MkvFunction))
			return (MkvFunction) res;
		else
			return null;

	}

	/**
	 * Zero id falls back to getMkvFunction, which ignores stale entries.
	 */
	synchronized MkvFunction getMkvFunctionByLocId(CharSequence name,
			int loc_id) {
		if (loc_id != 0)
			return (MkvFunction) objectCache.getById(loc_id);
		else
			return getMkvFunction(name);
	}

	/**
	 * Returns every cached pattern object from the dictionary's pattern list.
	 */
	public synchronized List getMkvPatterns() {
		return objectCache.getPatternObjects();
	}

	/**
	 * Patterns are matched to records by name prefix elsewhere; this lookup only needs the exact
	 * pattern name.
	 */
	public synchronized MkvPattern getMkvPattern(CharSequence str) {
		MkvObject res = (MkvObject) objectCache.lookup(str, false);
		if ((res != null) && (res instanceof MkvPattern))
			return (MkvPattern) res;
		else
			return null;

	}

	/**
	 * Same id-or-name rule as the other ByLocId methods.
	 */
	synchronized MkvPattern getMkvPatternByLocId(CharSequence name, int loc_id) {
		if (loc_id != 0)
			return (MkvPattern) objectCache.getById(loc_id);
		else
			return getMkvPattern(name);
	}

	/**
	 * Get all local Recordsets
	 * 
	 * @return Collection with all objects
	 */
	public synchronized List getMkvRecordsets() {
		// Recordsets are kept in the dictionary's function list; collectComponentObjects walks the
		// same list with iterateFunctions.
		return objectCache.getFunctionObjects();
	}

	/**
	 * Returns the object named in the buffer only if it is a recordset, otherwise null.
	 */
	final synchronized MkvRecordset findMkvRecordset(com.selvolix.utils.AsciiBuffer name) {
		MkvObject res = objectCache.findByName(name);
		return ((res != null) && (res instanceof MkvRecordset)) ? (MkvRecordset) res
				: null;
	}

	/**
	 * With a zero id, getMkvRecordset reduces the name to its recordset name before the lookup.
	 */
	synchronized MkvRecordset getMkvRecordsetByLocId(CharSequence name,
			int loc_id) {

		if (loc_id != 0)
			return (MkvRecordset) objectCache.getById(loc_id);
		else
			return getMkvRecordset(name);
	}

	/*
	 * Return the local RS the name belongs to, or null if not found
	 */
	public synchronized MkvRecordset getMkvRecordset(CharSequence str) {
		// The argument can be a record name inside a recordset; getRecorsetName reduces it to the
		// recordset name before the lookup. toString on a null argument would throw.
		MkvObject res = (MkvObject) objectCache.lookup(
				MkvRecordset.getRecorsetName(str.toString()), false);
		if ((res != null) && (res instanceof MkvRecordset))
			return (MkvRecordset) res;
		else
			return null;
	}

	/**
	 * Replaces the whole set in one step under its own lock, so isComponent never sees a
	 * half-updated set.
	 */
	void setComponents(Collection<String> elems) {
		synchronized (components) {
			components.clear();
			components.addAll(elems);
		}
	}

	/**
	 * Used by the routing checks to decide whether a sender is one of the configured components.
	 */
	boolean isComponent(String comp) {
		synchronized (components) {
			return components.contains(comp);
		}
	}

	/**
	 * Replacing or clearing the predicate takes effect at the next routing check; null disables
	 * it.
	 */
	synchronized void setRoutingHandler(HostPairPredicate rt) {
		routingHandler = rt;
	}

	/**
	 * Decides whether an object should not be re-sent by publishToConns. When routing is off this
	 * is always false. When routing is on it is true for objects sent by or originating from "CS",
	 * from the last registration daemon, or from a system originator.
	 */
	private final boolean isRoutedObject(MkvObject obj) {
		if (!mkv.isRouting())
			return false;
		if (obj.getFrom().equals("CS") || obj.getOrig().equals("CS")
				|| obj.getOrig().equals(mkv.getLastRegistrationDaemon())
				|| mkv.getPlatform().isSystemOriginator(obj.getOrig()))
			return true;
		else
			return false;
	}

	/**
	 * Decides whether a single connection should not receive the object. It checks, in order: the
	 * routing flag, the system originators, whether the object came from this connection's own
	 * component, whether a non-local object from a configured component would go to a local
	 * connection, and finally the routing predicate. Example: an object whose from is "X" is not
	 * echoed back to the connection whose remote component is "X".
	 */
	private final boolean isObjectRoutedTo(MkvConnection toconn, MkvObject obj) {
		if (!mkv.isRouting())
			return false;
		if (obj.getFrom().equals("CS") || obj.getOrig().equals("CS")
				|| obj.getOrig().equals(mkv.getLastRegistrationDaemon())
				|| mkv.getPlatform().isSystemOriginator(obj.getOrig()))
			return true;
		else if (toconn.getRemoteComponent().equals(obj.getFrom()))
			return true;
		else if (!obj.isLocal() && toconn.isLocal()
				&& isComponent(obj.getFrom()))
			return true;
		else
			return routingHandler == null ? false : routingHandler.matches(obj
					.getOrig(), toconn.getRemoteComponent());
	}

	/**
	 * Decides whether an originator's objects reached us through this connection, so that resets,
	 * idles and downloads are not sent back over it. Without routing, or when from is null, only
	 * the predicate can say yes.
	 */
	final boolean isRoutedFrom(final MkvConnection conn, final String from,
			final String orig) {
		if (mkv.isRouting() && (from != null) && conn.isLocal()
				&& isComponent(from))
			return true;
		else
			return routingHandler == null ? false : routingHandler.matches(
					orig, conn.getRemoteComponent());
	}

	/**
	 * True as soon as the type's record iterator has one element; removeObject uses it to decide
	 * whether an unpublished local type can be dropped.
	 */
	public final synchronized boolean typeHasRecords(String typename) {
		return objectCache.iterateRecordsByType(typename).hasNext();
	}

	/**
	 * Placeholders go only into dummyRecords, under their name, so they never appear in
	 * getMkvRecords and are reached through findMkvObject or getMkvRecord instead.
	 */
	final synchronized void addRecord(MkvRecord record) throws MkvException {
		/** put the record into dummy records */
		record.markAsDummy();
		dummyRecords.add(record.getName(), record);
	}

	/**
	 * Returns the placeholder only; published records in objectCache are not searched.
	 */
	synchronized MkvRecord getRecordByName(CharSequence name) {
		return (MkvRecord) dummyRecords.lookup(name, false);
	}

	/**
	 * Returns the removed placeholder, or null when none was stored under that name.
	 */
	synchronized MkvRecord removeRecord(CharSequence name) {
		MkvRecord result = (MkvRecord) dummyRecords.lookup(name, false);
		if (result != null)
			dummyRecords.remove(name);
		return result;
	}

	/**
	 * Removes the local component's placeholder records whose names fall under the recordset
	 * prefix. Names are gathered first and removed after the loop, so the dictionary is not
	 * changed while its iterator is running.
	 */
	final synchronized void removeRecordsetRecords(String recordsetName) {
		Set<String> deleting = new HashSet<String>();
		CharSequence prefix = MkvRecordset
				.getRecorsetPrefixCharSequence(recordsetName);
		for (final Iterator iter = dummyRecords.iterateByOrig(mkv
				.getProperties().getComponentName()); iter.hasNext();) {
			final MkvObject obj = (MkvObject) iter.next();

			if (obj.getMkvObjectType().equals(MkvObjectType.RECORD)
					&& MkvRecordset.startsWithRecordsetPrefix(obj.getName(),
							prefix)) {
				deleting.add(obj.getName());

			}
		}

		for (String recordName : deleting) {
			// The cast picks the CharSequence overload of remove, matching how the names were
			// stored.
			dummyRecords.remove((CharSequence) recordName);
		}
	}

	/**
	 * Like removeRecordsetRecords but for placeholders from any originator. Each subscribed
	 * placeholder counts as one subscription removed in the statistics of the connection named by
	 * from, if that connection still exists.
	 */
	final synchronized void removeRecordsetRecordsFrom(String from,
			String originator, String recordsetName) {
		ConnectionManager connectionManager = mkv.getPlatform().getConnectionManager();
		final MkvConnection connFrom = connectionManager
				.findConnectionByName(from);

		Set<String> deleting = new HashSet<String>();
		CharSequence prefix = MkvRecordset
				.getRecorsetPrefixCharSequence(recordsetName);
		for (final Iterator iter = dummyRecords.iterateByOrig(originator); iter
				.hasNext();) {
			final MkvObject obj = (MkvObject) iter.next();

			if (obj.getMkvObjectType().equals(MkvObjectType.RECORD)
					&& MkvRecordset.startsWithRecordsetPrefix(obj.getName(),
							prefix)) {
				final MkvRecord record = (MkvRecord) obj;
				if ((connFrom != null) && (record.isSubscribed()))
					/** update stats for deleting this subscribe */
					connFrom.collectStatistics().subscriptionRemoved();

				deleting.add(obj.getName());

			}
		}

		for (String recordName : deleting) {
			dummyRecords.remove((CharSequence) recordName);
		}
	}

	/**
	 * Inserts an object into the cache, links it to its type and pattern, publishes it when it is
	 * local or routing is on, and registers it with the copy pool. For a type name that is already
	 * cached, it either returns the matching local alias (same descriptor hash) or tears the alias
	 * down and re-adds its dependents after the new type. Every other path returns null. A name or
	 * identifier collision is reported to the connection manager and raises MkvException.
	 */
	MkvObject addObject(MkvObject obj, boolean dwl) throws MkvException {
		ArrayList<MkvRecord> records = null;
		ArrayList<MkvPattern> patterns = null;
		final int type_code = obj.getMkvObjectType().intValue();
		if (type_code == 3) { // type
			String name = obj.getName();
			// A hit here means a type with this name is already cached, either published live or
			// kept as a local alias because records still use it.
			MkvType rtdbType = getMkvType(name);
			if (rtdbType != null) {
				MkvType newtype = (MkvType) obj;
				MkvType alias;
				synchronized (this) {
					alias = localTypes.get(name);
					// No alias, or the alias is this very object, means the name is live
					// elsewhere, so this is a real collision.
					if ((alias == null) || (alias == obj)) {
						/* Collission: same type name before */
						mkv.getPlatform().getConnectionManager().onObjectCollision(obj,
								rtdbType);
						throw new MkvException(name + " already exists");
					}
					// Type is already locally cached: remove it from local
					// registrations
					localTypes.remove(name);
					// Different descriptors mean the old alias's records and patterns do not match
					// the new layout. They are unpublished here and re-added after the new type is
					// cached. Equal descriptors mean the alias can be reused as is.
					if (alias.getDescriptorHash() != newtype
							.getDescriptorHash()) {
						// The new type has a different descriptor: need to
						// remove all
						// previously unpublished objects with previous
						// descriptor
						records = new ArrayList<MkvRecord>(1000);
						for (final Iterator i = objectCache
								.iterateRecordsByType(name); i.hasNext();) {
							MkvRecord rec = (MkvRecord) i.next();
							if (rec.getMkvType() == alias)
								records.add(rec);
						}
						patterns = new ArrayList<MkvPattern>(100);
						for (final Iterator it = objectCache
								.iteratePatternsByType(obj.getName()); it
								.hasNext();) {
							final MkvPattern p = (MkvPattern) it.next();
							if (p.getMkvType() == alias)
								patterns.add(p);
						}
						alias.setDestroyed(true);
						// Walked backwards; failures are ignored because an object may already be
						// gone.
						for (int i = records.size() - 1; i >= 0; --i) {
							MkvRecord rec = (MkvRecord) records.get(i);
							try {
								// Remove obsolete record
								unpublishObject(rec, false);
							} catch (MkvException e) {
							}
						}
						for (int i = patterns.size() - 1; i >= 0; --i) {
							MkvPattern pat = (MkvPattern) patterns.get(i);
							try {
								// Remove obsolete pattern
								unpublishObject(pat, false);
							} catch (MkvException e) {
							}
						}
						// The alias may already have been removed through the record unpublishes
						// above, when the last record of the type left; it is unpublished here
						// only if still valid.
						if (alias.isValid()) {
							try {
								// Remove obsolete type
								unpublishObject(alias, false);
							} catch (MkvException e) {
							}
						}
					} else {
						// The new unpublished type is compatible with the
						// previous alias:
						// recover malformed objects.
						if (mkv.isLogEnabled(100))
							mkv.log
									.add(100,
											"PSH::Recovered previously unpublished type ["
													+ obj.getName() + "]");
						// Returned to the caller so it can use the surviving alias; the new object
						// is not cached.
						return alias;
					}
				}
			}
		}
		synchronized (this) {
			// Identifiers are unique in the cache; a false return means an object with the same
			// identifier already exists, and it is passed to the collision handler including stale
			// entries.
			if (!objectCache.add(obj.getIdentifier(), obj)) {
				/* Collission having same originator.name */
				mkv.getPlatform().getConnectionManager().onObjectCollision(obj,
						(MkvObject) objectCache.lookup(
								obj.getIdentifier(), true));
				throw new MkvException(obj.getIdentifier() + " already exists");
			}
			switch (type_code) {
			case 0: // chain
				break;
			case 5: // function
				// Nothing to do
				break;
			case 10: // pattern
				final MkvPattern pat = (MkvPattern) obj;
				final String orig = obj.getOrig();
				final String pattern = obj.getName();
				final String type = pat.getType();

				// A destroyed type is not attached, so the pattern is never linked to a descriptor
				// that is being replaced.
				MkvType typeobj = getMkvType(type);
				if ((typeobj != null) && (!typeobj.isDestroyed()))
					pat.setMkvType(typeobj);

				// Links the new pattern to records of its type that have no pattern yet, share its
				// originator and whose name starts with the pattern name. The hashCode test is a
				// quick pre-check before compareTo. Example: pattern "EUR_" from originator A
				// links record "EUR_1Y" from A, but not "EUR_1Y" from B.
				for (final Iterator it = objectCache.iterateRecordsByType(type); it
						.hasNext();) {
					final MkvRecord rec = (MkvRecord) it.next();
					// Applying pattern to a record requires same originator and
					// correct prefix, an existing pattern still with no match :
					if (rec.getPattern() == null
							&& rec.getOrig().hashCode() == orig.hashCode()
							&& rec.getOrig().compareTo(orig) == 0
							&& rec.getName().startsWith(pattern)) {
						rec.setPattern(pat);
					}
				}
				break;
			case 3: // type
				final MkvType type1 = (MkvType) obj;
				// Check other types having same name but different originator
				// and change
				// MkvRecords forward links
				for (final Iterator i = objectCache.iterateRecordsByType(obj
						.getName()); i.hasNext();) {
					final MkvRecord rec = (MkvRecord) i.next();
					rec.setMkvType(type1);
				}
				for (final Iterator it = objectCache.iteratePatternsByType(obj
						.getName()); it.hasNext();) {
					final MkvPattern p = (MkvPattern) it.next();
					if (p.getOrig().equals(type1.getOrig()))
						p.setMkvType(type1);
				}
				break;
			case 1: // record
				final MkvRecord rec = (MkvRecord) obj;
				// Prepared before the type and pattern links are set below.
				rec.prepareForPublish();

				final MkvType type2 = getMkvType(rec.getType());
				if ((type2 != null) && (!type2.isDestroyed()))
					rec.setMkvType(type2);

				// Only the first matching pattern is taken (break), using the same originator and
				// prefix rule as in the pattern branch.
				for (final Iterator it = objectCache.iteratePatternsByType(rec
						.getType()); it.hasNext();) {
					final MkvPattern p = (MkvPattern) it.next();
					// Applying pattern to a record requires same originator and
					// correct prefix
					if (p.getOrig().hashCode() == obj.getOrig().hashCode()
							&& p.getOrig().compareTo(obj.getOrig()) == 0
							&& obj.getName().startsWith(p.getName())) {
						rec.setPattern(p);
						break;
					}
				}
				break;
			case 11: // recordset
				final MkvRecordset rs = (MkvRecordset) obj;

				MkvType t = getMkvType(rs.getType());
				if ((t != null) && (!t.isDestroyed())) {
					rs.setMkvType(t);
				}
				break;
			case 2: // view
				// Nothing to do
				break;
			default:
				// The object has already been added to the cache when this is thrown, so an
				// unsupported kind stays cached.
				throw new MkvException("MkvObject Type not supported");
			}
		}
		// Non-local objects are passed on only when routing; publishToConns then also decides, per
		// connection, whether the route allows it.
		if (obj.isLocal() || mkv.isRouting())
			/*
			 * Notification purpose: if this is a route, this is a question about
			 * routing policies
			 */
			publishToConns(obj, true, dwl);

		if (type_code == 3) { // type
			// Patterns are re-added before records, and their failures are ignored.
			if (patterns != null) {
				// Re-add all previously published patterns
				for (int i = patterns.size() - 1; i >= 0; --i) {
					MkvPattern pat = (MkvPattern) patterns.get(i);
					try {
						addObject(pat, false);
					} catch (MkvException e) {
					}
				}
				patterns.clear();
				patterns = null;
			}
			// Unlike patterns, an exception while re-adding a record propagates to the caller and
			// stops the remaining re-adds.
			if (records != null) {
				// Re-add all previously published records
				for (int i = records.size() - 1; i >= 0; --i) {
					MkvRecord rec = (MkvRecord) records.get(i);
					addObject(rec, false);
				}
				records.clear();
				records = null;
			}
		}
		// Only objects the cache reports as valid are counted by the copy pool; removeObject
		// reverses this when the object becomes invalid.
		if (obj.isValid())
			mkv.getCopyFromPool().objectAdded(obj.isLocal());
		return null;
	}

	/**
	 * Removes the object and always sends the unpublish out, where publishing rules allow it.
	 */
	void unpublishObject(MkvObject obj, boolean dwl)
			throws MkvObjectNotAvailableException {
		removeObject(obj, dwl, true);
	}

	/**
	 * Removes an object from the cache and undoes its links. The object must be the exact instance
	 * cached under its identifier, otherwise MkvObjectNotAvailableException is thrown. When
	 * sendOut is set, the unpublish goes to connections first, except for a type that still has
	 * records. Then the kind-specific cleanup runs, and the copy pool is told once the object is
	 * no longer valid.
	 */
	void removeObject(MkvObject obj, boolean dwl, boolean sendOut)
			throws MkvObjectNotAvailableException {
		final int type_code = obj.getMkvObjectType().intValue();
		synchronized (this) {
			// Identity, not equality: a different instance with the same identifier is treated as
			// not available.
			if (obj != objectCache.lookup(obj.getIdentifier(), false)) {
				throw new MkvObjectNotAvailableException(obj.getName());
			}
		}
		if (sendOut && (obj.isLocal() || mkv.isRouting())) {
			boolean sendUnpublish = true;
			// A type that records still use is not withdrawn from peers; it is kept in localTypes
			// by the type branch below.
			if (type_code == 3) // type
				synchronized (this) {
					sendUnpublish = !objectCache.iterateRecordsByType(
							obj.getName()).hasNext();
				}
			if (sendUnpublish)
				// Propagate the unpublish
				publishToConns(obj, false, dwl);
		}
		switch (type_code) {
		case 0: // chain
			synchronized (this) {
				objectCache.remove((CharSequence) obj.getName());
			}
			// Subscription cleanup runs outside the manager lock, after the chain is gone from the
			// cache.
			subscribeManager.removeAllChainSubscriptions((MkvChain) obj);
			break;
		case 5: // function
			synchronized (this) {
				objectCache.remove((CharSequence) obj.getName());
			}
			break;
		case 10: // pattern
			final MkvPattern pat = (MkvPattern) obj;
			synchronized (this) {
				// Clears the pattern from every record of its type that points to it, before the
				// pattern leaves the cache.
				for (final Iterator it = objectCache.iterateRecordsByType(pat
						.getType()); it.hasNext();) {
					final MkvRecord rec = (MkvRecord) it.next();
					if (rec.getPattern() == obj)
						// Remove pattern links
						rec.setPattern((MkvPattern) null);
				}
				objectCache.remove((CharSequence) obj.getName());
			}
			pat.onUnpublish();
			subscribeManager.removeAllPatternSubscriptions(pat);
			pat.setMkvType((MkvType) null);
			break;
		case 1: // record
			final MkvRecord rec = (MkvRecord) obj;
			synchronized (this) {
				objectCache.remove((CharSequence) obj.getName());
			}
			rec.onUnpublish();
			subscribeManager.removeAllRecordSubscriptions(rec);

			// Remove the fetching stuff
			mkv.getFetchManager().cancelFetch(rec);

			// A retained record keeps its type and pattern links and only has its data reset;
			// otherwise the data is released and both links are cleared.
			if (!rec.isRetained()) {
				rec.releaseData();

				// Delete pattern and type
				rec.setPattern((MkvPattern) null);
				rec.setMkvType((MkvType) null);
			} else
				rec.resetData();

			// Post-delete garbage collection
			MkvType removeType = null;
			// After the last record of a type is removed, the local alias for that type, if any,
			// is taken out of localTypes and unpublished. Removing that type can recurse into this
			// method.
			final String typename = ((MkvRecord) obj).getType();
			synchronized (this) {
				if (!typeHasRecords(typename))
					removeType = localTypes.remove(typename);
			}
			if ((removeType != null) && removeType.isValid()) {
				// Locally published Type has no more records attached: unpublish
				// it.
				unpublishObject(removeType, false);
			}
			break;
		case 11: // recordset
			final MkvRecordset recordset = (MkvRecordset) obj;
			synchronized (this) {
				// Removes the recordset by identifier, then drops its placeholder records under
				// the same lock, so lookups never see placeholders without their recordset.
				objectCache.remove((CharSequence) obj.getIdentifier());
				removeRecordsetRecordsFrom(obj.getFrom(), obj.getOrig(), obj
						.getName());
			}
			// Runs outside the lock once the recordset and its placeholders are gone.
			subscribeManager.refreshRecordsetRecords(recordset);
			break;
		case 3: // type
			final MkvType type = (MkvType) obj;
			synchronized (this) {
				final Iterator iter = objectCache.iterateRecordsByType(obj
						.getName());
				// A type with records still attached stays in objectCache and is also stored as a
				// local alias. This lets addObject later recover it or replace it, and lets record
				// removal drop it when its last record goes.
				if (!iter.hasNext())
					objectCache.remove((CharSequence) obj.getName());
				else {
					if (mkv.isLogEnabled(100)) {
						MkvObject pendingObj = (MkvObject) iter.next();
						mkv
								.log
								.add(
										100,
										"PSH::Adding unpublished type ["
												+ obj.getName()
												+ "] to local types cache, still attached to MkvObject Type {"
												+ pendingObj
														.getMkvObjectType()
														.toString() + "} Name {"
												+ pendingObj.getName()
												+ "} From {"
												+ pendingObj.getFrom() + "}");
					}
					localTypes.put(obj.getName(), type);
				}
			}
			break;
		case 2: // view
			synchronized (this) {
				// Nothing to do
				objectCache.remove((CharSequence) obj.getName());
			}
			break;
		default:
			break;
		}
		// Matches the objectAdded call in addObject; objects that remain valid, such as a type
		// kept as an alias, are not reported as removed.
		if (!obj.isValid())
			mkv.getCopyFromPool().objectRemoved(obj.isLocal());
	}

	/**
	 * Changes the stop flag. It returns early when the value does not change or when stopping. On
	 * a restart it sends every filtered object of this component to all outgoing connections not
	 * flagged dataReady. The sends set array slots to null on I/O failure, and those connections
	 * are then reported as broken outside the lock.
	 */
	private void setStop(boolean stop) {
		synchronized (this) {
			if (stopped == stop)
				return;
			stopped = stop;
			if (stop)
				return;
		}
		if (mkv.isLogEnabled(30))
			mkv.log.add(30, "PSH::Publish DWL [START] -->"
					+ " ALL");

		final String this_component = mkv.getProperties().componentName;
		MkvConnection[] conns = null;
		MkvConnection[] conns_check = null;
		synchronized (this) {
			conns = (MkvConnection[]) mkv.getPlatform().getConnectionManager()
					.getOutConnections().clone();
			for (int i = 0; i < conns.length; i++) {
				MkvConnection conn = conns[i];
				if (conn.dataReady)
					conns[i] = null;
			}
			// The copy is taken after the dataReady slots are nulled, so only slots cleared by I/O
			// errors during the send differ afterwards.
			conns_check = (MkvConnection[]) conns.clone();
			sendObjectsToConns(
					conns,
					"ALL",
					this_component,
					new FilteredObjectIterator(objectCache
							.iterateByOrig(this_component), false, true),
					true, true, true);
		}
		// Connection-broken callbacks run outside the manager lock.
		for (int i = 0; i < conns_check.length; i++) {
			if (conns[i] != conns_check[i]) {
				conns_check[i].onConnectionBroken(new MkvException(
						"I/O error while downloading publishes"));
			}
		}
	}

	/**
	 * Sends one connection the objects of each listed originator, when routing or bridging.
	 * Originators that came through this connection, system originators, this component and the
	 * peer itself are skipped. Idle is sent once at the end if any originator produced objects. A
	 * failed send leaves conns[0] null, and the connection is then reported as broken.
	 */
	void downloadOriginators(MkvConnection conn, List originators) {
		MkvConnection[] conns = new MkvConnection[] { conn };
		final String this_component = mkv.getProperties().componentName;
		final String remote_component = conn.getRemoteComponent();
		boolean sendIdle = false;

		if (mkv.isLogEnabled(30))
			mkv.log.add(30,
					"PSH::Publish DWL [START] --> "
							+ remote_component);

		synchronized (this) {
			if (mkv.isRouting() || mkv.isBridging()) {
				for (int i = 0; i < originators.size(); i++) {
					String orig = (String) originators.get(i);
					final Iterator it = objectCache.iterateByOrig(orig);
					// Only the first object is read, to learn which component the originator's
					// objects came from.
					if (it.hasNext()) {
						final MkvObject obj = (MkvObject) it.next();
						final String from = obj.getFrom();
						if (isRoutedFrom(conn, from, orig)
								|| from.equals("CS") || orig.equals("CS")
								|| orig.equals(mkv.getLastRegistrationDaemon())
								|| mkv.getPlatform().isSystemOriginator(orig)
								|| orig.equals(this_component)
								|| orig.equals(conn.getRemoteComponent()))
							continue;
						final Iterator pit = new FilteredObjectIterator(
								objectCache.iterateByOrig(orig), true, true);
						// Once true, it stays true for the remaining originators.
						if (!sendIdle)
							sendIdle = pit.hasNext();
						sendObjectsToConns(conns, remote_component, orig, pit,
								true, false, false);
					}
				}
			}
			if (sendIdle)
				sendIdle(conns, remote_component, this_component, null);
		}
		if (conns[0] == null)
			conn.onConnectionBroken(new MkvException(
					"I/O error while downloading publishes"));
	}

	/**
	 * Full download to one connection: when routing or bridging, each other eligible originator's
	 * objects are sent without idle, then this component's objects are sent with idle. Originators
	 * under cleanup are skipped. Supplies are never sent here, because the last argument is false.
	 */
	void downloadAll(MkvConnection conn) {
		MkvConnection[] conns = new MkvConnection[] { conn };
		final String this_component = mkv.getProperties().componentName;
		final String remote_component = conn.getRemoteComponent();

		if (mkv.isLogEnabled(30))
			mkv.log.add(30,
					"PSH::Publish DWL [START] --> "
							+ remote_component);

		synchronized (this) {
			if (mkv.isRouting() || mkv.isBridging()) {
				ArrayList originators = objectCache.getNames();
				for (int i = 0; i < originators.size(); i++) {
					String orig = (String) originators.get(i);
					if (cleanupOriginators.contains(orig)) {
						if (mkv.isLogEnabled(100))
							mkv.log.add(100,
									"PSH::Publish DWL [SKIP] --> " + orig);
						continue;
					}
					final Iterator it = objectCache.iterateByOrig(orig);
					if (it.hasNext()) {
						final MkvObject obj = (MkvObject) it.next();
						final String from = obj.getFrom();
						if (isRoutedFrom(conn, from, orig)
								|| from.equals("CS")
								|| orig.equals("CS")
								|| orig.equals(mkv
										.getLastRegistrationDaemon())
								|| mkv.getPlatform().isSystemOriginator(orig)
								|| orig.equals(this_component)
								|| orig.equals(conn.getRemoteComponent()))
							continue;
						sendObjectsToConns(conns, remote_component, orig,
								new FilteredObjectIterator(objectCache
										.iterateByOrig(orig), true, true),
								true, false, false);
					}
				}
			}
			sendObjectsToConns(conns, remote_component, this_component,
					new FilteredObjectIterator(objectCache
							.iterateByOrig(this_component), true, true),
					true, true, false);
		}
		if (conns[0] == null)
			conn.onConnectionBroken(new MkvException(
					"I/O error while downloading publishes"));
	}

	/**
	 * True for an empty array as well; callers use it to stop once every connection slot has been
	 * cleared by a failure.
	 */
	static boolean allNull(Object[] array) {
		for (int i = 0; i < array.length; ++i) {
			if (array[i] != null)
				return false;
		}
		return true;
	}

	/**
	 * Adds (start) or removes objects received from a peer and forwards them to outgoing
	 * connections. Connections that are dataReady, are the sender itself, or routed the originator
	 * to us are skipped. Nothing is forwarded for registration senders or system originators. Adds
	 * are cached before forwarding; removals are forwarded before they leave the cache.
	 */
	void sendObjects(ArrayList objects, String originator, boolean start,
			boolean idle, MkvConnection from) {
		MkvConnection[] conns = null;
		MkvConnection[] conns_check = null;
		synchronized (this) {
			conns = (MkvConnection[]) mkv.getPlatform().getConnectionManager()
					.getOutConnections().clone();
			boolean doDownload = false;
			for (int i = 0; i < conns.length; i++) {
				MkvConnection conn = conns[i];
				if (conn.dataReady
						|| (from != null && (conn == from || isRoutedFrom(conn,
								from.getRemoteComponent(), originator))))
					conns[i] = null;
				else
					doDownload = true;
			}
			conns_check = (MkvConnection[]) conns.clone();
			final int size = objects.size();
			if ((from != null && from.isRegistration())
					|| originator.equals("CS")
					|| originator.equals(mkv.getLastRegistrationDaemon())
					|| mkv.getPlatform().isSystemOriginator(originator))
				doDownload = false;
			// On start, objects are marked as sent before addObject, so publishToConns sees them
			// as already sent and skips the single sends; the block send below covers them. On
			// removal the same idea applies with false.
			if (start) {
				for (int i = 0; i < size; i++) {
					MkvObject object = (MkvObject) objects.get(i);
					try {
						object.setSent(true);
						addObject(object, false);
					} catch (MkvException e) {
					}
				}
				if (doDownload)
					sendObjectsToConns(conns, "ALL", originator,
							new FilteredObjectIterator(objects.iterator(),
									true, true), start, idle, false);
			} else {
				if (doDownload)
					sendObjectsToConns(conns, "ALL", originator,
							new FilteredObjectIterator(objects.iterator(),
									true, true), start, idle, false);
				for (int i = 0; i < size; i++) {
					MkvObject object = (MkvObject) objects.get(i);
					try {
						object.setSent(false);
						unpublishObject(object, false);
					} catch (MkvException e) {
					}
				}
			}
		}
		for (int i = 0; i < conns_check.length; i++) {
			if (conns[i] != conns_check[i]) {
				conns_check[i].onConnectionBroken(new MkvException(
						"I/O error while downloading publishes"));
			}
		}
	}

	/**
	 * Sorts the iterator's objects by kind and sends them to every live connection. Adds go out
	 * with types first, then recordsets, patterns, records, chains, functions and views. Removals
	 * go out in the reverse order, so a type is always present while anything that refers to it is
	 * sent. Records are grouped by type name and sent in blocks. Idle and initial supplies are
	 * optional and sent afterwards.
	 */
	synchronized void sendObjectsToConns(MkvConnection[] conns, String dest,
			String originator, Iterator it, boolean start, boolean sendIdle,
			boolean sendSupplies) {

		ArrayList types = new ArrayList();
		ArrayList patterns = new ArrayList();
		HashMap rec4type = new HashMap();

		ArrayList recordsets = new ArrayList();
		ArrayList chains = new ArrayList();
		ArrayList functions = new ArrayList();
		ArrayList views = new ArrayList();
		int tot2send = 0;

		while (it.hasNext()) {
			MkvObject obj = (MkvObject) it.next();
			// Every object taken from the iterator is marked sent (or not) before it is grouped,
			// including kinds not handled by the switch.
			obj.setSent(start);

			switch (obj.getMkvObjectType().intValue()) {

			case 0: // chain
				chains.add(obj);
				break;

			case 5: // function
				functions.add(obj);
				break;

			case 10: // pattern
				patterns.add(obj);
				break;

			case 11: // recordset
				recordsets.add(obj);
				break;

			case 1: // record

				String type = ((MkvRecord) obj).getType();
				ArrayList l = (ArrayList) rec4type.get(type);
				if (l == null) {
					l = new ArrayList(1000);
					rec4type.put(type, l);
				}
				l.add(obj);
				// Counts records only; sendRecordBlocks uses it as the denominator of its progress
				// percentage.
				tot2send++;
				break;

			case 3: // type
				types.add(obj);
				break;

			case 2: // view
				views.add(obj);
				break;
			}

		}

		if (start) {
			sendObjectsOfType(conns, dest, MkvObjectType.TYPE, types.iterator(),
					start, true);

			sendObjectsOfType(conns, dest, MkvObjectType.RECORDSET, recordsets
					.iterator(), start, true);

			sendObjectsOfType(conns, dest, MkvObjectType.PATTERN, patterns
					.iterator(), start, true);

			sendRecordBlocks(conns, dest, originator, MkvObjectType.RECORD,
					rec4type, tot2send, start, true);

			sendObjectsOfType(conns, dest, MkvObjectType.CHAIN, chains
					.iterator(), start, true);

			sendObjectsOfType(conns, dest, MkvObjectType.FUNCTION, functions
					.iterator(), start, true);

			sendObjectsOfType(conns, dest, MkvObjectType.VIEW, views.iterator(),
					start, true);

		} else {
			sendObjectsOfType(conns, dest, MkvObjectType.VIEW, views.iterator(),
					start, true);

			sendObjectsOfType(conns, dest, MkvObjectType.FUNCTION, functions
					.iterator(), start, true);

			sendObjectsOfType(conns, dest, MkvObjectType.CHAIN, chains
					.iterator(), start, true);

			sendRecordBlocks(conns, dest, originator, MkvObjectType.RECORD,
					rec4type, tot2send, start, true);

			sendObjectsOfType(conns, dest, MkvObjectType.PATTERN, patterns
					.iterator(), start, true);

			sendObjectsOfType(conns, dest, MkvObjectType.RECORDSET, recordsets
					.iterator(), start, true);

			sendObjectsOfType(conns, dest, MkvObjectType.TYPE, types.iterator(),
					start, true);
		}

		if (sendIdle)
			sendIdle(conns, dest, originator, null);

		// Supplies go only with adds, after the records have been described.
		if (start && sendSupplies) {
			/** send initial supplies for all records */
			sendRecordSupplies(conns, dest, MkvObjectType.RECORD, rec4type);
		}

		// The temporary lists are emptied and released explicitly once sending is done.
		types.clear();
		types = null;
		patterns.clear();
		patterns = null;
		Iterator recit = rec4type.entrySet().iterator();
		while (recit.hasNext()) {
			Map.Entry e = (Map.Entry) recit.next();
			ArrayList records = (ArrayList) e.getValue();
			if (records != null) {
				records.clear();
				records = null;
			}
		}
		rec4type.clear();
		rec4type = null;
		recordsets.clear();
		recordsets = null;
		chains.clear();
		chains = null;
		functions.clear();
		functions = null;
		views.clear();
		views = null;
	}

	/**
	 * For every record that has a type, a data buffer and a pattern, and holds values for all of
	 * its type's fields, sends a full supply to each live connection. The field mask comes from a
	 * pool and is released in the finally block. A supply rejected with MkvException is only
	 * logged; an I/O error clears the connection slot. It returns false once every slot is clear.
	 */
	private boolean sendRecordSupplies(final MkvConnection[] conns,
			final String dest, final MkvObjectType t, final HashMap rec4type) {
		if (allNull(conns))
			return false;

		MkvRecord rec;
		Map.Entry e;
		ArrayList records;
		Iterator it = rec4type.entrySet().iterator();
		while (it.hasNext()) {
			e = (Map.Entry) it.next();
			records = (ArrayList) e.getValue();
			for (int i = records.size() - 1; i >= 0; --i) {
				rec = (MkvRecord) records.get(i);
				MkvType type = rec.getMkvType();
				if (type == null)
					continue;
				if ((rec.getDataBuffer() == null))
					continue;
				if (rec.getPattern() == null)
					continue;
				int[] fields = type.getAllFieldsMask();
				try {
					if (rec.hasFieldValues(fields)) {
						// One timestamp holder is acquired per record and shared by all of the
						// connections for that supply.
						MkvConnection.TimestampHolder now = MkvConnection.TimestampHolder
								.acquire();
						for (int j = 0; j < conns.length; j++) {
							MkvConnection conn = conns[j];
							try {
								if (conn != null) {
									try {
										conn.supplyRecord(rec, fields, true,
												now, /* download */false);
									} catch (MkvException e1) {
										if (mkv.isLogLevelOrTraced(
												100, rec))
											mkv
													.log
													.add(
															100,
															"PSH::Supply    OUT [ERR] -->"
																	+ " "
																	+ conn
																			.getRemoteComponent()
																	+ "\t"
																	+ rec
																			.getName(),
															e1);
									}
								}
							} catch (IOException e1) {
								conns[j] = null;
								if (allNull(conns))
									return false;
							}
						}
					}
				} finally {
					com.selvolix.pool.IntArrayPool.release(fields);
				}
			}
		}
		return true;
	}

	/**
	 * Sends an originator update to every live connection that did not route this originator to
	 * us. It does nothing and returns true for CS, the registration daemon and system originators.
	 * A connection that fails has its slot cleared. It returns false only when all slots end up
	 * cleared.
	 */
	boolean sendReset(MkvConnection[] conns, int count, String originator,
			String from) {
		if ((from != null && from.equals("CS"))
				|| originator.equals("CS")
				|| originator.equals(mkv.getLastRegistrationDaemon())
				|| mkv.getPlatform().isSystemOriginator(originator))
			return true;
		if (mkv.isLogEnabled(30))
			mkv.log.add(30,
					"PSH::Publish RESET  OUT --> " + count + " ["
							+ originator + "," + 65535 + "]");
		for (int i = 0; i < conns.length; i++) {
			MkvConnection conn = conns[i];
			try {
				if ((conn != null) && (!isRoutedFrom(conn, from, originator)))
					conn.sendOriginatorUpdate(originator);
			} catch (IOException e) {
				conns[i] = null;
				if (allNull(conns))
					return false;
			}
		}
		return true;
	}

	/**
	 * Same filtering and failure handling as sendReset, but sends an originator request; dest is
	 * only used in the log line.
	 */
	boolean sendIdle(MkvConnection[] conns, String dest, String originator,
			String from) {
		if ((from != null && from.equals("CS"))
				|| originator.equals("CS")
				|| originator.equals(mkv.getLastRegistrationDaemon())
				|| mkv.getPlatform().isSystemOriginator(originator))
			return true;
		if (mkv.isLogEnabled(30))
			mkv.log.add(30, "PSH::Publish IDLE  ["
					+ originator + "] --> " + dest);
		for (int i = 0; i < conns.length; i++) {
			MkvConnection conn = conns[i];
			try {
				if ((conn != null) && (!isRoutedFrom(conn, from, originator)))
					conn.sendOriginatorRequest(originator);
			} catch (IOException e) {
				conns[i] = null;
				if (allNull(conns))
					return false;
			}
		}
		return true;
	}

	/**
	 * Sends records as blocks, one block series per type. Each block packs record names, each
	 * followed by a comma, into a buffer until the next name would bring it to MAX_BLOCK_SIZE. The
	 * local ids go in a parallel array, and each full block goes to every live connection as one
	 * description. Records are taken from the end of each list. Example: records [a,b,c] that all
	 * fit become one block "c,b,a," with ids for c, b and a in that order.
	 */
	private boolean sendRecordBlocks(
			MkvConnection[] conns,
			final String dest,
			final String originator,
			final MkvObjectType t,
			final HashMap rec4type,
			final int tot2send,
			final boolean start,
			final boolean download) {

		if (allNull(conns))
			return false;
		final String this_component = mkv.getProperties().componentName;
		int sent = 0;
		com.selvolix.utils.MkvDataOutput buff = new com.selvolix.utils.MkvDataOutput(
				4352, mkv);
		ArrayList records;
		Iterator it = rec4type.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			String type = (String) e.getKey();
			records = (ArrayList) e.getValue();
			buff.reset();
			int ctr = 0;
			for (int i = records.size() - 1; i >= 0; i--) {
				MkvRecord ir = (MkvRecord) records.get(i);
				// The check counts the name length plus two bytes against the limit, while each
				// written entry adds the name and one comma byte.
				while (buff.size() + ir.getName().length()
						+ 2 < MAX_BLOCK_SIZE) {


					boolean allowPublish = true;
					// Records whose name prefix maps to a locally cached recordset are counted and
					// get an id, but their names are left out of the buffer when
					// publishOnlyRecordSet is set.
					if (mkv.publishOnlyRecordSet) {
						CharSequence recordsetName = MkvRecordset.getRecorsetPrefixCharSequence(ir.getName());
						MkvRecordset recordset = getMkvRecordset(recordsetName);
						allowPublish = recordset == null;
					}

					if (allowPublish) {
						buff.writeRawString(ir.getName());
						buff.writeByte(',');
					}
					ctr++;
					// Inner loop moves to the previous record itself; i ends on the first record
					// that did not fit, or goes below zero when the list is done.
					if (--i >= 0)
						ir = (MkvRecord) records.get(i);
					else
						break;
				}
				// Steps back to the last record written, so the id loop below covers exactly the
				// ctr records in this block, and the outer i-- resumes at the record that did not
				// fit.
				i++;
				int[] ids = new int[ctr];
				sent += ctr;
				// Fills ids in the same order as the names were written, from highest index to
				// lowest.
				for (int j = ctr - 1, z = 0; j >= 0; j--, z++)
					ids[z] = ((MkvRecord) records.get(i + j)).getLocalId();
				if (mkv.isLogEnabled(30))
					mkv.log.add(30,
							"PSH::Publish   OUT [" + (start ? "BLKADD"
									: "BLKDEL") + "] --> " + "{" + dest
									+ "}\t{Originator[" + originator
									+ "],numObjs[" + ctr + "] avg["
									+ ((sent * 100) / tot2send) + "] ["
									+ buff + "]}");
				for (int j = 0; j < conns.length; j++) {
					MkvConnection conn = conns[j];
					try {
						if (conn != null)
							conn.sendDescription(10,
									ctr, buff, this_component, originator,
									type, MkvObjectType.RECORD,
									(byte) 44, (byte) (start ? 1 : 0),
									(byte) 1, ids);
					} catch (IOException e1) {
						conns[j] = null;
						if (allNull(conns))
							return false;
					}
				}
				// Reset for the next block of the same type; the outer loop also resets at each
				// new type.
				buff.reset();
				ctr = 0;
			}
		}
		return true;
	}

	/**
	 * Sends each object of one kind to every live connection, skipping non-local objects when not
	 * routing and connections the object is routed to. An I/O error clears that connection's slot.
	 * It returns false once every slot is clear, which ends the sending early.
	 */
	private boolean sendObjectsOfType(MkvConnection[] conns, String dest,
			MkvObjectType t, Iterator it, boolean start, boolean download) {
		if (allNull(conns))
			return false;
		switch (t.intValue()) {
		case 0: // chain
			MkvChain chain;
			while (it.hasNext()) {
				chain = (MkvChain) it.next();
				if (!mkv.isRouting() && !chain.isLocal())
					continue;
				if (mkv.isLogEnabled(30))
					mkv.log
							.add(30,
									"PSH::Publish   DWL [" + (start ? "ADD"
											: "DEL") + "] --> " + dest + "\t"
											+ chain.getName());
				for (int i = 0; i < conns.length; i++) {
					MkvConnection conn = conns[i];
					try {
						if ((conn != null)
								&& (!isObjectRoutedTo(conn,
										(MkvObject) chain)))
							conn.sendChain(chain, start, download);
					} catch (IOException e) {
						conns[i] = null;
						if (allNull(conns))
							return false;
					}
				}
			}
			break;
		case 5: // function
			MkvFunction func;
			while (it.hasNext()) {
				func = (MkvFunction) it.next();
				if (!mkv.isRouting() && !func.isLocal())
					continue;
				if (mkv.isLogEnabled(30))
					mkv.log.add(30,
							"PSH::Publish   DWL [" + (start ? "ADD" : "DEL")
									+ "] --> " + dest + "\t" + func.getName());
				for (int i = 0; i < conns.length; i++) {
					MkvConnection conn = conns[i];
					try {
						if ((conn != null)
								&& (!isObjectRoutedTo(conn, (MkvObject) func)))
							conn.sendFunction(func, start, download);
					} catch (IOException e) {
						conns[i] = null;
						if (allNull(conns))
							return false;
					}
				}
			}
			break;
		case 10: // pattern
			MkvPattern pattern;
			while (it.hasNext()) {
				pattern = (MkvPattern) it.next();
				if (!mkv.isRouting() && !pattern.isLocal())
					continue;
				if (mkv.isLogEnabled(30))
					mkv.log
							.add(30,
									"PSH::Publish   DWL [" + (start ? "ADD"
											: "DEL") + "] --> " + dest + "\t"
											+ pattern.getName());
				for (int i = 0; i < conns.length; i++) {
					MkvConnection conn = conns[i];
					try {
						if ((conn != null)
								&& (!isObjectRoutedTo(conn,
										(MkvObject) pattern)))
							conn.sendPattern(pattern, start, download);
					} catch (IOException e) {
						conns[i] = null;
						if (allNull(conns))
							return false;
					}
				}
			}
			break;
		case 11: // recordset
			MkvRecordset recordset;
			while (it.hasNext()) {
				recordset = (MkvRecordset) it.next();
				if (!mkv.isRouting() && !recordset.isLocal())
					continue;
				if (mkv.isLogEnabled(30))
					mkv.log.add(30,
							"PSH::Publish   DWL [" + (start ? "ADD" : "DEL")
									+ "] --> " + dest + "\t"
									+ recordset.getName());
				for (int i = 0; i < conns.length; i++) {
					MkvConnection conn = conns[i];
					try {
						if ((conn != null)
								&& (!isObjectRoutedTo(conn,
										(MkvObject) recordset))) {
							conn.sendRecordset(recordset, start, download);
						}
					} catch (IOException e) {
						conns[i] = null;
						if (allNull(conns))
							return false;
					}
				}
			}
			break;
		case 1: // record
			MkvRecord record;
			while (it.hasNext()) {
				record = (MkvRecord) it.next();
				if (!mkv.isRouting() && !record.isLocal())
					continue;
				if (mkv.isLogEnabled(30))
					mkv.log.add(30,
							"PSH::Publish   DWL [" + (start ? "ADD" : "DEL")
									+ "] --> " + dest + "\t"
									+ record.getName());
				for (int i = 0; i < conns.length; i++) {
					MkvConnection conn = conns[i];
					try {
						if ((conn != null)
								&& (!isObjectRoutedTo(conn,
										(MkvObject) record)))
							conn.sendRecord(record, start, download);
					} catch (IOException e) {
						conns[i] = null;
						if (allNull(conns))
							return false;
					}
				}
			}
			break;
		case 3: // type
			MkvType type;
			while (it.hasNext()) {
				type = (MkvType) it.next();
				if (!mkv.isRouting() && !type.isLocal())
					continue;
				if (mkv.isLogEnabled(30))
					mkv.log
							.add(30,
									"PSH::Publish   DWL [" + (start ? "ADD"
											: "DEL") + "] --> " + dest + "\t"
											+ type.getName() + " "
											+ type.getDescription());
				for (int i = 0; i < conns.length; i++) {
					MkvConnection conn = conns[i];
					try {
						if ((conn != null)
								&& (!isObjectRoutedTo(conn, (MkvObject) type)))
							conn.sendType(type, start, download);
					} catch (IOException e) {
						conns[i] = null;
						if (allNull(conns))
							return false;
					}
				}
			}
			break;
		case 2: // view
			MkvView view;
			while (it.hasNext()) {
				view = (MkvView) it.next();
				if (!mkv.isRouting() && !view.isLocal())
					continue;
				if (mkv.isLogEnabled(30))
					mkv.log.add(30,
							"PSH::Publish   DWL [" + (start ? "ADD" : "DEL")
									+ "] --> " + dest + "\t" + view.getName());
				for (int i = 0; i < conns.length; i++) {
					MkvConnection conn = conns[i];
					try {
						if ((conn != null)
								&& (!isObjectRoutedTo(conn, (MkvObject) view)))
							conn.sendView(view, start, download);
					} catch (IOException e) {
						conns[i] = null;
						if (allNull(conns))
							return false;
					}
				}
			}
			break;
		}
		return true;
	}

	/**
	 * Sends one add or remove. Local listeners are notified through the dispatcher when not
	 * routing, and global listeners when routing. Sending stops early when publishing is stopped
	 * (adds only), when the object is already in the requested sent state, or when it is a routed
	 * system object. Otherwise each outgoing connection that is not dataReady and not routed for
	 * this object gets the message, and the object is marked sent afterwards.
	 */
	private void publishToConns(MkvObject obj, boolean start, boolean dwl) {
		if (!mkv.isRouting())
			mkv.getEventDispatcher().dispatchPublish(obj, start, dwl);
		else
			for (GlobalEventListener g : mkv.getGlobalEventListners()) {
				// Unlike publishStart and publishStop, an exception from a global listener here is
				// not caught and aborts the send.
				g.onPublish(obj, start, dwl);
			}

		if (start && isStop())
			return;

		// Avoids sending the same add or remove twice; sendObjects and sendObjectsToConns set this
		// flag in advance when they send objects in bulk.
		if (start == obj.isSent()) {
			return;
		}

		if (isRoutedObject(obj))
			return;

		boolean allowPublish = true;
		// Records under a locally cached recordset are still sent, but with allowPublish false;
		// the log lines mark them with [DSC].
		if (obj.getMkvObjectType().intValue() == 1 &&
				mkv.publishOnlyRecordSet) {
			CharSequence recordsetName = MkvRecordset.getRecorsetPrefixCharSequence(obj.name);
			MkvRecordset recordset = getMkvRecordset(recordsetName);

			allowPublish = recordset == null;
		}

		if (start) {
			if (mkv.isLogEnabled(30))
				mkv.log.add(30, "PSH::Publish   OUT [ADD]"
						+ (!allowPublish ? "[DSC]" : "")
						+ " --> ALL "
						+ obj.getName());
		} else {
			if (mkv.isLogEnabled(30))
				mkv.log.add(30, "PSH::Publish   OUT [DEL]"
						+ (!allowPublish ? "[DSC]" : "") + 
						" --> ALL "
						+ obj.getName());
		}
		final MkvConnection[] conns = mkv.getPlatform().getConnectionManager()
				.getOutConnections();
		for (int i = 0; i < conns.length; i++) {
			MkvConnection conn = conns[i];
			synchronized (this) {
				if (conn.dataReady)
					continue;
			}
			if (isObjectRoutedTo(conn, obj))
				continue;
			try {
				switch (obj.getMkvObjectType().intValue()) {
				case 0: // chain
					conn.sendChain((MkvChain) obj, start, dwl);
					break;
				case 5: // function
					conn.sendFunction((MkvFunction) obj, start, dwl);
					break;
				case 10: // pattern
					conn.sendPattern((MkvPattern) obj, start, dwl);
					break;
				case 11: // recordset
					conn.sendRecordset((MkvRecordset) obj, start, dwl);
					break;
				case 1: // record
					conn.sendRecord((MkvRecord) obj, start, dwl, allowPublish);
					break;
				case 3: // type
					conn.sendType((MkvType) obj, start, dwl);
					break;
				case 2: // view
					conn.sendView((MkvView) obj, start, dwl);
					break;
				}
			} catch (IOException e) {
				// A broken connection is reported straight away and the loop goes on to the next
				// one.
				conn.onConnectionBroken(e);
			}
		}
		obj.setSent(start);
	}

	/**
	 * Non-forced cleanup sends the originator reset only when routing.
	 */
	void cleanupOriginator(String from, String orig) {
		cleanupOriginatorForced(from, orig, false);
	}

	/**
	 * Removes everything an originator published through the connection named from. When routing
	 * or forced, it first sends an originator reset to every other eligible connection, inside a
	 * platform flush block. It then dispatches unpublish events and removes the matching cached
	 * objects without sending them out, and finally drops that originator's placeholder records.
	 * The originator stays in cleanupOriginators for the whole run, so downloadAll skips it until
	 * the finally block removes it.
	 */
	void cleanupOriginatorForced(String from, String orig,
			boolean forceSendDBReset) {
		boolean added = false;
		try {
			ConnectionManager connectionManager = mkv.getPlatform().getConnectionManager();
			if (mkv.isRouting() || forceSendDBReset) {
				MkvConnection[] conns = null;
				MkvConnection[] conns_check = null;
				// Send originator reset to other connections
				synchronized (this) {
					cleanupOriginators.add(orig);
					added = true;
					if (mkv.isLogEnabled(100))
						mkv.log.add(100,
								"PSH::Conn Cleanup [BEGIN] originator " + orig);
					conns = (MkvConnection[]) connectionManager
							.getOutConnections().clone();
					boolean doDownload = false;
					int count = 0;
					for (int i = 0; i < conns.length; i++) {
						MkvConnection conn = conns[i];
						// The connection the objects came from, and connections that routed this
						// originator to us, get no reset.
						if (conn.getRemoteComponent().equals(from)
								|| isRoutedFrom(conn, from, orig)) {
							conns[i] = null;
							continue;
						}
						++count;
						doDownload = true;
					}
					conns_check = (MkvConnection[]) conns.clone();
					if (doDownload) {
						try {
							mkv.getPlatform().startFlushBlock();
							// The flush block is always ended, even if sendReset throws.
							sendReset(conns, count, orig, from);
						} finally {
							mkv.getPlatform().endFlushBlock();
						}
					}
				}
				// connections cleared during the reset failed: drop them
				for (int i = 0; i < conns_check.length; i++) {
					if (conns[i] != conns_check[i]) {
						conns_check[i].onConnectionBroken(new MkvException(
								"I/O error while sending publish reset"));
					}
				}
			}
			// Cleanup local data structures
			Iterator todelete = getOriginatorObjects(orig);
			final MkvConnection connFrom = connectionManager
					.findConnectionByName(from);
			while (todelete.hasNext()) {
				MkvObject obj = (MkvObject) todelete.next();
				String objfrom = obj.getFrom();
				// Only objects of this originator that arrived from the same sender are removed;
				// the same originator seen through another sender is kept.
				if (objfrom.hashCode() != from.hashCode()
						|| !objfrom.equals(from))
					continue;
				mkv.getEventDispatcher().dispatchPublish(obj, false, true);
				if (obj.getMkvObjectType().equals(MkvObjectType.RECORD)) {
					final MkvRecord rec = (MkvRecord) obj;
					if ((connFrom != null) && rec.isSubscribed())
						/** update stats for deleting this subscribe */
						connFrom.collectStatistics().subscriptionRemoved();
				}
				try {
					// sendOut is false, so no per-object unpublish goes out. A removal that fails
					// because another thread already removed the object is ignored.
					removeObject(obj, /* dwl */false, /* sendOut */false);
				} catch (MkvException e1) {
					// Can't remove something already deleted from a different
					// thread:
					// no visible errors here.
				}
			}
			synchronized (this) {
				Set<String> deleting = new HashSet<String>();
				for (final Iterator it = dummyRecords.iterateByOrig(orig); it
						.hasNext();) {
					MkvObject obj = (MkvObject) it.next();
					String objfrom = obj.getFrom();
					if (objfrom.hashCode() != from.hashCode()
							|| !objfrom.equals(from))
						continue;
					if (obj.getMkvObjectType().equals(MkvObjectType.RECORD)) {
						final MkvRecord rec = (MkvRecord) obj;
						if ((connFrom != null) && rec.isSubscribed())
							/** update stats for deleting this subscribe */
							connFrom.collectStatistics().subscriptionRemoved();
					}
					deleting.add(obj.getName());
				}
				for (String recordName : deleting) {
					dummyRecords.remove((CharSequence) recordName);
				}
			}
		} finally {
			if (added) {
				synchronized (this) {
					if (mkv.isLogEnabled(100))
						mkv.log.add(100,
								"PSH::Conn Cleanup [END] originator " + orig);
					cleanupOriginators.remove(orig);
				}
			}
		}
	}

	/**
	 * True when the cache holds at least one object for this originator.
	 */
	synchronized boolean hasOriginatorObjects(String orig) {
		return objectCache.iterateByOrig(orig).hasNext();
	}

	/**
	 * Returns the sender of the originator's first cached object, or null when it has none.
	 */
	synchronized String getOriginatorFrom(String orig) {
		Iterator it = objectCache.iterateByOrig(orig);
		if (it.hasNext())
			return ((MkvObject) it.next()).getFrom();
		return null;
	}

	/**
	 * Matches objects by their from component, which is this connection's remote component.
	 */
	synchronized ArrayList getObjectsOfConn(MkvConnection conn) {
		return objectCache.getObjectsFrom(conn.getRemoteComponent());
	}

	/**
	 * Appends to the caller's list every cached object whose from equals compName, plus matching
	 * placeholder records, one category at a time. It appends rather than replacing, so
	 * collectConnObjects can gather for two components into one list.
	 */
	synchronized void collectComponentObjects(String compName,
			ArrayList todelete) {
		for (final Iterator it = objectCache.iterateSubscriptions(); it
				.hasNext();) {
			final MkvView obj = (MkvView) it.next();
			if (obj.getFrom().equals(compName))
				todelete.add(obj);
		}
		for (final Iterator it = objectCache.iterateLayouts(); it.hasNext();) {
			final MkvFunction obj = (MkvFunction) it.next();
			if (obj.getFrom().equals(compName))
				todelete.add(obj);
		}
		for (final Iterator it = objectCache.iterateTypes(); it.hasNext();) {
			final MkvChain obj = (MkvChain) it.next();
			if (obj.getFrom().equals(compName))
				todelete.add(obj);
		}
		for (final Iterator it = objectCache.iterateRecords(); it.hasNext();) {
			final MkvRecord obj = (MkvRecord) it.next();
			if (obj.getFrom().equals(compName))
				todelete.add(obj);
		}
		for (final Iterator it = dummyRecords.iterateRecords(); it.hasNext();) {
			final MkvRecord obj = (MkvRecord) it.next();
			if (obj.getFrom().equals(compName))
				todelete.add(obj);
		}
		for (final Iterator it = objectCache.iterateFunctions(); it.hasNext();) {
			final MkvRecordset obj = (MkvRecordset) it.next();
			if (obj.getFrom().equals(compName))
				todelete.add(obj);
		}
		for (final Iterator it = objectCache.iteratePatterns(); it.hasNext();) {
			final MkvPattern obj = (MkvPattern) it.next();
			if (obj.getFrom().equals(compName))
				todelete.add(obj);
		}
		for (final Iterator it = objectCache.iterateStreams(); it.hasNext();) {
			final MkvType obj = (MkvType) it.next();
			if (obj.getFrom().equals(compName))
				todelete.add(obj);
		}
	}

	/**
	 * The list is returned to the caller; nothing is removed from the cache here.
	 */
	ArrayList collectConnObjects(MkvConnection conn) {
		ArrayList todelete = new ArrayList();
		String compName = conn.getRemoteComponent();
		collectComponentObjects(compName, todelete);
		if (conn.isRegistration())
			// Registration peers also carry the objects of the last
			// registration daemon
			collectComponentObjects(mkv.getLastRegistrationDaemon(), todelete);
		return todelete;
	}

	/**
	 * Returns a snapshot of the originator's objects. When routing, it keeps cache order.
	 * Otherwise the objects are grouped as views, functions, chains, patterns, records, recordsets
	 * and types, so that during cleanup types are removed after the objects that refer to them.
	 */
	synchronized Iterator getOriginatorObjects(String compName) {
		if (mkv.isRouting()) {
			final ArrayList todelete = new ArrayList();
			for (final Iterator it = objectCache.iterateByOrig(compName); it
					.hasNext();)
				todelete.add(it.next());
			return todelete.iterator();
		} else {
			final ArrayList views = new ArrayList();
			final ArrayList functions = new ArrayList();
			final ArrayList chains = new ArrayList();
			final ArrayList patterns = new ArrayList();
			final ArrayList records = new ArrayList();
			final ArrayList recordsets = new ArrayList();
			final ArrayList types = new ArrayList();
			for (final Iterator it = objectCache.iterateByOrig(compName); it
					.hasNext();) {
				final MkvObject obj = (MkvObject) it.next();
				switch (obj.getMkvObjectType().intValue()) {
				case 0: // chain
					chains.add(obj);
					break;
				case 5: // function
					functions.add(obj);
					break;
				case 10: // pattern
					patterns.add(obj);
					break;
				case 11: // recordset
					recordsets.add(obj);
					break;
				case 1: // record
					records.add(obj);
					break;
				case 3: // type
					types.add(obj);
					break;
				case 2: // view
					views.add(obj);
					break;
				}
			}
			return new com.selvolix.utils.ChainedIterator(new Iterator[] { views.iterator(),
					functions.iterator(), chains.iterator(),
					patterns.iterator(), records.iterator(),
					recordsets.iterator(), types.iterator() });
		}
	}

	/**
	 * Returns a new list of the records of the pattern's type whose pattern link is this exact
	 * instance.
	 */
	synchronized ArrayList getPatternRecords(MkvPattern pat) {
		ArrayList todelete = new ArrayList();
		for (final Iterator it = objectCache.iterateRecordsByType(pat.getType()); it
				.hasNext();) {
			final MkvRecord obj = (MkvRecord) it.next();
			if (obj.getPattern() == pat)
				todelete.add(obj);
		}
		return todelete;
	}
}
