/*
 * Gives the public entry point to a platform session: registration, platform listeners, and
 * lookups of components, users and groups through the table manager. It also covers client
 * connections through the connection manager, system messages to the Central Server, end-to-end
 * delay samplers whose probes the probe table collects, and per-thread flush blocks that batch
 * connection flushes. Registration on behalf of another component runs as a chain of callbacks:
 * authentication, then a license request, then an authenticated registration request, and each
 * failure along the way is reported to the caller's listener. Shared state is the registration
 * status, a pool of shared name strings, the sampler map and two token-keyed maps of pending
 * requests, each map guarded by its own monitor.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvAuthenticationResult;
import com.selvolix.mkv.enums.MkvConnectionDir;
import com.selvolix.mkv.enums.MkvLicenseError;
import com.selvolix.mkv.enums.MkvOnBehalfOfRegistrationResult;
import com.selvolix.mkv.enums.MkvOnBehalfOfUnRegistrationResult;
import com.selvolix.mkv.enums.MkvPlatformEvent;
import com.selvolix.mkv.enums.MkvRegistrationStatus;
import com.selvolix.mkv.events.MkvAuthenticatedLicenseListener;
import com.selvolix.mkv.events.MkvAuthenticationListener;
import com.selvolix.mkv.events.MkvCheckTokenCompletionListener;
import com.selvolix.mkv.events.MkvFunctionCallEvent;
import com.selvolix.mkv.events.MkvFunctionCallListener;
import com.selvolix.mkv.events.MkvOnBehalfOfRegistrationListener;
import com.selvolix.mkv.events.MkvOnBehalfOfUnRegistrationListener;
import com.selvolix.mkv.events.MkvPlatformListener;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.helper.MkvSupplyFactory;
import com.selvolix.mkv.qos.MkvConnectionQoS;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;
import com.selvolix.table.ST_PROBE_Record;
import com.selvolix.utils.MkvConstants;
import com.selvolix.utils.MkvDate;
import com.selvolix.utils.MkvStringBuffer;
import com.selvolix.utils.StringHashMap;
import com.selvolix.utils.stat.MkvStatisticsFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * This class represents the Platform. It allows you to register to the Platform
 * and manage Platform data.
 * 
 */
@Keep
@KeepPublicClassMemberNames
public class MkvPlatform {

    /**
     * Public lookups and senders call checkValidity on this object before touching the tables or
     * connections.
     */
    private final Mkv mkv;
    private final MkvTableManager table;
    private final MkvConnectionManager connection_manager;

    /**
     * Starts as TRYING and changes only through setRegistrationStatus; sendOrDeferWarning reads it
     * to choose between sending a warning now and queueing it.
     */
    private MkvRegistrationStatus status = MkvRegistrationStatus.TRYING;

    /**
     * Pool of shared name strings used by getFlyweightName, so that equal names resolve to a
     * single String instance; every access is under the map's own monitor.
     */
    private StringHashMap namesdb = new StringHashMap();

    /**
     * Samplers keyed by origin name; writes and getProbes lock the map itself, while
     * getE2EDelaySampler reads it under the instance lock.
     */
    private HashMap<String, MkvE2EDelaySampler> custom_delays = new HashMap<String, MkvE2EDelaySampler>();

    /**
     * System message FATAL
     */
    static public final int SYS_FATAL_code = 0;
    /**
     * System message ERROR
     */
    static public final int SYS_ERROR_code = 100;
    /**
     * System message WARNING
     */
    static public final int SYS_WARNING_code = 200;
    /**
     * System message MESSAGE
     */
    static public final int SYS_MESSAGE_code = 300;

    /**
     * Accepts a name only if it is non-null, 1 to 64 characters long and free of '/'; for example
     * "abc" passes, while "a/b" and "" fail.
     */
    static public boolean CheckIdentifier(String name) {
        if (name == null || name.length() == 0 || name.length() > 64) {
            return (false);
        }
        for (int i = name.length() - 1; i >= 0; --i) {
            char c = name.charAt(i);
            if (c == '/') {
                return (false);
            }
        }
        return (true);
    }

    /**
     * Shared boxed depth value stored under the null key when the outermost flush block opens.
     */
    private static final Integer ZERO = new Integer(0);

    /**
     * Per-thread map where the null key holds the current flush-block nesting depth and every
     * other key is a connection already enrolled in the block; an empty map means no block is open
     * on this thread.
     */
    private static final ThreadLocal conns = new ThreadLocal() {
        protected synchronized Object initialValue() {
            return new IdentityHashMap();
        }
    };

    /**
     * Per-thread list of the enrolled connections in the order they joined, which is the order
     * endFlushBlock flushes them; the identity map only prevents duplicates.
     */
    private static final ThreadLocal<List<MkvConnection>> conns_list = new ThreadLocal<List<MkvConnection>>() {
        protected synchronized List<MkvConnection> initialValue() {
            return new ArrayList<MkvConnection>();
        }
    };

    /**
     * Opens a flush block on the calling thread; calls nest, and each must be matched by an
     * endFlushBlock on the same thread.
     */
    public void startFlushBlock() {
        IdentityHashMap connsmap = (IdentityHashMap) conns.get();
        List<MkvConnection> connslist = conns_list.get();

        // A non-empty map means a block is already open, so only the depth under the null key
        // grows; the first block clears any leftover list and stores depth 0.
        if (!connsmap.isEmpty()) {
            Integer sl = (Integer) connsmap.get(null);
            connsmap.put(null, new Integer(sl.intValue() + 1));
        } else {
            connslist.clear();
            connsmap.put(null, ZERO);
        }
    }

    /**
     * Enrolls a connection in the calling thread's open flush block, so that endFlushBlock flushes
     * it once.
     */
    void addConnection2FlushBlock(MkvConnection connection) {
        IdentityHashMap connsmap = (IdentityHashMap) conns.get();

        // With no open block on this thread, nothing is recorded and the connection is not flushed
        // by endFlushBlock.
        if (connsmap.isEmpty()) {
            return;
        }

        // Identity lookup, so a connection added twice in one block is flushed only once.
        if (!connsmap.containsKey(connection)) {
            List<MkvConnection> connslist = conns_list.get();
            connsmap.put(connection, connection);
            connslist.add(connection);
        }
    }

    /**
     * Set from the "dtsyncsend" property, where the value 1 means true; the no-argument
     * endFlushBlock passes it as the flush mode.
     */
    private final boolean tcp_synchsend;

    public void endFlushBlock() {
        endFlushBlock(tcp_synchsend);
    }

    /**
     * Flushes every enrolled connection, then closes one nesting level; any end flushes the list
     * at once, even an inner one. Trace: start (depth 0), start (depth 1), add A, end flushes A
     * and leaves depth 0 so the block stays open; a second end finds an empty list and depth 0, so
     * the map stays empty and the block is closed.
     */
    @SuppressWarnings("unchecked")
    public void endFlushBlock(boolean tcpsynch) {
        IdentityHashMap connsmap = (IdentityHashMap) conns.get();
        final List<MkvConnection> connslist = conns_list.get();
        if (!connslist.isEmpty()) {
            int len = connslist.size();
            for (int i = 0; i < len; ++i) {
                MkvConnection c = connslist.get(i);
                if (c != null) {
                    try {
                        // A connection whose flush throws IOException is closed, and the loop goes
                        // on to flush the rest.
                        c.flush(tcpsynch);
                    } catch (IOException e) {
                        c.close();
                    }
                }
            }
        }
        // The depth is read before clearing, because the clear also removes the null key.
        Integer sl = (Integer) connsmap.get(null);
        connsmap.clear();
        connslist.clear();

        // Depth 0 or a missing key ends the outermost block, leaving the map empty, which is the
        // closed state that addConnection2FlushBlock checks for.
        if (sl != null && sl.intValue() > 0) {
            connsmap.put(null, new Integer(sl.intValue() - 1));
        }
    }

    // DONT SYNCHRONIZE ON THIS!!
    final String getFlyweightName(String name) {
        synchronized (namesdb) {
            String res = (String) namesdb.get(name);
            if (res == null) {
                res = name;
                namesdb.put(res, res);
            }
            return (res);
        }
    }

    // DON'T SYNCHRONIZE ON THIS!
    final String getFlyweightName(MkvStringBuffer name) {
        synchronized (namesdb) {
            String res = (String) namesdb.get(name);
            if (res == null) {
                res = name.toString();
                namesdb.put(res, res);
            }
            return (res);
        }
    }

    @SuppressWarnings("unchecked")
    final byte[][] getProbes() {
        synchronized (custom_delays) {
        // The array is sized to the number of samplers, so when some probes are unchanged the
        // trailing slots stay null; for example, 3 samplers with 1 changed give { bytes, null,
        // null }.
        byte[][] res = new byte[custom_delays.size()][];
        int i = 0;
        ST_PROBE_Record probe;
        // custom_delays is written under its own lock, which this method also takes, so no
        // sampler is added while the probes are collected. The instance lock is not taken here:
        // createE2EDelaySampler holds it while it calls into ST_PROBE, which calls this method.
        try {
            for (MkvE2EDelaySampler e2edl : custom_delays.values()) {
                probe = e2edl.getProbe();
                if (probe.changed()) {
                    res[i++] = probe.toByteArray();
                }
            }
        } catch (ConcurrentModificationException e) {
        }
        return res;
        }
    }

    /**
     * Reads the flush mode before building the managers; the connection manager receives this
     * instance, so it is created last.
     */
    MkvPlatform(Mkv mkv) {
        this.mkv = mkv;
        this.tcp_synchsend = mkv.getProperties().getIntProperty("dtsyncsend") == 1;
        this.table = new MkvTableManager(mkv);
        this.connection_manager = new MkvConnectionManager(mkv, this);
    }

    /**
     * Starts the connection manager; until then no CS connection exists, and register, sysMessage
     * and the on-behalf-of calls find none.
     */
    void start() {
        connection_manager.start();
    }

    void onShutdown() {
        table.onShutdown();
    }

    void destroy() {
        connection_manager.closeAll();
    }

    MkvTableManager getTableManager() {
        return (table);
    }

    MkvConnectionManager getConnectionManager() {
        return (connection_manager);
    }

    void setRegistrationStatus(MkvRegistrationStatus s) {
        status = s;
    }

    void blockRemoteAccess(String comp) {
        connection_manager.blockRemoteAccess(comp);
    }

    void allowRemoteAccess(String comp) {
        connection_manager.allowRemoteAccess(comp);
    }

    /**
     * Without a CS connection the route request is dropped without notice, and routeUnregister
     * behaves the same way.
     */
    void routeRegister(MkvComponent comp) {
        MkvConnection cs = connection_manager.getCSConnection();
        if (cs != null) {
            cs.routeRegReq(comp);
        }
    }

    void routeUnregister(String comp) {
        MkvConnection cs = connection_manager.getCSConnection();
        if (cs != null) {
            cs.routeUnRegReq(comp);
        }
    }

    boolean authenticateComponent(MkvAuthenticationCredentials credentials,
            MkvAuthenticationListener lner) {
        mkv.checkValidity();
        return (mkv.doAuthentication(credentials, lner, ""));
    }

    /**
     * Request the default registration.
     * 
     * @return true if a registration has been triggered and therefore at some
     *         time the call of the platform listener method registrationStatus
     *         is expected.
     */
    public boolean register() {
        // Registers with the default connection QoS from the properties; a true result means that
        // registrationStatus will be reported to platform listeners later.
        mkv.checkValidity();
        return (mkv.doRegister(mkv.getProperties().getDefaultConnectionQoS()));
    }

    /**
     * Request registration.
     * 
     * @param qos
     *            the registration specific connection QoS; see
     *            {@link MkvConnectionQoS}
     * @return true if a registration has been triggered and therefore at some
     *         time the call of the platform listener method registrationStatus
     *         is expected.
     */
    boolean register(MkvConnectionQoS qos) {
        mkv.checkValidity();
        return (mkv.doRegister(qos));
    }

    /**
     * Returns the registration status
     */
    public MkvRegistrationStatus getRegistrationStatus() {
        return (status);
    }

    /**
     * Gives the client identifier assigned from the registration daemon. The 1.3 registration
     * reply carries none, so this is -1.
     */
    public int getClientIdentifier() {
        return -1;
    }

    /**
     * Gives the platform (intra-machine) identifier. The 1.3 registration reply carries none, so
     * this is -1.
     */
    public int getPlatformIdentifier() {
        return -1;
    }

    private final ArrayList<String> deferredMessages = new ArrayList<String>();
    private MkvPlatformListener deferredFlusher;

    /**
     * Sends the warning at once while registration is OK, dropping it if the send fails; in any
     * other state it is queued until the next REGISTER_IDLE event.
     */
    void sendOrDeferWarning(String message) {
        // Sends only while the status is OK; a failed send is dropped rather than queued.
        if (getRegistrationStatus() == MkvRegistrationStatus.OK) {
            try {
                sysMessage(SYS_WARNING_code, message);
            } catch (Exception e) {
            }
            return;
        }
        // The queue and the one-time creation of the flusher share this lock, so concurrent
        // callers install only a single listener.
        synchronized (deferredMessages) {
            deferredMessages.add(message);
            // The flusher is created once and stays registered; every later REGISTER_IDLE event
            // drains whatever has been queued by then.
            if (deferredFlusher == null) {
                deferredFlusher = new MkvPlatformListener() {
                    public void onMain(MkvPlatformEvent evt) {
                        if (evt.intValue() == MkvPlatformEvent.REGISTER_IDLE_code)
                            flushDeferredMessages();
                    }
                    public void onComponent(MkvComponent comp, boolean start) {
                    }
                    public void onConnect(String component, boolean start) {
                    }
                };
                addPlatformListener(deferredFlusher);
            }
        }
    }

    /**
     * Sends the queued warnings at SYS_WARNING_code; any that fail are not queued again.
     */
    private void flushDeferredMessages() {
        // Copies and clears under the lock, then sends outside it, so warnings deferred during the
        // sends go into the emptied queue for the next REGISTER_IDLE.
        ArrayList<String> list;
        synchronized (deferredMessages) {
            list = new ArrayList<String>(deferredMessages);
            deferredMessages.clear();
        }
        for (String message : list) {
            // sysMessage throws when there is no CS connection, so a warning flushed while still
            // unregistered is lost.
            try {
                sysMessage(SYS_WARNING_code, message);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Add a PlatformListener listener
     */
    public void addPlatformListener(MkvPlatformListener lner) {
        // A null listener is rejected here instead of being passed to the event dispatcher.
        if (lner == null) {
            throw new NullPointerException();
        }

        mkv.getEventDispatcher().add(lner);
    }

    /**
     * Delete a PlatformListener listener
     */
    public void removePlatformListener(MkvPlatformListener lner) {
        if (lner == null) {
            throw new NullPointerException();
        }

        mkv.getEventDispatcher().del(lner);
    }

    /**
     * Retrieve the Component object using the name provided.
     */
    public MkvComponent getComponent(String name) {
        if (name == null) {
            throw new NullPointerException();
        }
        mkv.checkValidity();
        return (table.cs_components.getComponent(name));
    }

    /**
     * Retrieve the collection of all active components.
     * 
     */
    public Collection getComponents() {
        mkv.checkValidity();
        return (table.cs_components.getComponents());
    }

    boolean isComponentDaemon(String component) {
        mkv.checkValidity();
        return (table.cs_components.isComponentDaemon(component));
    }

    /**
     * Retrieve the User object using the user name provided
     */
    public MkvUser getUser(String name) {
        mkv.checkValidity();
        return (table.cs_users.getUser(name));
    }

    /**
     * Retrieve the User object using the user id provided
     */
    public MkvUser getUser(int id) {
        mkv.checkValidity();
        return (table.cs_users.getUser(id));
    }

    /**
     * Retrieve all the currently defined users as a Collection of MkvUser
     */
    public Collection getUsers() {
        mkv.checkValidity();
        return (table.cs_users.getUsers());
    }

    /**
     * Unlike the public lookups, this mapping and getGroupsByIds skip checkValidity.
     */
    Collection getUsersByIds(Collection ids) {
        return (table.cs_users.mapIds2Users(ids));
    }

    /**
     * Retrieve the Group with the given name.
     */
    public MkvGroup getGroup(String name) {
        mkv.checkValidity();
        return (table.cs_groups.getGroup(name));
    }

    /**
     * Retrieve the Group using the group id provided
     */
    public MkvGroup getGroup(int id) {
        mkv.checkValidity();
        return (table.cs_groups.getGroup(id));
    }

    /**
     * Retrieve all the groups.
     */
    public Collection getGroups() {
        mkv.checkValidity();
        return (table.cs_groups.getGroups());
    }

    Collection getGroupsByIds(Collection ids) {
        return (table.cs_groups.mapIds2Groups(ids));
    }

    /**
     * Delete connection stuff about a client.
     * 
     * @return the result of removing the client from the connection manager.
     */
    public boolean deleteClient(String component) {
        // Returns what the connection manager's del reports for the component name.
        if (component == null) {
            throw new NullPointerException();
        }
        mkv.checkValidity();
        return (connection_manager.del(component));
    }

    /**
     * Make available a client with a given direction.
     * 
     * @param component
     *            the name of the client;
     * @param direction
     *            set to IN to receive only or OUT to publish ony or INOUT for
     *            both ways.
     * @param qos
     *            the set of configuration properties specific of the connection.
     * @throws MkvException
     */
    public void createClient(String component, MkvConnectionDir direction,
            MkvConnectionQoS qos) throws MkvException {
        connect(component, direction, true, qos);
    }

    /**
     * Make available a client with a given direction.
     * 
     * @param component
     *            the name of the client;
     * @param direction
     *            set to IN to receive only or OUT to publish ony or INOUT for
     *            both ways.
     * @throws MkvException
     */
    public void createClient(String component, MkvConnectionDir direction)
            throws MkvException {
        connect(component, direction, true, mkv.getProperties()
                .getDefaultConnectionQoS());
    }

    /**
     * Validates the request and queues it with the connection manager; the connection itself is
     * made by the manager later.
     */
    void connect(String component, MkvConnectionDir direction, boolean isLocal,
            MkvConnectionQoS qos) throws MkvException {
        if (component == null || direction == null || qos == null) {
            throw new NullPointerException();
        }
        // UNKNOWN cannot be requested; only IN, OUT or INOUT pass this check.
        if (direction == MkvConnectionDir.UNKNOWN) {
            throw new MkvException("Invalid direction UNKNOWN");
        }
        // A component cannot connect to itself, to the empty name or to "CS", which is reached
        // through the CS connection instead.
        if (component.equals(mkv.getProperties().getComponentName())
                || component.equals("") || component.equals("CS")) {
            throw new MkvException("\"" + component
                    + "\" is not a connectable component");
        }
        mkv.checkValidity();
        MkvConnectionRequest creq = new MkvConnectionRequest(mkv, component,
                direction, isLocal, qos);
        // The manager refuses a second request for the same component, and that refusal becomes an
        // exception here.
        if (!connection_manager.add(creq)) {
            throw new MkvException("Connection to " + component
                    + " already requested");
        }

    }

    /**
     * Sends a system message to the Central Server.
     * 
     * @param level
     * @param message
     * @throws MkvException
     */
    public void sysMessage(int level, String message) throws MkvException {
        // A null message is rejected before checkValidity runs.
        if (message == null) {
            throw new NullPointerException();
        }
        mkv.checkValidity();
        try {
            // When there is no CS connection, cs is null and the call throws; that exception, like
            // any write failure, is logged and turned into MkvException("Not registered").
            MkvConnection cs = connection_manager.getCSConnection();
            cs.writeSysMsg(level, MkvDate.getLTimestamp(), message);
        } catch (Exception e) {
            // not registered
            if (mkv.checkLog(SYS_ERROR_code)) {
                mkv.log.add(SYS_ERROR_code, "PSH::ERROR SysMsg: " + level
                        + "," + message
                        + " cannot be sent. Component not registered");
            }
            throw new MkvException("Not registered");
        }
    }

    /**
     * Creates and registers a sampler for an origin, or returns null if that origin already has
     * one. The instance lock serializes creators, and the sampler's probe bytes are added to the
     * probe table after the map entry exists.
     */
    @SuppressWarnings("unchecked")
    public synchronized MkvE2EDelaySampler createE2EDelaySampler(String orig)
            throws NullPointerException {
        if (orig == null) {
            throw new NullPointerException();
        }

        // The sampler is built before the duplicate check, so a duplicate origin still constructs
        // one and then discards it.
        MkvE2EDelaySampler res = new MkvE2EDelaySampler(orig, mkv);
        if (custom_delays.containsKey(orig)) {
            return null;
        }

        synchronized (custom_delays) {
            custom_delays.put(orig, res);
        }
        // This call runs while the instance lock is held; as noted in getProbes, it can lead back
        // into getProbes, which therefore locks only custom_delays.
        getTableManager().st_probe.addProbe(res.getProbe().toByteArray());
        return res;
    }

    /**
     * Returns the sampler for an origin, or null if createE2EDelaySampler was never called for it.
     */
    public synchronized MkvE2EDelaySampler getE2EDelaySampler(String orig)
            throws NullPointerException {
        if (orig == null) {
            throw new NullPointerException();
        }
        return custom_delays.get(orig);
    }

    // /////////////////////// ON BEHALF OF REGISTRATION SUPPORT
    // /////////////////////////////////////////////

    interface MkvAuthenticatedRegistrationListener {
        /**
         * Receives the token, the component name and a raw byte result code; rlner in
         * RegisterOnBehalfOfHelper turns the code into a result enum.
         */
        public void onCall(String token, String compName, byte err);
    };

    interface MkvAuthenticatedUnRegistrationListener {
        public void onCall(String token, String compName, byte err);
    };

    /**
     * Pending requests keyed by token, with at most one per token in each map; each map is
     * accessed only under its own monitor.
     */
    private final HashMap<String, MkvAuthenticatedRegistrationListener> pendingAuthenticatedRegistrationRequests = new HashMap<String, MkvAuthenticatedRegistrationListener>();

    private final HashMap<String, MkvAuthenticatedUnRegistrationListener> pendingAuthenticatedUnRegistrationRequests = new HashMap<String, MkvAuthenticatedUnRegistrationListener>();

    /**
     * Takes the listener out of the map so that it can be invoked at most once; returns null for
     * an unknown token.
     */
    MkvAuthenticatedRegistrationListener removeAuthenticatedRegistrationRequest(
            String token) {
        MkvAuthenticatedRegistrationListener listener;
        synchronized (pendingAuthenticatedRegistrationRequests) {
            listener = pendingAuthenticatedRegistrationRequests.remove(token);
        }
        return listener;
    }

    MkvAuthenticatedUnRegistrationListener removeAuthenticatedUnRegistrationRequest(
            String token) {
        MkvAuthenticatedUnRegistrationListener listener;
        synchronized (pendingAuthenticatedUnRegistrationRequests) {
            listener = pendingAuthenticatedUnRegistrationRequests.remove(token);
        }
        return listener;
    }

    /**
     * Drops every pending registration listener, whose callbacks then never run; pending
     * unregistrations are left untouched.
     */
    void clearAuthenticatedRegistrationRequest() {
        synchronized (pendingAuthenticatedRegistrationRequests) {
            pendingAuthenticatedRegistrationRequests.clear();
        }
    }

    /**
     * Sends an authenticated registration request over the CS connection and records lner under
     * the token. It returns false for a token already pending or for a send that throws
     * IOException.
     */
    boolean sendAuthenticatedRegistrationReq(MkvConnection csConn,
            String User, String Comp, String Host, int Port, String Type,
            int vers, int applVers, boolean routing, String config,
            String pubkey, String hwinfo, int pid, String services,
            int regmask, boolean bridge, boolean onBehalfOf,
            String token, MkvAuthenticatedRegistrationListener lner) {
        synchronized (pendingAuthenticatedRegistrationRequests) {
            if (pendingAuthenticatedRegistrationRequests.containsKey(token)) {
                return (false);
            } else {
                try {
                    csConn.sendAuthenticatedRegistrationReq(User, Comp, Host,
                            Port, Type, vers, applVers, routing, config,
                            pubkey, hwinfo, pid, services, regmask, bridge,
                            onBehalfOf, token);
                } catch (IOException ioe) {
                    return (false);
                }
                // The entry is added only after a successful send, and the check, send and insert
                // all run under the lock, so two concurrent requests with one token cannot both be
                // recorded.
                pendingAuthenticatedRegistrationRequests.put(token, lner);
                return (true);
            }
        }
    }

    /**
     * Same token rule as the registration variant; the user listener is wrapped so that the raw
     * byte code becomes a result enum and exceptions the listener throws are logged and not
     * propagated.
     */
    boolean sendAuthenticatedUnRegistrationReq(MkvConnection csConn,
            String component, String token,
            MkvOnBehalfOfUnRegistrationListener userLner) {

        MkvAuthenticatedUnRegistrationListener internalLner = null;
        // With no user listener, null is stored under the token; containsKey still finds it, so
        // the token counts as pending.
        if (userLner != null) {
            internalLner = new MkvAuthenticatedUnRegistrationListener() {
                public void onCall(String token, String compName, byte err) {
                    MkvOnBehalfOfUnRegistrationResult res = MkvOnBehalfOfUnRegistrationResult
                            .getFromNetCode(err);
                    try {
                        userLner.onCall(token, res);
                    } catch (Throwable t) {
                        if (mkv.checkLog(SYS_ERROR_code)) {
                            mkv.log.add(SYS_ERROR_code,
                                    "PSH:ERROR Exception in user-defined listener",
                                    t);
                        }
                    }
                }
            };
        }
        synchronized (pendingAuthenticatedUnRegistrationRequests) {
            if (pendingAuthenticatedUnRegistrationRequests
                    .containsKey(token)) {
                return (false);
            } else {
                try {
                    csConn.sendAuthenticatedUnRegistrationReq(token, component);
                } catch (IOException ioe) {
                    return (false);
                }
                pendingAuthenticatedUnRegistrationRequests.put(token,
                        internalLner);
                return (true);
            }
        }
    }

    /**
     * Runs a single on-behalf-of registration. start queues authentication with alner; when access
     * is granted, alner requests one license with llner; llner sends the registration with rlner;
     * rlner reports the final result. Each stage that fails reports to usrlner instead of going
     * on.
     */
    class RegisterOnBehalfOfHelper {
        final MkvAuthenticationCredentials credentials;
        final String license;
        final MkvOnBehalfOfRegistrationListener usrlner;
        /**
         * Maps the registration reply code to a result: several codes share a result (2 and 23, 3
         * and 24), and any code not listed gives REGISTRATION_GENERIC_ERROR.
         */
        final MkvAuthenticatedRegistrationListener rlner = new MkvAuthenticatedRegistrationListener() {
            public void onCall(String token, String compName, byte err) {
                MkvOnBehalfOfRegistrationResult res = err == 1 ? MkvOnBehalfOfRegistrationResult.REGISTRATION_SUCCESSFUL
                        : (err == 5 ? MkvOnBehalfOfRegistrationResult.REGISTRATION_ALREADY_LOGGED
                                : (err == 2 || err == 23 ? MkvOnBehalfOfRegistrationResult.REGISTRATION_BAD_USER
                                        : (err == 3 || err == 24 ? MkvOnBehalfOfRegistrationResult.REGISTRATION_BAD_PASSWORD
                                                : (err == 18 ? MkvOnBehalfOfRegistrationResult.REGISTRATION_DAEMON_DISCONNECTED
                                                        : MkvOnBehalfOfRegistrationResult.REGISTRATION_GENERIC_ERROR))));
                notifyUserListener(res, token);
            }
        };
        final MkvAuthenticatedLicenseListener llner = new MkvAuthenticatedLicenseListener() {
            public void onCall(String token, String license, int nlicenses,
                    MkvLicenseError res) {
                final MkvConnection csConn = connection_manager
                        .getCSConnection();
                // Goes on only when exactly one license came back, a CS connection exists and the
                // registration request is accepted for sending; otherwise it takes the failure
                // branch below.
                if (nlicenses != 1
                        || csConn == null
                        || !sendAuthenticatedRegistrationReq(csConn,
                                        credentials.getUser(),
                                        credentials.getComponent(),
                                        credentials.host, 0, license,
                                        credentials.version,
                                        credentials.appVersion, false,
                                        "DEF", "pk", credentials.hwInfo,
                                        -1, "", 0x07ffffff, true, true, token,
                                        rlner)) {
                    // On failure the license is returned when a connection exists, and the user
                    // always gets REGISTRATION_LICENSE_ERROR.
                    if (csConn != null)
                        mkv.getLicenseManager().sendAuthenticatedUnLicenseRequest(
                                csConn, token, license, 1, null);

                    notifyUserListener(
                            MkvOnBehalfOfRegistrationResult.REGISTRATION_LICENSE_ERROR,
                            token);
                }
            }
        };
        final MkvAuthenticationListener alner = new MkvAuthenticationListener() {
            public void onCall(String token, MkvAuthenticationResult res) {

                // When access is granted but there is no CS connection or the license request is
                // not sent, execution falls through to the mapping below with res unchanged.
                if (res == MkvAuthenticationResult.AUTHENTICATION_GRANTED) {
                    final MkvConnection csConn = connection_manager
                            .getCSConnection();
                    if (csConn != null
                            && mkv.getLicenseManager().sendAuthenticatedLicenseRequest(
                                    csConn, token, license, 1, llner)) {
                        return;
                    }
                }
                MkvOnBehalfOfRegistrationResult onb_res;

                // Turns the authentication result's int value into a registration result; values
                // not listed give REGISTRATION_GENERIC_ERROR.
                switch (res.intValue()) {
                case 2:
                    onb_res = MkvOnBehalfOfRegistrationResult.REGISTRATION_ALREADY_LOGGED;
                    break;
                case 4:
                    onb_res = MkvOnBehalfOfRegistrationResult.REGISTRATION_BAD_USER;
                    break;
                case 5:
                    onb_res = MkvOnBehalfOfRegistrationResult.REGISTRATION_BAD_PASSWORD;
                    break;
                case 6:
                    onb_res = MkvOnBehalfOfRegistrationResult.REGISTRATION_DISABLEDUSER;
                    break;
                case 7:
                    onb_res = MkvOnBehalfOfRegistrationResult.REGISTRATION_DUPLICATEUSER;
                    break;
                case 8:
                    onb_res = MkvOnBehalfOfRegistrationResult.REGISTRATION_PASSWORD_CHANGE_REQUIRED;
                    break;
                case 9:
                    onb_res = MkvOnBehalfOfRegistrationResult.REGISTRATION_NEW_PASSWORD_REJECTED;
                    break;
                case 10:
                    onb_res = MkvOnBehalfOfRegistrationResult.REGISTRATION_PASSWORD_EXPIRED_CHANGE_REQUIRED;
                    break;
                case 11:
                    onb_res = MkvOnBehalfOfRegistrationResult.REGISTRATION_ACCOUNT_EXPIRED;
                    break;
                case 12:
                    onb_res = MkvOnBehalfOfRegistrationResult.REGISTRATION_DAEMON_DISCONNECTED;
                    break;
                default:
                    onb_res = MkvOnBehalfOfRegistrationResult.REGISTRATION_GENERIC_ERROR;
                }

                notifyUserListener(onb_res, token);
            }
        };

        /**
         * Shields the chain from user code: anything the user listener throws is logged at
         * SYS_ERROR_code and then swallowed.
         */
        void notifyUserListener(MkvOnBehalfOfRegistrationResult res,
                String token) {
            try {
                usrlner.onCall(res, token);
            } catch (Throwable t) {
                if (mkv.checkLog(SYS_ERROR_code)) {
                    mkv.log.add(SYS_ERROR_code,
                            "PSH:ERROR Exception in user-defined listener", t);
                }
            }
        }

        RegisterOnBehalfOfHelper(MkvAuthenticationCredentials credentials,
                String license, MkvOnBehalfOfRegistrationListener lner) {
            this.credentials = credentials;
            this.license = license;
            this.usrlner = lner;
        }

        /**
         * The returned value only reports whether the connection manager accepted the
         * authentication request; the outcome arrives later through usrlner.
         */
        boolean start() {
            AuthenticationRequest req = new AuthenticationRequest(credentials,
                    alner);
            return (getConnectionManager().add(req));
        }
    }

    /**
     * The shorter overloads pass null for the values they omit, and the full overload replaces
     * those nulls with defaults.
     */
    public boolean registerOnBehalfOf(String component, String user,
            String password, String license,
            MkvOnBehalfOfRegistrationListener lner) {
        return (registerOnBehalfOf(component, user, password, null, license,
                null, null, null, null, lner));
    }

    public boolean registerOnBehalfOf(String component, String user,
            String password, String newPassword, String license,
            MkvOnBehalfOfRegistrationListener lner) {
        return (registerOnBehalfOf(component, user, password, newPassword,
                license, null, null, null, null, lner));
    }

    public boolean registerOnBehalfOf(String component, String user,
            String password, String license, String host, String hwInfo,
            String apiVersion, String appVersion,
            MkvOnBehalfOfRegistrationListener lner) {
        return (registerOnBehalfOf(component, user, password, null, license,
                host, hwInfo, apiVersion, appVersion, lner));
    }

    public boolean registerOnBehalfOf(String component, String user,
            String password, String newPassword, String license, String host,
            String hwInfo, String apiVersion, String appVersion,
            MkvOnBehalfOfRegistrationListener lner) {
        // Only the listener is required; the other null arguments are either defaulted below or
        // passed on as null.
        if (lner == null) {
            throw new NullPointerException();
        }
        // The token is empty when there is no CS connection.
        final String registrationToken = getRegistrationToken();
        final int intApiVersion, intAppVersion;
        final int[] vdummy = new int[4];
        // A null version means this library's API version and the component's own version; given
        // strings are parsed, with vdummy serving only as scratch space.
        if (apiVersion == null) {
            intApiVersion = MkvConstants.api_version;
        } else {
            intApiVersion = MkvConstants.getSplittedVersion(apiVersion, vdummy);
        }
        if (appVersion == null) {
            intAppVersion = mkv.getProperties().getComponentVersion();
        } else {
            intAppVersion = MkvConstants.getComponentVersion(appVersion, vdummy);
        }
        // Host fallback order: the default QoS www value, then the local host address, then "???"
        // if the local host cannot be resolved.
        if (host == null) {
            host = mkv.getProperties().getDefaultConnectionQoS().getWww();
            if (host.length() == 0) {
                try {
                    host = InetAddress.getLocalHost().getHostAddress()
                            .toString();
                } catch (UnknownHostException e) {
                    host = "???";
                }
            }
        }
        // The default hardware info is the statistics hardware string followed by "JVMVersion {"
        // version "," vm name "}".
        if (hwInfo == null) {
            hwInfo = MkvStatisticsFactory.getHWInfo()
                    + " JVMVersion {"
                    + System.getProperty("java.version")
                    + ","
                    + System.getProperty("java.vm.name")
                    + "}";
        }
        MkvAuthenticationCredentials creds = new MkvAuthenticationCredentials(
                registrationToken, component, user, password, newPassword,
                "aaa", host, hwInfo, intApiVersion, intAppVersion);
        RegisterOnBehalfOfHelper reglner = new RegisterOnBehalfOfHelper(creds,
                license, lner);
        return (reglner.start());
    }

    /**
     * Builds the token from the component name, "_" and the CS connection's TStamp; for example
     * "C1" with TStamp 1234 gives "C1_1234", and without a CS connection the result is "".
     */
    public String getRegistrationToken() {
        String s = "";
        MkvConnection csConn = getConnectionManager().getCSConnection();
        if (csConn != null) {
            s = mkv.getProperties().getComponentName() + "_"
                    + Long.toString((csConn.getStat()).TStamp);
        }
        return (s);
    }

    /**
     * Returns false when there is no CS connection; this overload passes no listener, so no result
     * is delivered.
     */
    public boolean unregisterOnBehalfOf(String component, String token) {
        boolean res = false;
        MkvConnection csConn = connection_manager.getCSConnection();
        if (csConn != null) {
            res = sendAuthenticatedUnRegistrationReq(csConn, component, token,
                    null);
        }
        return (res);
    }

    public boolean unregisterOnBehalfOf(String component, String token,
            MkvOnBehalfOfUnRegistrationListener lner) {
        boolean res = false;
        MkvConnection csConn = connection_manager.getCSConnection();
        if (csConn != null) {
            res = sendAuthenticatedUnRegistrationReq(csConn, component, token,
                    lner);
        }
        return (res);
    }

    /**
     * Calls the daemon's AuthenticateCheckToken function with the component and token. It returns
     * true only if the call was issued, and the listener then gets true when the first result
     * string starts with "0" and false on an error reply or an unreadable result.
     */
    public boolean checkToken(String component, String token,
            final MkvCheckTokenCompletionListener lner) {
        boolean r = false;
        MkvFunction tf = getAuthenticateCheckTokenFunction();
        if (tf != null) {
            MkvSupply args = MkvSupplyFactory.create(new Object[] { component,
                    token });
            try {
                tf.call(args, new MkvFunctionCallListener() {
                    MkvCheckTokenCompletionListener ulner = lner;

                    public void onError(MkvFunctionCallEvent event,
                            byte errcode, String error) {
                        ulner.onCall(false);
                    }

                    public void onResult(MkvFunctionCallEvent event,
                            MkvSupply result) {
                        boolean r = false;
                        try {
                            String res = result.getString(0);
                            r = res.startsWith("0");
                        } catch (MkvException e) {
                        }
                        ulner.onCall(r);
                    }
                });
                // Reached only when tf.call did not throw; a throwing call leaves r false, and the
                // listener is then not called.
                r = true;
            } catch (MkvException e) {
            }
        }
        return (r);
    }

    /**
     * Looks up the function named after the CS connection's daemon name plus
     * ".AuthenticateCheckToken"; returns null without a CS connection or when the publish manager
     * has no such function.
     */
    MkvFunction getAuthenticateCheckTokenFunction() {
        MkvFunction r = null;
        MkvConnection csConn = getConnectionManager().getCSConnection();
        if (csConn != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(csConn.getDaemonName()).append(".")
                    .append("AuthenticateCheckToken");
            r = mkv.getPublishManager().getMkvFunction(sb.toString());
        }
        return (r);
    }

    /**
     * True whenever the connection manager's find returns an entry for the component name.
     */
    public boolean isConnected(String component) {
        return (connection_manager.find(component) != null);
    }
}
