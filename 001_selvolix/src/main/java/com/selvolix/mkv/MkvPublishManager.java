package com.selvolix.mkv;

import com.selvolix.mempools.SIntArrayPool;
import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.events.MkvAvailabilityListener;
import com.selvolix.mkv.events.MkvDataSupplyListener;
import com.selvolix.mkv.events.MkvPublishListener;
import com.selvolix.mkv.events.MkvTransactionListener;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvObjectNotAvailableException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;
import com.selvolix.utils.MkvStringBuffer;
import com.selvolix.utils.OutputByteBuffer;
import com.selvolix.utils.UnionIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The MkvPublishManager class provides methods for managing the Publish table
 * and for manipulating the data contained within it.
 * 
 */
@Keep
@KeepPublicClassMemberNames
public class MkvPublishManager {

    /**
     * Owning runtime: the source of properties, logging, routing and bridging state, the event
     * dispatcher and the platform's connection manager used by every method here.
     */
    private final Mkv mkv;

    /**
     * Subscribe manager taken from mkv. Unpublishing a record, chain or pattern removes it there
     * through sm.del.
     */
    private final MkvSubscribeManager sm;

    /**
     * Built with this manager and added as a publish listener in start. It holds availability
     * listeners keyed by object name and is cleared in destroy.
     */
    private final MkvAvailabilityService availability;

    /**
     * The publish table itself, queried by name, by local id, by originator and by kind. Most
     * reads and writes in this class take this object's monitor first.
     */
    private final MkvDataDictionary datadictionary;

    /**
     * Types that were unpublished while records of that type still existed, keyed by type name.
     * Such a type stays in the dictionary until its last record goes, or until a type of the same
     * name is published again (recovered as is if the checksum matches, replaced otherwise).
     */
    private final HashMap<String, MkvType> unpublished_types = new HashMap<String, MkvType>();

    /**
     * True while sending of single additions is suspended. publishOut returns before any write
     * when start is requested and this is set. It is read and written under the monitor.
     */
    private boolean stop = false;

    /**
     * Originator and name include/exclude filters, filled from properties in start and exposed
     * through getFilter.
     */
    private MkvPublishFilter filter = new MkvPublishFilter();

    /**
     * Component names marked as cluster members. filterRouting suppresses sending an object,
     * received from a member, over a connection that is itself a cluster connection.
     */
    private HashSet<String> cluster = new HashSet<String>();

    /**
     * Optional predicate over (originator, remote component). When set, a match means the object
     * is not sent on that connection; when null it never suppresses.
     */
    private HostPairPredicate rt = null;

    /**
     * Byte limit for the comma-separated name list in one block message from publishBlkOut. The
     * buffer is allocated 256 bytes larger than this.
     */
    private static final int MAX_PUBLISH_DWL_SIZE = 4096;

    /**
     * Fetches the subscribe manager and builds the dictionary and availability service. No
     * listener is registered until start runs.
     */
    MkvPublishManager(Mkv mkv) {

        this.mkv = mkv;
        sm = mkv.getSubscribeManager();
        datadictionary = new MkvDataDictionary(mkv);
        availability = new MkvAvailabilityService(mkv, this);

    }

    /**
     * Each property is split into a list, and each entry is handed to the filter. The boolean the
     * filter returns only chooses between the ADD and ERR log lines, so a rejected entry is logged
     * and skipped, not thrown. An absent property is passed to splitList as whatever getProperty
     * returns.
     */
    void start() {

        MkvProperties p = mkv.getProperties();

        // Originator includes first, then originator excludes, then name includes and name
        // excludes. Each list is read independently of the others.
        Vector<String> list = MkvProperties.splitList(p
                .getProperty("PUBLISH_INCLUDE_ORIGINATOR"));

        for (int i = 0; i < list.size(); i++) {
            String filt = list.get(i);
            if (filter.includeOriginator(filt)) {
                if (mkv.checkLog(10)) {
                    mkv.log.add(10, "PSH::Filter  [ADD] Type[Include],"
                            + "Target[Chain],Value[" + filt + "]");
                    mkv.log.add(10, "PSH::Filter  [ADD] Type[Include],"
                            + "Target[Record],Value[" + filt + "]");
                }
            } else {
                if (mkv.checkLog(10)) {
                    mkv.log.add(10, "PSH::Filter  [ERR] Type[Include],"
                            + "Target[Chain],Value[" + filt + "]");
                    mkv.log.add(10, "PSH::Filter  [ERR] Type[Include],"
                            + "Target[Record],Value[" + filt + "]");
                }
            }
        }

        list = MkvProperties.splitList(p
                .getProperty("PUBLISH_EXCLUDE_ORIGINATOR"));
        for (int i = 0; i < list.size(); i++) {
            String filt = list.get(i);
            if (filter.excludeOriginator(filt)) {
                if (mkv.checkLog(10)) {
                    mkv.log.add(10, "PSH::Filter  [ADD] Type[Exclude],"
                            + "Target[Chain],Value[" + filt + "]");
                    mkv.log.add(10, "PSH::Filter  [ADD] Type[Exclude],"
                            + "Target[Record],Value[" + filt + "]");
                }
            } else {
                if (mkv.checkLog(10)) {
                    mkv.log.add(10, "PSH::Filter  [ERR] Type[Exclude],"
                            + "Target[Chain],Value[" + filt + "]");
                    mkv.log.add(10, "PSH::Filter  [ERR] Type[Exclude],"
                            + "Target[Record],Value[" + filt + "]");
                }
            }
        }

        list = MkvProperties.splitList(p.getProperty("PUBLISH_INCLUDE"));
        for (int i = 0; i < list.size(); i++) {
            String filt = list.get(i);
            if (filter.includeName(filt)) {
                if (mkv.checkLog(10)) {
                    mkv.log.add(10, "PSH::Filter  [ADD] Type[Include],"
                            + "Target[Originator],Value[" + filt + "]");
                }
            } else {
                if (mkv.checkLog(10)) {
                    mkv.log.add(10, "PSH::Filter  [ERR] Type[Include],"
                            + "Target[Originator],Value[" + filt + "]");
                }
            }
        }

        list = MkvProperties.splitList(p.getProperty("PUBLISH_EXCLUDE"));
        for (int i = 0; i < list.size(); i++) {
            String filt = list.get(i);
            if (filter.excludeName(filt)) {
                if (mkv.checkLog(10)) {
                    mkv.log.add(10, "PSH::Filter  [ADD] Type[Exclude],"
                            + "Target[Originator],Value[" + filt + "]");
                }
            } else {
                if (mkv.checkLog(10)) {
                    mkv.log.add(10, "PSH::Filter  [ERR] Type[Exclude],"
                            + "Target[Originator],Value[" + filt + "]");
                }
            }
        }

        // Registered last, so the availability service receives publish events from the dispatcher
        // only after the filters are in place.
        addPublishListener(availability);

    }

    /**
     * Empties the dictionary, the cache of unpublished types and the availability entries.
     * Connections, listeners, filters and the stop flag are left as they are.
     */
    void destroy() {

        datadictionary.clear();
        unpublished_types.clear();
        availability.clear();

    }

    /**
     * Package access to the filter configured in start.
     */
    final MkvPublishFilter getFilter() {
        return filter;
    }

    /**
     * Add a new MkvPublishListener.
     * 
     * @param lner
     *            MkvPublishListener to add.
     */
    public void addPublishListener(MkvPublishListener lner) {
        // The same event dispatcher holds publish, transaction and data supply listeners; add and
        // del are delegated to it.
        mkv.getEventDispatcher().add(lner);
    }

    /**
     * Add a new MkvAvailabilityListener.
     * 
     * @param name
     *            the name of the MKvObject to choose
     * 
     * @param lner
     *            the MkvAvailabilityListener to add
     * 
     * 
     */
    public void addAvailabilityListener(String name, MkvAvailabilityListener lner) {
        // The listener is bound to one object name inside the availability service.
        availability.add(name, lner);
    }

    /**
     * Remove a MkvPublishListener.
     * 
     * @param lner
     *            MkvPublishListener to remove.
     */
    public void removePublishListener(MkvPublishListener lner) {
        mkv.getEventDispatcher().del(lner);
    }

    /**
     * Remove a MkvAvailabilityListener for the specified name.
     * 
     * @param name
     *            the name of the MkvObject
     * @param lner
     *            the MkvAvailabilityListener to remove
     */
    public void removeAvailabilityListener(String name,
            MkvAvailabilityListener lner) {
        // Detaches the listener from the given name only; other names it was added for keep it.
        availability.remove(name, lner);
    }

    /**
     * Remove a MkvAvailabilityListener.
     * 
     * @param lner
     *            the MkvAvailabilityListener to remove
     */
    public void removeAvailabilityListener(MkvAvailabilityListener lner) {
        // Detaches the listener from every name it was registered under in the availability
        // service.
        availability.removeAll(lner);
    }

    /**
     * Add a new MkvTransactionListener.
     * 
     * @param lner
     *            MkvTransactionListener to add.
     */
    public void addTransactionListener(MkvTransactionListener lner) {

        mkv.getEventDispatcher().add(lner);

    }

    /**
     * Remove a MkvTransactionListener.
     * 
     * @param lner
     *            MkvTransactionListener to remove.
     */
    public void removeTransactionListener(MkvTransactionListener lner) {

        mkv.getEventDispatcher().del(lner);

    }

    /**
     * Add a new MkvDataSupplyListener.
     * 
     * @param lner
     *            MkvDataSupplyListener to add.
     */
    public void addDataSupplyListener(MkvDataSupplyListener lner) {
        mkv.getEventDispatcher().add(lner);
    }

    /**
     * Remove a MkvDataSupplyListener.
     * 
     * @param lner
     *            MkvDataSupplyListener to remove.
     */
    public void removeMkvDataSupplyListener(MkvDataSupplyListener lner) {
        mkv.getEventDispatcher().del(lner);
    }

    /**
     * Get the status of the Publish Manager ON/OFF
     * 
     * @return <code>true</code> if the automatic download of publications is
     *         stopped, <code>false</code> otherwise.
     */
    public synchronized boolean isStop() {
        // Synchronized so the value is read under the same monitor that publishStop(boolean) uses
        // to change it.
        return stop;
    }

    /**
     * Stop the automatic download of publications
     */
    public synchronized void publishStop() {
        // Because this method holds the monitor, the whole of publishStop(boolean), including its
        // connection removal loop, runs while the monitor is held; the inner synchronized blocks
        // only re-enter it.
        publishStop(true);
    }

    /**
     * start the automatic download of publications
     */
    public synchronized void publishStart() {
        // Clearing the flag also resends all of this component's objects as one block, as done in
        // publishStop(boolean).
        publishStop(false);
    }

    /**
     * Get a list of all MkvObjects on the Publish table.
     * 
     * @return List of all MkvObjects currently present on the table.
     */
    public synchronized List getMkvObjects() {
        // The list is built by the dictionary while the monitor is held.
        return datadictionary.cloneObjects();
    }

    /**
     * Copies the dictionary's per-originator iterator into a new ArrayList under the monitor, so
     * the caller can walk the result after the lock is released. An originator with no objects
     * gives an empty list.
     */
    synchronized List getMkvObjects(String orig) {
        ArrayList tmp = new ArrayList();
        Iterator it = datadictionary.iterator(orig);
        while (it.hasNext()) {
            tmp.add(it.next());
        }
        return tmp;
    }

    /**
     * Get the MkvObject for a given name or null if none found.
     * 
     * @param name
     *            The name of the object to look for.
     * @return The MkvObject for a given name.
     */
    public synchronized MkvObject getMkvObject(CharSequence name) {
        // Stale entries are excluded; use the two-argument overload to include them.
        return getMkvObject(name, false);
    }

    /**
     * Get the MkvObject for a given name or null if none found.
     * 
     * @param name
     *            The name of the object to look for.
     * @param including_stale
     *            Whether to look for records that are stale.
     * @return The MkvObject for a given name.
     */
    public synchronized MkvObject getMkvObject(CharSequence name,
            boolean including_stale) {

        // The dictionary decides whether a stale entry can satisfy the lookup; null comes back
        // when nothing matches.
        return (MkvObject) datadictionary.get(name, including_stale);

    }

    /**
     * A non-zero loc_id selects the object by local id and ignores the name. Zero falls back to
     * the name lookup without stale entries. Example: (name "A", 7) looks up id 7, while (name
     * "A", 0) calls getMkvObject("A").
     */
    synchronized MkvObject getMkvObject(CharSequence name, int loc_id) {
        if (loc_id != 0) {
            return (MkvObject) datadictionary.get(loc_id);
        }
        return getMkvObject(name);
    }

    /**
     * Get a list of all MkvRecords on the Publish table.
     * 
     * @return List of all MkvRecords currently present on the table.
     */
    public synchronized List getMkvRecords() {
        return datadictionary.cloneRecords();
    }

    /**
     * Get a list of all MkvRecords on the Publish table of a particular MkvType
     * 
     * @param type
     *            The type that we want to select.
     * @return List of all MkvRecords of the specified MkvType currently present
     *         on the table.
     */
    public synchronized List getMkvRecords(String type) {

        // Copies the dictionary's per-type record iterator into a new list under the monitor; a
        // type with no records gives an empty list.
        List records = new ArrayList();

        for (Iterator it = datadictionary.recordIterator(type); it.hasNext();) {
            records.add(it.next());
        }

        return records;
    }

    /**
     * Get the MkvRecord for a given name or null if no record exists for that
     * name.
     * 
     * @param name
     *            The name of the record to look for.
     * @return The MkvRecord for this name.
     */
    final synchronized MkvRecord getMkvRecord(MkvStringBuffer name) {

        // Uses the single-argument dictionary lookup for the buffer form of the name. An entry of
        // another kind under that name yields null, not an exception.
        MkvObject res = datadictionary.get(name);

        if (res != null && res instanceof MkvRecord)
            return (MkvRecord) res;
        else
            return null;
    }

    /**
     * With a non-zero loc_id the entry is cast to MkvRecord without a check, so the id must belong
     * to a record or a ClassCastException is thrown.
     */
    synchronized MkvRecord getMkvRecord(CharSequence name, int loc_id) {
        if (loc_id != 0) {
            return (MkvRecord) datadictionary.get(loc_id);
        }
        return getMkvRecord(name);
    }

    /**
     * Get the MkvRecord for a given name or null if no record exists for that
     * name.
     * 
     * @param name
     *            The name of the record to look for.
     * @return The MkvRecord for this name.
     */
    public synchronized MkvRecord getMkvRecord(CharSequence name) {

        // Name lookup without stale entries; if the name belongs to a chain, type or other kind,
        // null is returned.
        MkvObject res = (MkvObject) datadictionary.get(name, false);

        if (res != null && res instanceof MkvRecord)
            return (MkvRecord) res;
        else
            return null;
    }

    /**
     * Get a list of all MkvChains on the Publish table.
     * 
     * @return List of all MkvChains currently present on the table.
     */
    public synchronized List getMkvChains() {
        // The chain list is built by the dictionary under the monitor.
        return datadictionary.cloneChains();
    }

    /**
     * Get the MkvChain for a given name or null if no chain exists for that
     * name.
     * 
     * @param name
     *            The name of the chain to look for.
     * @return The MkvChain for this name or null.
     */
    public synchronized MkvChain getMkvChain(CharSequence name) {

        // Same lookup as getMkvRecord, filtered to chains by instanceof.
        MkvObject res = (MkvObject) datadictionary.get(name, false);

        if (res != null && res instanceof MkvChain)
            return (MkvChain) res;
        else
            return null;
    }

    /**
     * A non-zero loc_id must belong to a chain, otherwise the unchecked cast throws
     * ClassCastException; zero falls back to the name.
     */
    synchronized MkvChain getMkvChain(CharSequence name, int loc_id) {
        if (loc_id != 0) {
            return (MkvChain) datadictionary.get(loc_id);
        }
        return getMkvChain(name);
    }

    /**
     * Get a list of all MkvTypes on the Publish table.
     * 
     * @return List of all MkvTypes currently present on the table.
     */
    public synchronized List getMkvTypes() {
        // The type list is built by the dictionary under the monitor.
        return datadictionary.cloneTypes();
    }

    /**
     * Get the MkvType for a given name or null if no type exists for that name.
     * 
     * @param name
     *            The name of the type to look for.
     * @return The MkvType for this name or null.
     */
    public synchronized MkvType getMkvType(CharSequence name) {

        // Types still cached in unpublished_types remain in the dictionary, so this lookup can
        // return such a type.
        MkvObject res = (MkvObject) datadictionary.get(name, false);

        if (res != null && res instanceof MkvType)
            return (MkvType) res;
        else
            return null;
    }

    /**
     * A non-zero loc_id must belong to a type for the cast to succeed; zero falls back to the
     * name.
     */
    synchronized MkvType getMkvType(CharSequence name, int loc_id) {
        if (loc_id != 0) {
            return (MkvType) datadictionary.get(loc_id);
        }
        return getMkvType(name);
    }

    /**
     * Get a list of all MkvViews on the Publish table.
     * 
     * @return List of all MkvViews currently present on the table.
     */
    public synchronized List getMkvViews() {

        // The view list is built by the dictionary under the monitor.
        return datadictionary.cloneViews();
    }

    /**
     * Get the MkvView for a given name or null if no view exists for that name.
     * 
     * @param name
     *            The name of the view to look for.
     * @return The MkvView for this name or null.
     */
    public synchronized MkvView getMkvView(CharSequence name) {

        // Same name lookup, filtered to views by instanceof.
        MkvObject res = (MkvObject) datadictionary.get(name, false);

        if (res != null && res instanceof MkvView)
            return (MkvView) res;
        else
            return null;
    }

    /**
     * A non-zero loc_id must belong to a view; zero falls back to the name.
     */
    synchronized MkvView getMkvView(CharSequence name, int loc_id) {
        if (loc_id != 0) {
            return (MkvView) datadictionary.get(loc_id);
        }
        return getMkvView(name);
    }

    /**
     * Get a list of all MkvFunctions on the Publish table.
     * 
     * @return List of all MkvFunctions currently present on the table.
     */
    public synchronized List getMkvFunctions() {

        // The function list is built by the dictionary under the monitor.
        return datadictionary.cloneFunctions();

    }

    /**
     * Get the MkvFunction for a given name or null if no function exists for
     * that name.
     * 
     * @param name
     *            The name of the function to look for.
     * @return The MkvFunction for this name or null.
     */
    public synchronized MkvFunction getMkvFunction(CharSequence name) {

        // Same name lookup, filtered to functions by instanceof.
        MkvObject res = (MkvObject) datadictionary.get(name, false);

        if (res != null && res instanceof MkvFunction)
            return (MkvFunction) res;
        else
            return null;
    }

    /**
     * A non-zero loc_id must belong to a function; zero falls back to the name.
     */
    synchronized MkvFunction getMkvFunction(CharSequence name, int loc_id) {
        if (loc_id != 0) {
            return (MkvFunction) datadictionary.get(loc_id);
        }
        return getMkvFunction(name);
    }

    /**
     * Get a list of all MkvPatterns on the Publish table.
     * 
     * @return List of all MkvPatterns currently present on the table.
     */
    public synchronized List getMkvPatterns() {
        // The pattern list is built by the dictionary under the monitor.
        return datadictionary.clonePatterns();
    }

    /**
     * Get the MkvPattern for a given name or null if no pattern exists for that
     * name.
     * 
     * @param name
     *            The name of the pattern to look for.
     * @return The MkvPattern for this name or null.
     */
    public synchronized MkvPattern getMkvPattern(CharSequence name) {
        // Same name lookup, filtered to patterns by instanceof.
        MkvObject res = (MkvObject) datadictionary.get(name, false);
        if (res != null && res instanceof MkvPattern)
            return (MkvPattern) res;
        else
            return null;
    }

    /**
     * A non-zero loc_id must belong to a pattern; zero falls back to the name.
     */
    synchronized MkvPattern getMkvPattern(CharSequence name, int loc_id) {
        if (loc_id != 0) {
            return (MkvPattern) datadictionary.get(loc_id);
        }
        return getMkvPattern(name);
    }

    /**
     * Replaces the whole membership set; an empty collection removes every member, which stops the
     * cluster rule in filterRouting from matching.
     */
    synchronized void setCluster(Collection<String> elems) {

        cluster.clear();
        cluster.addAll(elems);

    }

    /**
     * Passing null turns off the predicate-based suppression in all filterRouting overloads.
     */
    synchronized void setRoutingTable(HostPairPredicate rt) {

        this.rt = rt;

    }

    synchronized boolean isCluster(String comp) {

        return cluster.contains(comp);

    }

    /**
     * Object-only check used by publishOut before any connection is considered. When routing is
     * off it always returns false. Otherwise it returns true, meaning do not send, for objects
     * whose from or originator is "CS", whose originator is the last registration daemon, or whose
     * originator the platform reports as a component daemon.
     */
    private final boolean filterRouting(MkvObject obj) {

        if (!mkv.isRouting()) {
            return false;
        }

        if (obj.getFrom().equals("CS") || obj.getOrig().equals("CS")
                || obj.getOrig().equals(mkv.getLastRegistrationDaemon())
                || mkv.getPlatform().isComponentDaemon(obj.getOrig())) {

            return true;

        } else {

            return false;

        }

    }

    /**
     * Per-connection check; true means skip this connection. With routing off it sends everything.
     * Otherwise the special originators above are skipped, then any object whose source component
     * is the connection's remote component, so nothing goes back where it came from. Example: from
     * "B", originator "C", connection to "B" gives true. A non-local object from a cluster member
     * is also skipped on a cluster connection. Anything left is decided by rt, or sent when rt is
     * null.
     */
    private final boolean filterRouting(MkvConnection toconn, MkvObject obj) {

        if (!mkv.isRouting()) {
            return false;
        }

        if (obj.getFrom().equals("CS") || obj.getOrig().equals("CS")
                || obj.getOrig().equals(mkv.getLastRegistrationDaemon())
                || mkv.getPlatform().isComponentDaemon(obj.getOrig())) {

            return true;

        } else {

            if (toconn.getRemoteComponent().equals(obj.getFrom())) {

                return true;

            } else if (!obj.isLocal() && toconn.isCluster()
                    && isCluster(obj.getFrom())) {

                return true;

            } else {

                if (rt != null) {
                    return rt.matches(obj.getOrig(),
                            toconn.getRemoteComponent());
                } else {
                    return false;
                }

            }

        }

    }

    /**
     * Name-based variant for bulk and reset paths where only the source and originator names are
     * known. The cluster rule applies only when routing is on and from is non-null. The rt
     * predicate is consulted in the other branch whatever the routing state, so a configured rt
     * can suppress sends even when routing is off.
     */
    final boolean filterRouting(MkvConnection conn, String from, String orig) {

        if (mkv.isRouting() && from != null && conn.isCluster()
                && isCluster(from)) {

            return true;

        } else {

            if (rt != null) {
                return rt.matches(orig, conn.getRemoteComponent());
            } else {
                return false;
            }

        }

    }

    /**
     * True as soon as the dictionary yields one record of this type name; used by the record
     * branch of unpublishObject_int to decide whether a cached type can go.
     */
    public final synchronized boolean typeHasRecords(String typename) {
        return datadictionary.recordIterator(typename).hasNext();
    }

    /**
     * Adds obj to the table, binds it to related objects and sends it out. It returns the
     * recovered cached type when a type with a matching checksum is republished, and null
     * otherwise. It throws MkvException when the name is already taken or the kind is unsupported.
     * Some steps run outside the monitor and others inside it, so the method itself is not
     * synchronized.
     */
    MkvObject publishObject_int(MkvObject obj, boolean dwl) throws MkvException {

        int type_code = obj.getMkvObjectType().intValue();

        ArrayList<MkvRecord> records = null;
        ArrayList<MkvPattern> patterns = null;

        String name;

        // TYPE
        if (type_code == MkvObjectType.TYPE_code) {
            name = obj.getName();

            if (getMkvType(name) != null) {

                MkvType newtype = (MkvType) obj, alias;

                synchronized (this) {
                    alias = unpublished_types.get(name);

                    // alias null means a live, published type owns the name; alias == obj means
                    // the same cached object is being published again. Both are duplicates.
                    if (alias == null || alias == obj) {
                        throw new MkvException(name + " already exists");
                    }

                    // The cache entry is dropped in both branches below: either the cached type is
                    // returned as recovered or it is replaced.
                    unpublished_types.remove(name);

                    // a type with the same checksum is recovered as it is
                    if (alias.getChecksum() != newtype.getChecksum()) {

                        // Only records whose bound type is the cached alias are collected; records
                        // of the same name bound to another type object are left alone.
                        records = new ArrayList<MkvRecord>(1000);

                        for (Iterator i = datadictionary.recordIterator(name); i
                                .hasNext();) {
                            MkvRecord rec = (MkvRecord) i.next();
                            if (rec.getMkvType() == alias) {
                                records.add(rec);
                            }
                        }

                        patterns = new ArrayList<MkvPattern>(100);

                        for (Iterator it = datadictionary.patternIterator(obj
                                .getName()); it.hasNext();) {

                            MkvPattern p = (MkvPattern) it.next();

                            if (p.getMkvType() == alias) {
                                patterns.add(p);
                            }

                        }

                        // Marked destroyed first: the record and pattern branches of this method
                        // bind only to types that are not destroyed, so nothing is bound to the
                        // alias while it is still in the dictionary.
                        alias.setDestroyed(true);

                        // Records are removed from the highest index down with dwl false. Each
                        // MkvException is swallowed so that one missing record does not stop the
                        // rest.
                        for (int i = records.size() - 1; i >= 0; i--) {

                            MkvRecord rec = records.get(i);

                            try {
                                unpublishObject_int(rec, false);
                            } catch (MkvException cause) {
                            }

                        }

                        for (int i = patterns.size() - 1; i >= 0; i--) {

                            MkvPattern pat = patterns.get(i);

                            try {
                                unpublishObject_int(pat, false);
                            } catch (MkvException cause) {
                            }

                        }

                        // The alias is removed after its records and patterns. With no records
                        // left under the name, the type branch of unpublishObject_int deletes it
                        // from the dictionary instead of caching it again.
                        if (alias.isValid()) {
                            try {
                                unpublishObject_int(alias, false);
                            } catch (MkvException cause) {
                            }
                        }

                    } else {

                        // Same checksum: obj is not added at all, and the records still bound to
                        // the cached type keep that binding.
                        if (mkv.checkLog(100)) {
                            mkv.log.add(100,
                                    "PSH::Recovered previously unpublished type"
                                            + " [" + obj.getName() + "]");
                        }

                        // The caller gets the cached type, so it must use the return value rather
                        // than obj in this case.
                        return alias;

                    }

                }

            }

        }

        // addObject returning false means the name is already in the dictionary; nothing below
        // runs in that case.
        synchronized (this) {

            if (!datadictionary.addObject(obj.getName(), obj)) {
                throw new MkvException(obj.getName() + " already exists");
            }

            switch (type_code) {

            case MkvObjectType.RECORD_code: {

                MkvRecord rec = (MkvRecord) obj;

                // Record-specific state is updated on publish, before any binding.
                rec.setStatOnPublish();

                // try to bind record to type
                MkvType type = getMkvType(rec.getType());

                // The record stays unbound when its type is missing or destroyed; the type branch
                // binds it later when that type is published.
                if (type != null && !type.isDestroyed()) {
                    rec.setMkvType(type);
                }

                // A record takes the first pattern of its type with the same originator whose name
                // is a prefix of the record name. The hashCode comparison is a cheap pre-check
                // before compareTo. Example: pattern "P." from originator "A" matches record
                // "P.R1" from "A" but not "P.R1" from "B".
                for (Iterator it = datadictionary
                        .patternIterator(rec.getType()); it.hasNext();) {

                    MkvPattern pat = (MkvPattern) it.next();
                    if (pat.getOrig().hashCode() == obj.getOrig().hashCode()
                            && pat.getOrig().compareTo(obj.getOrig()) == 0
                            && obj.getName().startsWith(pat.getName())) {
                        rec.setPattern(pat);
                        break;
                    }

                }

                break;

            }

            // Every record of this type name is rebound regardless of originator, but patterns are
            // bound only when they share the type's originator.
            case MkvObjectType.TYPE_code: {

                MkvType type = (MkvType) obj;

                for (Iterator i = datadictionary.recordIterator(obj.getName()); i
                        .hasNext();) {
                    MkvRecord rec = (MkvRecord) i.next();
                    rec.setMkvType(type);
                }

                for (Iterator it = datadictionary.patternIterator(obj.getName()); it
                        .hasNext();) {
                    MkvPattern p = (MkvPattern) it.next();
                    if (p.getOrig().equals(type.getOrig())) {
                        p.setMkvType(type);
                    }
                }

                break;
            }

            // A new pattern binds to its type when that type exists and is not destroyed, then
            // attaches to records of the type that have no pattern yet, share its originator and
            // start with its name.
            case MkvObjectType.PATTERN_code: {

                MkvPattern pat = (MkvPattern) obj;

                String orig = obj.getOrig();
                String pattern = obj.getName();
                String type = pat.getType();

                // try to bind pattern to type
                MkvType typeobj = getMkvType(type);

                if (typeobj != null && !typeobj.isDestroyed()) {
                    pat.setMkvType(typeobj);
                }

                for (Iterator it = datadictionary.recordIterator(type); it
                        .hasNext();) {
                    MkvRecord rec = (MkvRecord) it.next();
                    // Records already attached to another pattern keep it; a new pattern never
                    // takes them over here.
                    if (rec.getPattern() == null) {
                        if (rec.getOrig().hashCode() == orig.hashCode()
                                && rec.getOrig().compareTo(orig) == 0) {
                            if (rec.getName().startsWith(pattern)) {
                                rec.setPattern(pat);
                            }
                        }
                    }
                }

                break;

            }

            // These kinds need no binding; adding them to the dictionary is enough.
            case MkvObjectType.CHAIN_code:
            case MkvObjectType.FUNCTION_code:
            case MkvObjectType.VIEW_code:
                break;

            default:
                throw new MkvException("MkvObject Type not supported");
            }

        }

        // Objects are sent only when local or when routing is on; otherwise publishOut is not
        // called, so no publish event is fired for them either.
        if (obj.isLocal() || mkv.isRouting()) {
            publishOut(obj, true, dwl);
        }

        if (type_code == MkvObjectType.TYPE_code) {

            // Patterns are republished before records, so each record can find its pattern through
            // the prefix search in the record branch. Pattern errors are swallowed.
            if (patterns != null) {
                for (int i = patterns.size() - 1; i >= 0; i--) {
                    MkvPattern pat = patterns.get(i);
                    try {
                        publishObject_int(pat, false);
                    } catch (MkvException cause) {
                    }
                }
                patterns.clear();
                patterns = null;
            }

            // Errors while republishing a record propagate to the caller, unlike the pattern loop
            // above.
            if (records != null) {
                for (int i = records.size() - 1; i >= 0; i--) {
                    MkvRecord rec = records.get(i);
                    publishObject_int(rec, false);
                }
                records.clear();
                records = null;
            }

        }

        // Only objects that report valid are counted in the local publish statistics.
        if (obj.isValid()) {
            mkv.getLocalStat().addPublish(obj.isLocal());
        }

        return null;

    }

    /**
     * Removal with sendOut true, so peers are told as well.
     */
    void unpublishObject_int(MkvObject obj, boolean dwl)
            throws MkvObjectNotAvailableException {
        unpublishObject_int(obj, dwl, true);
    }

    /**
     * Removes obj from the table and, unless sendOut is false, sends the removal. The identity
     * check means the exact instance in the dictionary, not just an object of the same name, must
     * be passed; otherwise MkvObjectNotAvailableException is thrown.
     */
    void unpublishObject_int(MkvObject obj, boolean dwl, boolean sendOut)
            throws MkvObjectNotAvailableException {

        int type_code = obj.getMkvObjectType().intValue();

        synchronized (this) {

            if (obj != datadictionary.get(obj.getName(), false)) {
                throw new MkvObjectNotAvailableException(obj.getName());
            }

        }

        // A type that still has records is not announced as removed, matching the type branch
        // below, which keeps such a type cached instead of deleting it.
        if (sendOut && (obj.isLocal() || mkv.isRouting())) {

            boolean sendUnpublish = true;

            if (type_code == MkvObjectType.TYPE_code) {
                synchronized (this) {
                    sendUnpublish = !datadictionary.recordIterator(obj.getName())
                            .hasNext();
                }

            }

            if (sendUnpublish) {
                publishOut(obj, false, dwl);
            }
        }

        switch (type_code) {

        // The record is deleted from the table, dropped from subscriptions and from the
        // transaction manager, and its statistics updated. With keepCache the cache and bindings
        // are kept and the record is only marked stale.
        case MkvObjectType.RECORD_code: {

            MkvRecord rec = (MkvRecord) obj;
            synchronized (this) {
                datadictionary.delObject(obj.getName());
            }
            sm.del(rec);
            mkv.getTransactionManager().removeRecord(rec);
            rec.setStatOnUnpublish();

            if (!rec.keepCache()) {
                rec.deallocCache();
                rec.setPattern(null);
                rec.setMkvType(null);
            } else {
                rec.setStale();
            }

            MkvType removeType = null;

            String typename = ((MkvRecord) obj).getType();

            // When this was the last record of its type, a cached unpublished type of that name is
            // taken out of the cache under the monitor and then unpublished. Example: type T
            // removed while R1 and R2 exist is cached; removing R1 does nothing more, removing R2
            // unpublishes T.
            synchronized (this) {
                if (!typeHasRecords(typename)) {
                    removeType = unpublished_types.remove(typename);
                }
            }

            // The recursive call reaches the type branch with no records left, so the type is
            // deleted from the dictionary.
            if (removeType != null && removeType.isValid()) {
                unpublishObject_int(removeType, false);
            }

            break;

        }

        case MkvObjectType.TYPE_code: {

            // With no records the type is deleted; otherwise it stays in the dictionary and is
            // cached in unpublished_types, from which the record branch or publishObject_int later
            // removes it.
            synchronized (this) {
                if (!datadictionary.recordIterator(obj.getName()).hasNext()) {
                    datadictionary.delObject(obj.getName());
                } else {
                    if (mkv.checkLog(100)) {
                        mkv.log.add(100,
                                "PSH::Adding unpublished type"
                                        + " [" + obj.getName()
                                        + "] to local types cache");
                    }
                    unpublished_types.put(obj.getName(), ((MkvType) obj));
                }

            }

            break;

        }

        // Chains are deleted and then dropped from subscriptions outside the monitor.
        case MkvObjectType.CHAIN_code: {

            synchronized (this) {
                datadictionary.delObject(obj.getName());
            }
            sm.del((MkvChain) obj);
            break;

        }

        case MkvObjectType.PATTERN_code: {

            MkvPattern pat = (MkvPattern) obj;

            // Records of the pattern's type that point to this pattern are detached under the same
            // lock as the deletion, so none keeps a removed pattern.
            synchronized (this) {

                for (Iterator it = datadictionary.recordIterator(pat.getType()); it
                        .hasNext();) {
                    MkvRecord rec = (MkvRecord) it.next();
                    if (rec.getPattern() == obj) {
                        rec.setPattern(null);
                    }
                }

                datadictionary.delObject(obj.getName());

            }

            pat.setStatOnUnpublish();
            sm.del(pat);
            pat.setMkvType(null);
            break;

        }

        // Views only need the dictionary entry removed.
        case MkvObjectType.VIEW_code: {

            synchronized (this) {
                datadictionary.delObject(obj.getName());
            }
            break;

        }

        // Functions are also removed from the function call manager after the dictionary entry is
        // gone.
        case MkvObjectType.FUNCTION_code: {

            synchronized (this) {
                datadictionary.delObject(obj.getName());
            }

            mkv.getFunctionCallManager().removeFunction((MkvFunction) obj);
            break;

        }

        }

        // The local publish count drops only if the object reports invalid after removal.
        if (!obj.isValid()) {
            mkv.getLocalStat().removePublish(obj.isLocal());
        }

    }

    private void publishStop(boolean stop) {

        MkvConnection[] conns = null;
        MkvConnection[] conns_check = null;

        synchronized (this) {

            if (this.stop == stop)
                return;
            this.stop = stop;

            if (stop)
                return;

        }

        if (mkv.checkLog(30)) {
            mkv.log.add(30, "PSH::Publish DWL [START] --> ALL");
        }

        String this_component = mkv.getProperties().component_name;

        synchronized (this) {

            // The array is cloned so that nulling failed or skipped entries does not touch the
            // connection manager's own array.
            conns = mkv.getPlatform().getConnectionManager()
                    .getOutConnections().clone();

            for (int i = 0; i < conns.length; i++) {
                MkvConnection conn = conns[i];
                if (conn.toDownload) {
                    conns[i] = null;
                }
            }

            // Snapshot before sending: publishBlockOut nulls an entry when its write throws
            // IOException, and the comparison after the block finds those entries. Slots nulled
            // above are null in both arrays and are not treated as failures.
            conns_check = conns.clone();

            // Arguments are start true, sendIdle true and sendSupplies true, so records whose
            // cache passes the filter are also supplied.
            publishBlockOut(conns, "ALL", this_component, new PublishIterator(
                    datadictionary.iterator(this_component), false, true), true,
                    true, true);
        }

        // connections cleared during the download failed: drop them
        for (int i = 0; i < conns_check.length; i++) {
            // A slot that differs now was nulled by a failed write, so that connection is removed
            // with an I/O error.
            if (conns[i] != conns_check[i]) {
                conns_check[i].removeConnection(new MkvException(
                        "I/O error while downloading publishes"));
            }
        }

    }

    /**
     * Sends one connection the objects of the given originators, and only when routing or bridging
     * is on. An originator is skipped when its source fails the three-argument filterRouting, or
     * when source or originator is "CS". It is also skipped when it is the last registration
     * daemon, a component daemon, this component or the remote component itself. The source is
     * read from the first object of each originator.
     */
    void downloadOut(MkvConnection conn, List originators) {

        MkvConnection[] conns = { conn };

        String this_component = mkv.getProperties().component_name;
        String remote_component = conn.getRemoteComponent();

        boolean sendIdle = false;

        if (mkv.checkLog(30)) {
            mkv.log.add(30, "PSH::Publish DWL [START] --> " + remote_component);
        }

        synchronized (this) {

            if (mkv.isRouting() || mkv.isBridging()) {

                for (int i = 0; i < originators.size(); i++) {

                    String orig = (String) originators.get(i);

                    Iterator it = datadictionary.iterator(orig);

                    if (it.hasNext()) {

                        String from = ((MkvObject) it.next()).getFrom();

                        if (!filterRouting(conn, from, orig)
                                && !from.equals("CS")
                                && !orig.equals("CS")
                                && !orig.equals(mkv
                                        .getLastRegistrationDaemon())
                                && !mkv.getPlatform().isComponentDaemon(orig)
                                && !orig.equals(this_component)
                                && !orig.equals(conn.getRemoteComponent())) {

                            Iterator pit = new PublishIterator(
                                    datadictionary.iterator(orig), true, true);

                            // Records whether any forwarded originator had objects; one idle
                            // message naming this component follows at the end only in that case.
                            if (!sendIdle) {
                                sendIdle = pit.hasNext();
                            }

                            // Each originator's block is sent without idle or supplies; the single
                            // idle above stands for all of them.
                            publishBlockOut(conns, remote_component, orig, pit,
                                    true, false, false);

                        }
                    }
                }

            }

            if (sendIdle) {
                publishIdle(conns, remote_component, this_component, null);
            }

        }

        // conns[0] is set to null only by a failed write in publishBlockOut or publishIdle, so the
        // connection is removed after the monitor is released.
        if (conns[0] == null) {
            conn.removeConnection(new MkvException(
                    "I/O error while downloading publishes"));
        }

    }

    /**
     * Full download to one connection. When routing or bridging, objects of other originators are
     * sent under the same exclusions as the list form. This component's own objects always follow,
     * with an idle message and no supplies.
     */
    void downloadOut(MkvConnection conn) {

        MkvConnection[] conns = { conn };

        String this_component = mkv.getProperties().component_name;
        String remote_component = conn.getRemoteComponent();

        if (mkv.checkLog(30)) {
            mkv.log.add(30, "PSH::Publish DWL [START] --> " + remote_component);
        }

        synchronized (this) {

            if (mkv.isRouting() || mkv.isBridging()) {

                // Every originator known to the dictionary is considered, not a caller-given list.
                ArrayList originators = datadictionary.getOriginators();

                for (int i = 0; i < originators.size(); i++) {

                    String orig = (String) originators.get(i);

                    Iterator it = datadictionary.iterator(orig);

                    if (it.hasNext()) {

                        String from = ((MkvObject) it.next()).getFrom();

                        if (!filterRouting(conn, from, orig)
                                && !from.equals("CS")
                                && !orig.equals("CS")
                                && !orig.equals(mkv
                                        .getLastRegistrationDaemon())
                                && !mkv.getPlatform().isComponentDaemon(orig)
                                && !orig.equals(this_component)
                                && !orig.equals(conn.getRemoteComponent())) {

                            publishBlockOut(
                                    conns,
                                    remote_component,
                                    orig,
                                    new PublishIterator(datadictionary
                                            .iterator(orig), true, true), true,
                                    false, false);

                        }
                    }
                }

            }

            // Own objects are sent last, with sendIdle true, whatever the routing state.
            publishBlockOut(conns, remote_component, this_component,
                    new PublishIterator(
                            datadictionary.iterator(this_component), true, true),
                    true, true, false);

        }

        if (conns[0] == null) {
            conn.removeConnection(new MkvException(
                    "I/O error while downloading publishes"));
        }

    }

    /**
     * True when every slot is null, and also for an empty array. The send loops use it to stop
     * once every connection has failed.
     */
    static boolean allNull(Object[] array) {

        for (int i = 0; i < array.length; i++) {
            if (array[i] != null) {
                return false;
            }
        }

        return true;
    }

    /**
     * Applies a block of objects that arrived from connection from and forwards it. For start,
     * each object is added locally and then the block is forwarded; otherwise the removal is
     * forwarded first and the objects are removed locally afterwards. Per-object MkvExceptions are
     * swallowed.
     */
    void publishBlock(ArrayList objects, String originator, boolean start,
            boolean idle, MkvConnection from) {

        MkvConnection[] conns = null;
        MkvConnection[] conns_check = null;

        synchronized (this) {

            conns = mkv.getPlatform().getConnectionManager()
                    .getOutConnections().clone();

            boolean doDownload = false;

            for (int i = 0; i < conns.length; i++) {

                MkvConnection conn = conns[i];

                if (conn.toDownload
                        || from != null
                        && (conn == from || filterRouting(conn,
                                from.getRemoteComponent(), originator))) {

                    conns[i] = null;

                } else {

                    // doDownload becomes true if at least one connection is left to forward to.
                    doDownload = true;

                }

            }

            conns_check = conns.clone();

            MkvObject object;
            int size = objects.size();

            // (from non-null and a registration connection) or a special originator ("CS", last
            // registration daemon, component daemon) disables forwarding, while the local add or
            // removal still happens.
            if (from != null && from.isRegistration() || originator.equals("CS")
                    || originator.equals(mkv.getLastRegistrationDaemon())
                    || mkv.getPlatform().isComponentDaemon(originator)) {

                doDownload = false;

            }

            if (start) {

                for (int i = 0; i < size; i++) {
                    object = (MkvObject) objects.get(i);
                    try {
                        // setSent(true) before publishObject_int makes publishOut return right
                        // after firing events, because start equals isSent. The individual sends
                        // are skipped and the block below carries the objects instead.
                        object.setSent(true);
                        publishObject_int(object, false);
                    } catch (MkvException ex) {
                    }
                }

                if (doDownload) {
                    publishBlockOut(conns, "ALL", originator,
                            new PublishIterator(objects.iterator(), true, true),
                            start, idle, false);
                }

            } else {

                if (doDownload) {
                    publishBlockOut(conns, "ALL", originator,
                            new PublishIterator(objects.iterator(), true, true),
                            start, idle, false);
                }

                for (int i = 0; i < size; i++) {
                    object = (MkvObject) objects.get(i);
                    try {
                        // setSent(false) likewise makes the single-object removal in publishOut
                        // stop after the events, since the block removal was already forwarded
                        // above.
                        object.setSent(false);
                        unpublishObject_int(object, false);
                    } catch (MkvException ex) {
                    }
                }

            }
        }

        // connections cleared during the download failed: drop them
        for (int i = 0; i < conns_check.length; i++) {
            if (conns[i] != conns_check[i]) {
                conns_check[i].removeConnection(new MkvException(
                        "I/O error while downloading publishes"));
            }
        }

    }

    /**
     * Groups the iterator's objects by kind and sends them in dependency order. Records are
     * bucketed by type name, and tot2send counts records only. Each object's sent flag is set to
     * start during grouping. Failed connections are reported only through null slots in conns.
     */
    synchronized void publishBlockOut(MkvConnection[] conns, String dest,
            String originator, Iterator it, boolean start, boolean sendIdle,
            boolean sendSupplies) {

        ArrayList types = new ArrayList();
        ArrayList patterns = new ArrayList();
        HashMap rec4type = new HashMap();
        ArrayList chains = new ArrayList();
        ArrayList functions = new ArrayList();
        ArrayList views = new ArrayList();
        MkvObject obj;

        int tot2send = 0;

        while (it.hasNext()) {
            obj = (MkvObject) it.next();
            // Marking the objects here keeps later single-object publishOut calls with the same
            // start value from sending them again.
            obj.setSent(start);
            switch (obj.getMkvObjectType().intValue()) {
            case MkvObjectType.RECORD_code:
                String type = ((MkvRecord) obj).getType();
                ArrayList l = (ArrayList) rec4type.get(type);
                if (l == null) {
                    rec4type.put(type, l = new ArrayList(1000));
                }
                l.add(obj);
                tot2send++;
                break;
            case MkvObjectType.CHAIN_code:
                chains.add(obj);
                break;
            case MkvObjectType.FUNCTION_code:
                functions.add(obj);
                break;
            case MkvObjectType.VIEW_code:
                views.add(obj);
                break;
            case MkvObjectType.TYPE_code:
                types.add(obj);
                break;
            case MkvObjectType.PATTERN_code:
                patterns.add(obj);
                break;
            }
        }

        // On add, types and patterns go first so receivers have them before the records that refer
        // to them; on removal the order is reversed so dependents go first.
        if (start) {
            publishOut(conns, dest, MkvObjectType.TYPE, types
                    .iterator(), start, true);
            publishOut(conns, dest, MkvObjectType.PATTERN,
                    patterns.iterator(), start, true);
            publishBlkOut(conns, dest, originator, MkvObjectType.RECORD,
                    rec4type, tot2send, start, true);
            publishOut(conns, dest, MkvObjectType.CHAIN,
                    chains.iterator(), start, true);
            publishOut(conns, dest, MkvObjectType.FUNCTION,
                    functions.iterator(), start, true);
            publishOut(conns, dest, MkvObjectType.VIEW,
                    views.iterator(), start, true);
        } else {
            publishOut(conns, dest, MkvObjectType.VIEW,
                    views.iterator(), start, true);
            publishOut(conns, dest, MkvObjectType.FUNCTION,
                    functions.iterator(), start, true);
            publishOut(conns, dest, MkvObjectType.CHAIN,
                    chains.iterator(), start, true);
            publishBlkOut(conns, dest, originator, MkvObjectType.RECORD,
                    rec4type, tot2send, start, true);
            publishOut(conns, dest, MkvObjectType.PATTERN,
                    patterns.iterator(), start, true);
            publishOut(conns, dest, MkvObjectType.TYPE,
                    types.iterator(), start, true);
        }

        // The idle message for the originator follows the whole block.
        if (sendIdle) {
            publishIdle(conns, dest, originator, null);
        }

        // Supplies follow only on add; a removal block never carries them.
        if (start && sendSupplies) {
            supplyBlkOut(conns, dest, MkvObjectType.RECORD, rec4type);
        }

        types.clear();
        types = null;
        patterns.clear();
        patterns = null;

        for (Iterator recit = rec4type.entrySet().iterator(); recit.hasNext();) {
            Map.Entry e = (Map.Entry) recit.next();
            ArrayList records = (ArrayList) e.getValue();
            if (records != null) {
                records.clear();
                records = null;
            }
        }

        rec4type.clear();
        rec4type = null;
        chains.clear();
        chains = null;
        functions.clear();
        functions = null;
        views.clear();
        views = null;

    }

    /**
     * Sends cached data for records in the block. A record is supplied only when its type, cache
     * and pattern are all set and cacheFilter accepts the type's full field mask. A per-connection
     * MkvException is logged and ignored. An IOException nulls that slot, and once every slot is
     * null the method returns false.
     */
    private boolean supplyBlkOut(MkvConnection[] conns, String dest,
            MkvObjectType t, HashMap rec4type) {

        if (allNull(conns)) {
            return false;
        }

        for (Iterator it = rec4type.entrySet().iterator(); it.hasNext();) {

            Map.Entry e = (Map.Entry) it.next();
            ArrayList records = (ArrayList) e.getValue();

            for (int i = records.size() - 1; i >= 0; i--) {

                MkvRecord rec = (MkvRecord) records.get(i);
                MkvType type = rec.getMkvType();

                if (type != null && rec.getCache() != null
                        && rec.getPattern() != null) {

                    // The mask is handed to SIntArrayPool in the finally below, on the early
                    // return as well.
                    int[] fields = type.getAllFieldMask();

                    try {

                        if (rec.cacheFilter(fields)) {

                            // One StopWatch is fetched per record and shared by all connections it
                            // is supplied to.
                            MkvConnection.StopWatch now = MkvConnection.StopWatch.getTLS();

                            for (int j = 0; j < conns.length; j++) {

                                MkvConnection conn = conns[j];

                                // The outer try catches the IOException from supply, which drops
                                // the connection; the inner try catches MkvException, which only
                                // skips this record on this connection.
                                try {

                                    if (conn != null) {

                                        try {

                                            conn.supply(rec, fields, true, now,
                                                    false);

                                        } catch (MkvException ex) {

                                            if (mkv.checkLog(100)) {
                                                mkv.log
                                                        .add(
                                                                100,
                                                                "PSH::Supply    OUT [ERR] --> "
                                                                        + conn
                                                                                .getRemoteComponent()
                                                                        + "\t"
                                                                        + rec
                                                                                .getName(),
                                                                ex);
                                            }

                                        }

                                    }
                                } catch (IOException cause) {

                                    conns[j] = null;

                                    if (allNull(conns)) {
                                        return false;
                                    }

                                }

                            }
                        }
                    } finally {
                        SIntArrayPool.push(fields);
                    }

                }
            }
        }

        return true;

    }

    /**
     * Sends a reset for originator to each connection that filterRouting does not reject. It
     * returns true at once, sending nothing, for the special sources and originators. count is
     * used only in the log line. It returns false once every slot is null after I/O errors.
     */
    boolean sendDBReset(MkvConnection[] conns, int count, String originator,
            String from) {

        if (from != null && from.equals("CS") || originator.equals("CS")
                || originator.equals(mkv.getLastRegistrationDaemon())
                || mkv.getPlatform().isComponentDaemon(originator)) {

            return true;

        }

        if (mkv.checkLog(30)) {
            mkv.log.add(30, "PSH::Publish RESET  OUT --> " + count + " ["
                    + originator + "," + 65535 + "]");
        }

        for (int i = 0; i < conns.length; i++) {

            MkvConnection conn = conns[i];

            try {

                if (conn != null && !filterRouting(conn, from, originator)) {

                    conn.DBReset(originator);

                }

            } catch (IOException cause) {

                conns[i] = null;

                if (allNull(conns)) {
                    return false;
                }

            }

        }

        return true;

    }

    /**
     * Same skip rules and failure handling as sendDBReset, sending an idle message for the
     * originator instead.
     */
    boolean publishIdle(MkvConnection[] conns, String dest, String originator,
            String from) {

        if (from != null && from.equals("CS") || originator.equals("CS")
                || originator.equals(mkv.getLastRegistrationDaemon())
                || mkv.getPlatform().isComponentDaemon(originator)) {

            return true;

        }

        if (mkv.checkLog(30)) {
            mkv.log.add(30, "PSH::Publish IDLE  [" + originator + "] --> "
                    + dest);
        }

        for (int i = 0; i < conns.length; i++) {

            MkvConnection conn = conns[i];

            try {

                if (conn != null && !filterRouting(conn, from, originator)) {

                    conn.publishIdle(originator);

                }

            } catch (IOException cause) {

                conns[i] = null;

                if (allNull(conns)) {
                    return false;
                }

            }

        }

        return true;

    }

    /**
     * Sends records as block messages of comma-separated names, one series per type name. Each
     * message carries ctr names and the local ids of those records. Connections that throw
     * IOException are nulled, and false is returned once none remain.
     */
    private boolean publishBlkOut(MkvConnection[] conns,
            String dest,
            String originator,
            MkvObjectType t,
            HashMap rec4type,
            int tot2send,
            boolean start,
            boolean download) {

        if (allNull(conns)) {
            return false;
        }

        String this_component = mkv.getProperties().component_name;

        int i, j, z, ctr, sent = 0;

        MkvRecord ir;

        OutputByteBuffer buff = new OutputByteBuffer(
                MAX_PUBLISH_DWL_SIZE + 256, mkv);

        for (Iterator it = rec4type.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            String type = (String) e.getKey();
            ArrayList records = (ArrayList) e.getValue();

            // The buffer is reset before each type, so a block never mixes types.
            buff.reset();

            // records are packed, last to first, into blocks below MAX_PUBLISH_DWL_SIZE
            for (i = records.size() - 1, ctr = 0; i >= 0;) {
                // Names are taken from the highest index down while buff.size() + name length + 2
                // < MAX_PUBLISH_DWL_SIZE. Example: with 4080 bytes buffered, a 14-character name
                // gives 4080+14+2 = 4096, not below the limit, so that name opens the next block.
                for (ir = (MkvRecord) records.get(i); buff.size()
                        + ir.getName().length() + 2 < MAX_PUBLISH_DWL_SIZE;) {

                    buff.writeString(ir.getName());
                    buff.writeByte(',');
                    ctr++;

                    if (--i < 0)
                        break;

                    ir = (MkvRecord) records.get(i);

                }

                // start_i is the lowest index in the current block, one above where i stopped.
                final int start_i = i + 1;

                int[] ids = new int[ctr];
                sent += ctr;

                // ids are filled from the highest index down, so ids[z] matches the z-th name
                // written. Example: five records all fitting give names 4,3,2,1,0, start_i 0, and
                // ids[0] = local id of record 4 through ids[4] = record 0.
                for (j = ctr - 1, z = 0; j >= 0; j--, z++) {
                    ids[z] = ((MkvRecord) records.get(start_i + j))
                            .getLocal_id();
                }

                // avg is the share of records sent so far in percent. Example: tot2send 2000 and
                // sent 500 give 100*500/2000 = 25.
                if (mkv.checkLog(30)) {
                    mkv.log.add(30, "PSH::Publish   OUT ["
                            + (start ? "BLKADD" : "BLKDEL") + "] --> {"
                            + dest + "}\t{Originator["
                            + originator + "],numObjs[" + ctr
                            + "] avg[" + 100 * sent / tot2send + "] ["
                            + buff + "]}");
                }

                for (j = 0; j < conns.length; j++) {

                    MkvConnection conn = conns[j];

                    try {

                        if (conn != null) {

                            // start selects the add (1) or removal (0) byte; the other constants
                            // are passed through unchanged.
                            conn
                                    .writePublishDwl(
                                            10,
                                            ctr,
                                            buff,
                                            this_component,
                                            originator,
                                            type,
                                            MkvObjectType.RECORD,
                                            (byte) ',',
                                            (byte) (start ? 1 : 0),
                                            (byte) 1,
                                            ids);

                        }
                    } catch (IOException cause) {

                        conns[j] = null;

                        if (allNull(conns)) {
                            return false;
                        }

                    }

                }

                // Buffer and counter restart for the next block of the same type.
                buff.reset();
                ctr = 0;

            }

        }

        return true;

    }

    /**
     * Sends a list of objects of kind t one by one to every live slot. The iterator must yield
     * only objects of that kind, or the cast fails. Objects that are not local are skipped when
     * routing is off. Each connection is checked with filterRouting. An IOException nulls the
     * slot, and once every slot is null the remaining objects are not sent and false is returned.
     */
    private boolean publishOut(MkvConnection[] conns,
            String dest,
            MkvObjectType t,
            Iterator it,
            boolean start,
            boolean download) {

        if (allNull(conns)) {
            return false;
        }

        switch (t.intValue()) {

        case MkvObjectType.CHAIN_code:

            for (; it.hasNext();) {

                MkvChain chain = (MkvChain) it.next();

                // Non-routing instances send only their own local objects, as in
                // publishObject_int.
                if (!mkv.isRouting() && !chain.isLocal()) {
                    continue;
                }

                if (mkv.checkLog(30)) {
                    mkv.log.add(30, "PSH::Publish   DWL ["
                            + (start ? "ADD" : "DEL") + "] --> " + dest + "\t"
                            + chain.getName());
                }

                for (int i = 0; i < conns.length; i++) {

                    MkvConnection conn = conns[i];

                    try {

                        if (conn != null && !filterRouting(conn, chain)) {
                            conn.publishChain(chain, start, download);
                        }
                    } catch (IOException cause) {

                        conns[i] = null;

                        if (allNull(conns)) {
                            return false;
                        }

                    }

                }

            }

            break;

        case MkvObjectType.RECORD_code:

            for (; it.hasNext();) {

                MkvRecord record = (MkvRecord) it.next();

                if (!mkv.isRouting() && !record.isLocal()) {
                    continue;
                }

                if (mkv.checkLog(30)) {
                    mkv.log.add(30, "PSH::Publish   DWL ["
                            + (start ? "ADD" : "DEL") + "] --> " + dest + "\t"
                            + record.getName());
                }

                for (int i = 0; i < conns.length; i++) {

                    MkvConnection conn = conns[i];

                    try {

                        if (conn != null && !filterRouting(conn, record)) {
                            conn.publishRecord(record, start, download);
                        }
                    } catch (IOException cause) {

                        conns[i] = null;

                        if (allNull(conns)) {
                            return false;
                        }

                    }

                }

            }

            break;

        case MkvObjectType.VIEW_code:

            for (; it.hasNext();) {

                MkvView view = (MkvView) it.next();

                if (!mkv.isRouting() && !view.isLocal()) {
                    continue;
                }

                if (mkv.checkLog(30)) {
                    mkv.log.add(30, "PSH::Publish   DWL ["
                            + (start ? "ADD" : "DEL") + "] --> " + dest + "\t"
                            + view.getName());
                }

                for (int i = 0; i < conns.length; i++) {

                    MkvConnection conn = conns[i];

                    try {

                        if (conn != null && !filterRouting(conn, view)) {
                            conn.publishView(view, start, download);
                        }
                    } catch (IOException cause) {

                        conns[i] = null;

                        if (allNull(conns)) {
                            return false;
                        }

                    }

                }

            }

            break;

        case MkvObjectType.TYPE_code:

            for (; it.hasNext();) {
                MkvType type = (MkvType) it.next();
                if (!mkv.isRouting() && !type.isLocal()) {
                    continue;
                }

                if (mkv.checkLog(30)) {
                    mkv.log.add(30, "PSH::Publish   DWL ["
                            + (start ? "ADD" : "DEL") + "] --> " + dest + "\t"
                            + type.getName());
                }

                for (int i = 0; i < conns.length; i++) {

                    MkvConnection conn = conns[i];

                    try {

                        if (conn != null && !filterRouting(conn, type)) {
                            conn.publishType(type, start, download);
                        }
                    } catch (IOException cause) {

                        conns[i] = null;

                        if (allNull(conns)) {
                            return false;
                        }

                    }

                }

            }

            break;

        case MkvObjectType.FUNCTION_code:

            for (; it.hasNext();) {
                MkvFunction func = (MkvFunction) it.next();
                if (!mkv.isRouting() && !func.isLocal()) {
                    continue;
                }

                if (mkv.checkLog(30)) {
                    mkv.log.add(30, "PSH::Publish   DWL ["
                            + (start ? "ADD" : "DEL") + "] --> " + dest + "\t"
                            + func.getName());
                }

                for (int i = 0; i < conns.length; i++) {

                    MkvConnection conn = conns[i];

                    try {

                        if (conn != null && !filterRouting(conn, func)) {
                            conn.publishFunction(func, start, download);
                        }
                    } catch (IOException cause) {

                        conns[i] = null;

                        if (allNull(conns)) {
                            return false;
                        }

                    }

                }

            }

            break;

        case MkvObjectType.PATTERN_code:

            for (; it.hasNext();) {
                MkvPattern pattern = (MkvPattern) it.next();
                if (!mkv.isRouting() && !pattern.isLocal()) {
                    continue;
                }

                if (mkv.checkLog(30)) {
                    mkv.log.add(30, "PSH::Publish   DWL ["
                            + (start ? "ADD" : "DEL") + "] --> " + dest + "\t"
                            + pattern.getName());
                }

                for (int i = 0; i < conns.length; i++) {

                    MkvConnection conn = conns[i];

                    try {

                        if (conn != null && !filterRouting(conn, pattern)) {
                            conn.publishPattern(pattern, start, download);
                        }
                    } catch (IOException cause) {

                        conns[i] = null;

                        if (allNull(conns)) {
                            return false;
                        }

                    }

                }

            }

            break;

        }

        return true;

    }

    /**
     * Single-object send. Events are fired first, through the dispatcher when routing is off and
     * to the global listeners when it is on, so listeners hear of the change even when the send is
     * skipped below. The sent flag is updated only when the method reaches the end.
     */
    private void publishOut(MkvObject obj, boolean start, boolean dwl) {

        if (!mkv.isRouting()) {
            mkv.getEventDispatcher().evPublish(obj, start, dwl);
        } else {
            for (GlobalEventListener g : mkv.getGlobalEventListners()) {
                g.onPublish(obj, start, dwl);
            }
        }

        // Additions are held back while stopped. A call whose start equals the object's sent state
        // is skipped, which is how block paths keep objects from going out twice.
        if (start && isStop())
            return;
        if (start == obj.isSent())
            return;
        if (filterRouting(obj))
            return;

        if (start) {
            if (mkv.checkLog(30)) {
                mkv.log.add(30, "PSH::Publish   OUT [ADD] --> ALL "
                        + obj.getName());
            }
        } else {
            if (mkv.checkLog(30)) {
                mkv.log.add(30, "PSH::Publish   OUT [DEL] --> ALL "
                        + obj.getName());
            }
        }

        MkvConnectionManager conn_mgr = mkv.getPlatform()
                .getConnectionManager();

        // The manager's array is used directly here, and a failing connection is removed at once,
        // not deferred as in the block paths.
        MkvConnection[] conns = conn_mgr.getOutConnections();

        for (int i = 0; i < conns.length; i++) {
            MkvConnection conn = conns[i];

            synchronized (this) {
                if (conn.toDownload) {
                    continue;
                }
            }

            if (filterRouting(conn, obj)) {
                continue;
            }

            try {
                switch (obj.getMkvObjectType().intValue()) {
                case MkvObjectType.CHAIN_code:
                    conn.publishChain((MkvChain) obj, start, dwl);
                    break;

                case MkvObjectType.RECORD_code:
                    conn.publishRecord((MkvRecord) obj, start, dwl);
                    break;

                case MkvObjectType.VIEW_code:
                    conn.publishView((MkvView) obj, start, dwl);
                    break;

                case MkvObjectType.TYPE_code:
                    conn.publishType((MkvType) obj, start, dwl);
                    break;

                case MkvObjectType.FUNCTION_code:
                    conn.publishFunction((MkvFunction) obj, start, dwl);
                    break;

                case MkvObjectType.PATTERN_code:
                    conn.publishPattern((MkvPattern) obj, start, dwl);
                    break;

                }
            } catch (IOException cause) {
                conn.removeConnection(cause);
            }
        }

        // Set after the loop even if some connections failed, so the same state is not sent again.
        obj.setSent(start);
    }

    /**
     * Drops everything that originator orig sent through component from. When routing, a reset for
     * orig is first sent to each out connection except the one to from and those the filter
     * rejects. This happens between startFlushBlock and endFlushBlock, and endFlushBlock runs in
     * finally. Failed connections are removed after the monitor is released. Matching objects then
     * fire removal events and are unpublished locally without being sent.
     */
    void resetOriginator(String from, String orig) {

        MkvConnectionManager connectionManager = mkv.getPlatform()
                .getConnectionManager();

        if (mkv.isRouting()) {

            MkvConnection[] conns = null;
            MkvConnection[] conns_check = null;

            synchronized (this) {

                conns = connectionManager
                        .getOutConnections().clone();

                boolean doDownload = false;
                int count = 0;

                for (int i = 0; i < conns.length; i++) {

                    MkvConnection conn = conns[i];

                    // The connection leading back to from is excluded, as are those the name-based
                    // filter rejects; count holds the remaining slots for the reset log line.
                    if (conn.getRemoteComponent().equals(from)
                            || filterRouting(conn, from, orig)) {

                        conns[i] = null;

                    } else {
                        count++;
                        doDownload = true;
                    }

                }

                conns_check = conns.clone();

                if (doDownload) {
                    try {
                        mkv.getPlatform().startFlushBlock();
                        sendDBReset(conns, count, orig, from);
                    } finally {
                        mkv.getPlatform().endFlushBlock();
                    }
                }

            }

            // connections cleared during the reset failed: drop them
            for (int i = 0; i < conns_check.length; i++) {
                if (conns[i] != conns_check[i]) {
                    conns_check[i].removeConnection(new MkvException(
                            "I/O error while sending publish reset"));
                }
            }

        }

        // Objects are taken in the order getDBReset gives, which groups dependents before types
        // when routing is off.
        Iterator todelete = getDBReset(orig);

        MkvConnection connFrom = connectionManager.find(from);

        while (todelete.hasNext()) {

            MkvObject obj = (MkvObject) todelete.next();

            String objfrom = obj.getFrom();

            // The hashCode comparison is a cheap pre-check; only objects that came through from
            // are removed.
            if (objfrom.hashCode() == from.hashCode()
                    && objfrom.equals(from) == true) {

                mkv.getEventDispatcher().evPublish(obj, false, true);

                if (obj.getMkvObjectType().equals(MkvObjectType.RECORD) == true) {
                    MkvRecord rec = (MkvRecord) obj;
                    // A subscribed record lowers the outgoing subscription count kept for the
                    // connection to from.
                    if (rec.isSubscribed() == true) {
                        connFrom.getStat().decrSubRecOut();
                    }
                }

                try {
                    // sendOut false: the reset sent above already tells peers, so no per-object
                    // removal is written.
                    unpublishObject_int(obj, false, false);
                } catch (MkvException mkverr) {
                }

            }

        }

    }

    /**
     * True when the dictionary holds at least one object of this originator.
     */
    synchronized boolean existOriginator(String orig) {
        return datadictionary.iterator(orig).hasNext();
    }

    /**
     * Returns the source component of the first object found for orig, or null when the originator
     * has none.
     */
    synchronized String getOriginatorFrom(String orig) {

        Iterator it = datadictionary.iterator(orig);

        if (it.hasNext()) {
            return ((MkvObject) it.next()).getFrom();
        }

        return null;

    }

    /**
     * The originators are taken from the dictionary for the connection's remote component name.
     */
    synchronized ArrayList getOriginators(MkvConnection conn) {

        return datadictionary.getOriginators(conn.getRemoteComponent());

    }

    /**
     * Appends to todelete every object whose source is compName. The order is views, functions,
     * chains, records, patterns, types, so removing in list order takes records away before their
     * types.
     */
    synchronized void getDisconnectInternal(String compName, ArrayList todelete) {

        for (Iterator it = datadictionary.viewIterator(); it.hasNext();) {

            MkvView obj = (MkvView) it.next();
            if (obj.getFrom().equals(compName)) {
                todelete.add(obj);
            }
        }

        for (Iterator it = datadictionary.functionIterator(); it.hasNext();) {

            MkvFunction obj = (MkvFunction) it.next();
            if (obj.getFrom().equals(compName)) {
                todelete.add(obj);
            }
        }

        for (Iterator it = datadictionary.chainIterator(); it.hasNext();) {

            MkvChain obj = (MkvChain) it.next();
            if (obj.getFrom().equals(compName)) {
                todelete.add(obj);
            }
        }

        for (Iterator it = datadictionary.recordIterator(); it.hasNext();) {
            MkvRecord obj = (MkvRecord) it.next();
            if (obj.getFrom().equals(compName)) {
                todelete.add(obj);
            }
        }

        for (Iterator it = datadictionary.patternIterator(); it.hasNext();) {
            MkvPattern obj = (MkvPattern) it.next();
            if (obj.getFrom().equals(compName)) {
                todelete.add(obj);
            }
        }

        for (Iterator it = datadictionary.typeIterator(); it.hasNext();) {
            MkvType obj = (MkvType) it.next();
            if (obj.getFrom().equals(compName)) {
                todelete.add(obj);
            }
        }

    }

    /**
     * For a registration connection, objects whose source is the last registration daemon are
     * appended after those of the connection's own component.
     */
    ArrayList getDisconnect(MkvConnection conn) {

        ArrayList todelete = new ArrayList();
        String compName = conn.getRemoteComponent();
        getDisconnectInternal(compName, todelete);

        if (conn.isRegistration()) {
            getDisconnectInternal(mkv.getLastRegistrationDaemon(), todelete);
        }

        return todelete;
    }

    /**
     * With routing, objects of the component come in dictionary order. Otherwise they are grouped
     * and passed to UnionIterator in the order views, functions, chains, patterns, records, types,
     * which puts every type last.
     */
    synchronized Iterator getDBReset(String compName) {

        if (mkv.isRouting()) {

            ArrayList todelete = new ArrayList();
            Iterator it = datadictionary.iterator(compName);

            while (it.hasNext()) {
                todelete.add(it.next());
            }

            return todelete.iterator();

        } else {

            ArrayList views = new ArrayList();
            ArrayList functions = new ArrayList();
            ArrayList chains = new ArrayList();
            ArrayList patterns = new ArrayList();
            ArrayList records = new ArrayList();
            ArrayList types = new ArrayList();
            MkvObject obj;

            for (Iterator it = datadictionary.iterator(compName); it.hasNext();) {
                obj = (MkvObject) it.next();
                switch (obj.getMkvObjectType().intValue()) {
                case MkvObjectType.RECORD_code:
                    records.add(obj);
                    break;
                case MkvObjectType.CHAIN_code:
                    chains.add(obj);
                    break;
                case MkvObjectType.FUNCTION_code:
                    functions.add(obj);
                    break;
                case MkvObjectType.VIEW_code:
                    views.add(obj);
                    break;
                case MkvObjectType.TYPE_code:
                    types.add(obj);
                    break;
                case MkvObjectType.PATTERN_code:
                    patterns.add(obj);
                    break;
                }
            }

            return new UnionIterator(new Iterator[] { views.iterator(),
                    functions.iterator(), chains.iterator(),
                    patterns.iterator(), records.iterator(), types.iterator() });

        }

    }

    /**
     * Scans only records of the pattern's type and keeps those whose bound pattern is this exact
     * instance.
     */
    synchronized ArrayList getPattern(MkvPattern pat) {

        ArrayList records = new ArrayList();

        for (Iterator it = datadictionary.recordIterator(pat.getType()); it
                .hasNext();) {
            MkvRecord obj = (MkvRecord) it.next();
            if (obj.getPattern() == pat) {
                records.add(obj);
            }
        }

        return records;

    }

}
