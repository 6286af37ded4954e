/*
 * Tracks live connections to remote components by component name, the connection requests that
 * should be kept up, pending authentication requests, and backup groupings of components. wakeUp
 * starts periodic timers: a listener that retries binding the server socket, a retry timer that
 * dials pending requests every second, and optional statistics and collision reporters.
 * addConnection takes a request out of pendingRetries, and removeConnection puts it back so the
 * retry timer dials again; both rebuild the cached arrays and update the connection table.
 * closeAll runs once, and afterwards adds and removes return false. Most shared state is guarded
 * by this object's monitor.
 */
package com.selvolix.mkv;

import com.selvolix.connection.PshConnection;
import com.selvolix.mkv.enums.MkvConnectionDir;
import com.selvolix.mkv.enums.MkvPlatformEvent;
import com.selvolix.mkv.events.MkvPlatformListener;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.net.ServerAcceptor;
import com.selvolix.registry.ComponentStats;
import com.selvolix.registry.ConnectionStats;
import com.selvolix.utils.AsciiBuffer;
import com.selvolix.utils.ChainedHashMap;
import com.selvolix.utils.ConnectionDirs;
import com.selvolix.utils.gcmonitor.DeadlockMonitor;
import com.selvolix.utils.sysinfo.SystemInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConnectionManager {
    private final Mkv mkv;

    private final MkvPlatform platform;

    /**
     * Every accepted connection request, keyed by remote component name. An entry stays until
     * removeConnectionRequest drops it, and addConnectionRequest uses it to reject duplicates.
     */
    private final HashMap retries = new HashMap();

    /**
     * Requests that currently have no live connection, keyed like retries. RetryTask walks a copy
     * of this map, addConnection removes an entry, and removeConnection restores one.
     */
    private final HashMap pendingRetries = new HashMap();

    /**
     * The registration connection. It is volatile so the unsynchronized readers,
     * getCurrentCsConnection, notifyAuthRequestsCsUp and addAuthRequest, see the latest value
     * without taking the lock.
     */
    private volatile MkvConnection csConnection;

    /**
     * Authenticators keyed by their buildAuthToken value; a second request with the same token is
     * refused.
     */
    private final HashMap authRequests = new HashMap();

    private PeriodicTimer listenTask;

    private PeriodicTimer retryTask;

    private PeriodicTimer statReporter;

    private PeriodicTimer statCollector;

    private CollisionReporter collisionReporter;

    /**
     * Live connections keyed by remote component name. findConnectionByKey also looks entries up
     * with an AsciiBuffer key.
     */
    private final ChainedHashMap connections = new ChainedHashMap();

    /**
     * Snapshot of the values of connections, rebuilt by updateConnectionArrays on every add or
     * remove. Getters hand out this array itself, so callers must treat it as read-only.
     */
    private MkvConnection[] allConnections = new MkvConnection[0];

    /**
     * Outbound subset of allConnections, in the same relative order.
     */
    private MkvConnection[] outConnections = new MkvConnection[0];

    /**
     * Set once by closeAll. After that, addConnection and removeConnection return false and
     * RetryTask ends.
     */
    private volatile boolean closed = false;

    /**
     * Maps a component name to its backup id. Components that share one id form a group, and
     * isBackupInUse allows only one of them to hold a connection.
     */
    private final HashMap<String, String> backupIds = new HashMap<String, String>();

    /**
     * StatReporter sets this on each tick by comparing the tick's elapsed time with
     * cpustat_threshold. stop() reads it back.
     */
    private boolean healthy = true;

    /**
     * Constructs manager of connections.
     * 
     * @param mkv
     *            platform to run in
     * @param plat
     *            platform to notify
     */
    ConnectionManager(Mkv mkv, MkvPlatform plat) {
        this.mkv = mkv;
        this.platform = plat;
    }
    
    /**
     * Set current health status.
     * @param value
     */
    synchronized void setHealthy(boolean value){
    	this.healthy = value;
    }
    
    /**
    * Returns current health status.
    */
   synchronized boolean stop() {
   		// Returns the health flag, not a stop request. StatCollector updates the CPU peak only
   		// while this returns true.
   		return healthy;
   }

    /**
     * Opens a non-blocking server channel. The receive buffer is set from tcp_buffer before
     * binding, because for ServerSocket the larger sizes only take effect when set before bind. A
     * LISTENBACKLOG of 0 binds with the default backlog.
     */
    private ServerSocketChannel openServerSocket(int port) throws IOException {

        ServerSocketChannel socket = ServerSocketChannel.open();
        int backLog = this.mkv.getProperties().getIntProperty("LISTENBACKLOG");
        int tcp_buffer = this.mkv.getProperties().getIntProperty("tcp_buffer");
        socket.configureBlocking(false);
        socket.socket().setReceiveBufferSize(tcp_buffer);
        InetSocketAddress addr = new InetSocketAddress(port);

        if (backLog == 0) {
            socket.socket().bind(addr);
        } else {
            socket.socket().bind(addr, backLog);
        }
        return socket;

    }

    /**
     * this create the server ring listening to conn
     */
    void wakeUp() {

        // Properties are in seconds and are scaled to milliseconds below; for example a statime of
        // 30 gives a 30000 ms report interval.
        final int ctimeout = this.mkv.getProperties().getIntProperty("ctimeout");
        int port = this.mkv.getProperties().getIntProperty("listen");
        final int statime = this.mkv.getProperties().getIntProperty("statime");
        final int statime_sub = this.mkv.getProperties().getIntProperty("statime_sub");
        final int object_collisions_report_time = this.mkv.getProperties()
            .getIntProperty("object_collisions_report_time");

        // A listen value of -1 binds an ephemeral port at once, so the real port can be stored in
        // listenPort before any other code reads it. A positive port is bound later by
        // ListenTask's first tick. Zero or any other negative value starts no listener.
        if (port == -1) {

            try {
                ServerSocketChannel socket = openServerSocket(0);// open a serversocket
                                                         // in a random port
                port = socket.socket().getLocalPort();
                this.mkv.getProperties().listenPort = port;

                listenTask = new ListenTask(this.mkv, socket, port, ctimeout * 1000);

                listenTask.start2();
            } catch (IOException e) {
                // If the bind fails here, port still holds -1, so that is the value the log
                // message shows.
                if (this.mkv.isLogEnabled(100)) {
                    this.mkv.log.add(100, "PSH::" + "ERROR MkvServer: Cannot listen to " + port, e);
                }
            }
        } else if (port > 0) {
        	
            listenTask = new ListenTask(this.mkv, port, ctimeout * 1000);
            listenTask.start2();
        }

        // The retry task is always started, whatever the port setting. addConnectionRequest and
        // onComponentRegistered call wakeUp on it.
        retryTask = new RetryTask(this.mkv, 1000);
        retryTask.start2();

        if (statime > 0) {
            // The third argument, 60000 ms, becomes StatReporter's window for checking connection
            // failures, separate from its report interval.
            statReporter = new StatReporter(this.mkv, statime * 1000, 60 * 1000);
            statReporter.start2();
        }
        
        if(statime_sub > 0){
        	// statime_sub is also in seconds. StatCollector receives only the interval and reads
        	// everything else through the outer instance.
        	statCollector = new StatCollector(statime_sub * 1000);
        	statCollector.start2();
        }
        
        if(object_collisions_report_time > 0) {
        	collisionReporter = new CollisionReporter(object_collisions_report_time * 1000);

        	collisionReporter.start2();
        }
    }

    /**
     * Callers hold the monitor. A first pass counts the outbound connections so both arrays can be
     * sized exactly. A second pass fills from the end, decrementing outn, so outConnections keeps
     * the order of allConnections. Example: [A out, B in, C out] gives outn 2; i=2 puts C at index
     * 1, and i=0 puts A at index 0.
     */
    private void updateConnectionArrays() {
        List conns = this.connections.values();

        int alln = conns.size();
        int outn = 0;

        for (int i = 0; i < alln; ++i) {
            MkvConnection conn = (MkvConnection) conns.get(i);

            if (conn.direction.isOut()) {
                ++outn;
            }
        }

        this.allConnections = new MkvConnection[alln];
        this.outConnections = new MkvConnection[outn];

        for (int i = alln - 1; i >= 0; --i) {
            MkvConnection conn = (MkvConnection) conns.get(i);
            this.allConnections[i] = conn;

            if (conn.direction.isOut()) {
                this.outConnections[--outn] = conn;
            }
        }
    }

    /**
     * this end all operation on ring
     */
    final void closeAll() {
        // The closed flag and a snapshot of the tasks, connections and cs connection are taken
        // under the lock. The timers and connections are then stopped outside it, so threads that
        // need the monitor are not blocked behind stopAndWait. A second call returns at once.
        List conns = null;
        ArrayList tasks = new ArrayList();
        MkvConnection cs = null;

        synchronized (this) {

            if (this.closed) {
                return;
            }

            this.closed = true;
            conns = this.connections.values();

            tasks.add(this.listenTask);
            tasks.add(this.retryTask);
            tasks.add(this.statReporter);
            tasks.add(this.statReporter);
            tasks.add(this.statCollector);
            tasks.add(this.collisionReporter);

            cs = this.csConnection;
        }

        for (int i = 0; i < tasks.size(); i++) {
            PeriodicTimer t = (PeriodicTimer) tasks.get(i);

            // Timers that wakeUp never created are still null and are skipped.
            if (t != null) {
                t.stop();
            }
        }

        for (int i = 0; i < conns.size(); i++) {
            MkvConnection conn = (MkvConnection) conns.get(i);
            conn.stopAndWait();
        }

        // The maps are cleared only after every connection has stopped.
        synchronized (this) {
            this.listenTask = null;
            this.retryTask = null;
            this.statReporter = null;
            this.statReporter = null;
            this.statCollector = null;
            this.collisionReporter = null;

            this.connections.clear();
            this.retries.clear();
            this.pendingRetries.clear();
        }

        // The registration connection is stopped last, after the manager state has been cleared.
        if (cs != null) {
            cs.stopAndWait();
        }
    }

    /**
     * Add a connection to the Manager
     * 
     * @param conn
     *            connection to add
     * @return false if conn already in list or manager closed;
     */
    boolean addConnection(MkvConnection conn) {

        // Refuses the connection when the manager is closed, when a connection with the same
        // remote name exists, or when another member of its backup group is connected. Otherwise
        // the connection replaces its pending retry in the maps, and the cached arrays are rebuilt
        // while still under the lock.
        synchronized (this) {

            if (this.closed) {
                return false;
            }

            if (this.findConnectionByName(conn.getRemoteComponent()) != null) {
                return false;
            }

            if (this.isBackupInUse(conn.getRemoteComponent())) {
                return false;
            }

            ConnectionBase creq = (ConnectionBase) this.pendingRetries.remove(conn.getRemoteComponent());
            this.connections.put(conn.getRemoteComponent(), conn);
            updateConnectionArrays();

            if (conn.isRegistration()) {
                this.csConnection = conn;
                // The request stored under "CS" is cast to ServerSwitchConnection, so that entry
                // must be of that type. Its switch timer is reset once a registration connection
                // is up.
                ServerSwitchConnection retry = (ServerSwitchConnection) retries.get("CS");
                
                if (retry != null) {
                	retry.resetSwitchTimer();
                }
                
            }

        }

        // Network I/O runs outside the lock. A registration connection asks CS for its user, group
        // and component tables, and a failed send shuts that connection down. Any other connection
        // gets a connection-table update with code 1, built from its statistics.
        if (conn.isRegistration()) {
            // GET INFO FROM CS : USERS GROUPS and COMPONENTS
            try {
                conn.sendTableRequest("CS", "CS_USERS");
                conn.sendTableRequest("CS", "CS_GROUPS");
                conn.sendTableRequest("CS", "CS_COMPONENTS");
            } catch (IOException ioe) {
                conn.shutdown();
            }
        } else {
            int code = 1;
            this.platform.getReferenceData().connectionTable.update(code, conn.collectStatistics());
        }

        return true;
    }

    /**
     * Remove a connection from the Manager
     * 
     * @param connection
     *            connection to remove
     * @return false if conn not in list
     */
    boolean removeConnection(MkvConnection connection) {
        // The registration reference is cleared before the map lookup, so it is cleared even when
        // the connection is not in the map and false is returned.
        ConnectionBase retry = null;

        synchronized (this) {

            if (this.closed) {
                return false;
            }

            if (this.csConnection == connection) {
                this.csConnection = null;
            }

            // we remove the connection from the list, then its retry (if any)
            // goes back to the pending retries
            if (this.connections.remove3(connection.getRemoteComponent()) == null) {
                return false;
            }

            // The peer name is also dropped from the shared insecurePeers set in PshConnection.
            PshConnection.insecurePeers.remove(connection.getRemoteComponent());

            updateConnectionArrays();
            // If a request exists for this component, it goes back into pendingRetries so
            // RetryTask dials it again, and the table gets update code 2 with the request's info.
            // Without a request, the row gets code 3 with the connection's statistics.
            retry = (ConnectionBase) this.retries.get(connection.getRemoteComponent());

            if (retry != null) {
                this.pendingRetries.put(connection.getRemoteComponent(), retry);
            }
        }
        if (retry != null) {
            this.platform.getReferenceData().connectionTable.update(2,
					retry.getInfo());
        } else {
			this.platform.getReferenceData().connectionTable.update(3, 
					connection.collectStatistics());
        }

        return true;
    }

    /**
     * find a connection with given name
     * 
     * @param name
     *            remote component name
     * @return null if name not found
     */
    final synchronized MkvConnection findConnectionByName(String name) {
        // Returns null for a null name. A name missing from the map still matches the registration
        // connection when it equals that connection's local address.
        if(name==null)
        	return null;
        MkvConnection res = (MkvConnection) this.connections.get(name);

        if ((res == null) && (this.csConnection != null) && name.equals(this.csConnection.getLocalAddress())) {
            res = this.csConnection;
        }

        return res;
    }

    /**
     * find a connection with given name
     * 
     * @param name
     *            remote component name
     * @return null if name not found
     */
    final synchronized MkvConnection findConnectionByKey(AsciiBuffer name) {
        // The same lookup as findConnectionByName, keyed by an AsciiBuffer. The fallback relies on
        // AsciiBuffer.equals comparing against the cs connection's local address.
        if(name==null)
        	return null;
        MkvConnection res = (MkvConnection) this.connections.get(name);

        if ((res == null) && (this.csConnection != null) && name.equals(this.csConnection.getLocalAddress())) {
            res = this.csConnection;
        }

        return res;
    }

    /**
     * get connection with central storage
     * 
     * @return null if not connected existing
     */
    public final synchronized MkvConnection getCsConnection() {
        return this.csConnection;
    }

    /**
     * get connection with central storage
     * 
     * @return null if not connected existing
     */
    final MkvConnection getCurrentCsConnection() {
        // Reads the volatile field without locking, so it never waits on the monitor.
        return this.csConnection;
    }

    /**
     * Gets all connections
     * 
     * @return all connections
     */
    synchronized MkvConnection[] getAllConnections() {
        return this.allConnections;
    }

    /**
     * Gets all retry connections
     * 
     * @return all retry connections
     */
    synchronized HashMap getPendingRetries() {
        // Returns a copy, so callers may iterate it while the manager changes the map.
        return new HashMap(this.pendingRetries);
    }

    /**
     * Gets out connections
     * 
     * @return out connections
     */
    synchronized MkvConnection[] getOutConnections() {
        return this.outConnections;
    }

    /**
     * Registers the passed component having the passed backup, for future checks
     * if the backup is already registered
     * @param comp
     * @param backupId
     */
    synchronized void addBackup(String backupId, String comp) {
        // Keyed by component, so each component has at most one backup id, and a later call
        // overwrites an earlier one. Note the argument order: backup id first, then component.
        this.backupIds.put(comp, backupId);
    }
    
    /**
     * Unregisters the passed component having the passed backup, for future checks
     * if the backup is already registered
     * @param comp
     * @param backupId
     */
    synchronized void removeBackup(String backupId, String comp) {
        // Removes by component only; the backupId argument is not consulted.
        this.backupIds.remove(comp);
    }

    /**
     * Returns true if the specified local component has a backup 
     * (both primary and backup). 
     * 
     * @param comp
     * @return
     */
    synchronized boolean hasBackup(String comp) {
        return null != this.backupIds.get(comp);
    }
    
    /**
     * Returns true if the specified local component has a backup in use (both
     * primary and backup)
     * 
     * @param comp
     * @return
     */
    synchronized boolean isBackupInUse(String comp) {
        // Returns true if any component with the same backup id, including comp itself, has a live
        // connection. Example: {P→g, B→g} with P connected gives true for B, so addConnection
        // refuses B. The lock is reentrant, so the nested synchronized lookup does not block.
        String backupId = this.backupIds.get(comp);

        if (null != backupId) {
            for (Map.Entry<String, String> entry : backupIds.entrySet()) {
                if (entry.getValue().equals(backupId) && null != findConnectionByName(entry.getKey())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * this notify all object awaiting a cs connections that central storage is
     * up
     */
    void notifyAuthRequestsCsUp() {
        // The authenticators are copied under the lock and called back outside it, so a callback
        // can add or remove requests without deadlock. Nothing happens while no registration
        // connection exists.
        MkvConnection csConn = this.csConnection;

        if (csConn == null) {
            return;
        }

        Object requests[];

        synchronized (this) {
            requests = this.authRequests.values().toArray();
        }

        for (int i = 0; i < requests.length; i++) {
            MkvAuthenticator req = (MkvAuthenticator) requests[i];
            req.registerComponent(csConn);
        }
    }

    /**
     * this notify all object awaiting a cs connections that central storage is
     * down
     */
    void notifyAuthRequestsCsDown() {
        // Each pending authenticator is told to reset its first attempt, using the same snapshot
        // pattern as the method above.
        Object requests[];

        synchronized (this) {
            requests = this.authRequests.values().toArray();
        }

        for (int i = 0; i < requests.length; i++) {
            MkvAuthenticator req = (MkvAuthenticator) requests[i];
            req.resetFirstAttempt();
        }
    }

    /**
     * this implement the fuction for authenticating an user/pass
     * 
     * @param authReq
     *            authentication handler to call back
     * @return true if request OK: false userId already in use
     */
    boolean addAuthRequest(MkvAuthenticator authReq) {
        // The token is computed outside the lock. If CS is already connected, the new request
        // registers at once; otherwise notifyAuthRequestsCsUp registers it later.
        String key = authReq.buildAuthToken();

        synchronized (this) {

            if (this.authRequests.containsKey(key)) {
                return false;
            }

            this.authRequests.put(key, authReq);
        }

        MkvConnection csConn = this.csConnection;

        if (csConn != null) {
            authReq.registerComponent(csConn);
        }

        return true;
    }

    /**
     * this release the authentication request to MKV server
     * 
     * @param authReq
     *            MkvAuthValidator to remove
     */
    void removeAuthRequest(MkvAuthenticator authReq) {
        String key = authReq.buildAuthToken();

        synchronized (this) {
            this.authRequests.remove(key);
        }
    }

    /**
     * get authenticator to instantiate by key
     * 
     * @param key
     *            key of associated request
     * @return null if not found
     */
    synchronized MkvAuthenticator getAuthRequest(String key) {
        return (MkvAuthenticator) this.authRequests.get(key);
    }

    /**
     * Create a connection request
     * 
     * @param connReq
     *            connection request for a new connection
     * @return true if request is created, false otherwise
     */
    boolean addConnectionRequest(ConnectionBase connReq) {
        // Rejects a request for this component's own name and a second request for the same
        // component. An accepted request goes into both retries and pendingRetries.
        String comp = connReq.getComponent2();

        synchronized (this) {

            if (comp.equals(this.mkv.getProperties().getComponentName()) || this.retries.containsKey(comp)) {
                return false;
            }

            this.retries.put(comp, connReq);
            this.pendingRetries.put(comp, connReq);
        }

        if (!connReq.isConnected()) {
			this.platform.getReferenceData().connectionTable.update(1,
					connReq.getInfo());
        }

        // The retry timer is woken early only when the request reports connected or a live
        // connection for the component already exists. Otherwise it is dialed on the next
        // one-second tick.
        if (connReq.isConnected() || this.findConnectionByName(comp) != null) {
            this.retryTask.wakeUp();
        }

        return true;
    }

    /**
     * generate an event to retry a connection
     * 
     * @param component
     *            name of remote component
     * @return true if operation succeeded, false otherwise
     */
    boolean retryConnectionRequest(String component) {
        // Only non-local requests are handled, and they are removed through
        // removeConnectionRequest rather than dialed again. It returns false when no request
        // exists or the request is local.
        ConnectionBase retry;

        synchronized (this) {
            retry = (ConnectionBase) this.retries.get(component);
        }

        if ((retry != null) && !retry.isLocal()) {
            return this.removeConnectionRequest(component);
        }

        return false;
    }

    /**
	 * Remove a connection request
	 * 
	 * @param component
	 *            name of remote component
	 * @return true if request is removed, false otherwise
	 */
    boolean removeConnectionRequest(String component) {
        ConnectionBase retry;

        synchronized (this) {
            // The request is dropped from both maps together so RetryTask cannot pick it up again.
            retry = (ConnectionBase) this.retries.remove(component);
            this.pendingRetries.remove(component);
        }

        if (retry != null) {
            retry.disconnect();

            if (this.mkv.isLogEnabled(100)) {
                this.mkv.log.add(100, "PSH::Remove Connection Comp[" + component + "]");
            }

            // The live connection is looked up through the platform's client manager. An active
            // one is shut down; if none exists, the table row is updated with code 3 from the
            // request info.
            MkvConnection c = this.platform.getClientManager().findConnectionByName(component);

            if (c != null) {
                if (c.active) {
                    c.shutdown();
                }
            } else {
                this.platform.getReferenceData().connectionTable.update(3, retry.getInfo());

            }
            
            return (retry != null);
        } else if (this.mkv.isLogEnabled(100)) {
            this.mkv.log.add(100, "PSH::ERROR Remove Connection Comp[" + component + "] " + "Error[Entry not found]");
        }

        return false;
    }

    /**
     * when a component register retry pending connections
     * 
     * @param component
     *            name of component registering
     */
    void onComponentRegistered(MkvComponent component) {

        // Acts only when a request for the newly registered component is pending and not yet
        // connected. A disconnected request has its table row refreshed with code 2, and the retry
        // timer is woken only while CS is connected.
        ConnectionBase pending;

        synchronized (this) {
            pending = (ConnectionBase) this.pendingRetries.get(component.getName());

            if (pending == null) {
                return;
            }

            if (this.findConnectionByName(component.getName()) != null) {
                return;
            }
        }

        if (!pending.isConnected()) {
			this.platform.getReferenceData().connectionTable.update(2, pending.getInfo());
        }

        if (this.getCsConnection() != null) {
            retryTask.wakeUp();
        }
    }

    /**
     * when a component unregisters changes status of pending connections to DISC
     * 
     * @param component
     *            name of component registering
     */
    void onComponentUnregistered(MkvComponent component) {

        // Only the table row is refreshed, with code 2; the request stays pending.
        ConnectionBase pending;

        synchronized (this) {
            pending = (ConnectionBase) this.pendingRetries.get(component.getName());
        }

        if (null != pending) {
			this.platform.getReferenceData().connectionTable.update(2, pending.getInfo());
        }
    }

    /**
     * check if a component exist and is available
     * 
     * @param compTo
     *            name of destination component
     * @return true if component exist and is available
     */
    boolean isComponentAvailable(String compTo) {
        // A component is unavailable exactly when it has a registered backup id.
        if (this.hasBackup(compTo)) {
            return false;
        }

        return true;
    }

    /**
     * authenticates an user to a connection request
     * 
     * @param compname
     *            name of destination component
     * @param user
     *            id of the calling user
     * @param pwd
     *            password of the calling user
     * @return the outcome of the authentication.
     */
    byte authenticate(String compname, String user, String pwd) {
        // Result codes in order: 4 for shutdown, an unknown component, a component with a backup,
        // or an RGateway component. Then, only if users are defined: 2 for an unknown user and 3
        // for an active user whose internal name differs from pwd. Inactive users skip the
        // password check. Otherwise the result is 1. Example: a known component, an empty user
        // table and no backup give 1.
        byte res = 1;
        MkvComponent comp = this.platform.getComponent(compname);

        if (this.mkv.isShutdownRequested()) {
            return 4;
        } else if ((comp == null) || this.hasBackup(compname)) {
            return 4;
        } else if (comp.getType().equals("RGateway")) {
            return 4;
        } else if (!this.platform.getReferenceData().userTable.getUsers().isEmpty()) {
            MkvUser usr = this.platform.getReferenceData().userTable
                .getUser(user.toString());

            if (usr == null) {
                return 2;
            }

            if (usr.isActive() && !usr.getInternalName().equals(pwd)) {
                return 3;
            }
        }

        if (!this.isComponentAvailable(compname)) {
            return 2;
        }

        return res;
    }

    final void saveConnectionTable() {
        // The file goes to dbDirectory/MkvDB when a directory is configured, else to a relative
        // MkvDB. The path is then made absolute and created.
        String p_dbpath = this.mkv.getProperties().dbDirectory;

        if (p_dbpath.length() > 0) {
            p_dbpath = p_dbpath + File.separator + "MkvDB" + File.separator;
        } else {
            p_dbpath = "MkvDB";
        }

        p_dbpath = MkvProperties.toAbsolutePath(p_dbpath);
        (new File(p_dbpath)).mkdirs();

        // Errors are logged only when DBLOGERR is 1.
        boolean logerror = (this.mkv.getProperties().getIntProperty("DBLOGERR") == 1 ? true
            : false);

        // Output is written to a .tmp file first. The real file is deleted and replaced by
        // renaming only after the write completes, so an IOException leaves the previous file
        // untouched.
        File fd = new File(p_dbpath, "CT_CONNECTION.mvt.tmp");
        File fddest = new File(p_dbpath, "CT_CONNECTION.mvt");

        BufferedWriter bwriter = null;

        try {
            FileWriter fwriter = new FileWriter(fd);
            bwriter = new BufferedWriter(fwriter);

            String msg = "set Table {CT_CONNECTION}";
            bwriter.write(msg, 0, msg.length());
            bwriter.newLine();
            bwriter.newLine();

            Iterator it;
            synchronized (this) {
                // Iterates over a copy of retries taken under the lock, so file I/O happens
                // without holding the monitor.
                it = new HashMap(retries).entrySet().iterator();
            }

            while (it.hasNext()) {
                ConnectionBase retry = (ConnectionBase) ((Map.Entry) it.next())
                    .getValue();

                // Persists only requests that have a component, are not connected, and are not
                // local. Each one becomes three backslash-continued lines: Load, {ComponentName}
                // "name", and {ConnType} "type".
                if ((retry.component != null) && !retry.isConnected()
                    && !retry.isLocal()) {
                    msg = "Load\t\t\t\t" + "\\";
                    bwriter.write(msg, 0, msg.length());
                    bwriter.newLine();

                    msg = "\t\t" + "{ComponentName}" + " " + "\"" + retry.component
                        + "\"" + " " + "\\";
                    bwriter.write(msg, 0, msg.length());
                    bwriter.newLine();

                    msg = "\t\t" + "{ConnType}" + " " + "\""
                        + retry.connType.toString() + "\"";

                    bwriter.write(msg, 0, msg.length());
                    bwriter.newLine();
                }

            }

            bwriter.close();
            fddest.delete();

            if (!fd.renameTo(fddest) && logerror) {
                if (this.mkv.isLogEnabled(100)) {
                    this.mkv.log.add(100, "PSH::ERROR cannot rename CT_CONNECTION.mvt.tmp");
                }
            }
        } catch (IOException ioe) {
            if (logerror && this.mkv.isLogEnabled(100)) {
                this.mkv.log.add(100, "PSH::ERROR writing CT_CONNECTION.mvt.tmp", ioe);
            }
        } finally {
            if (bwriter != null) {
                try {
                    bwriter.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Matches a ComponentName line joined with the line that follows it, where the connection type
     * sits after ConnType.
     */
    private static final Pattern COMPONENT_LINE_PATTERN = Pattern
        .compile("\\s*ComponentName\\s+(.*)\\s+ConnType\\s+(.*)\\s*");

    /**
     * Matches a Load record once its continuation lines are joined, for example Load
     * {ComponentName} "X" {ConnType} "T", which captures X and T.
     */
    private static final Pattern LOAD_LINE_PATTERN = Pattern
        .compile("\\s*Load\\s+\\{ComponentName\\}\\s+\"(.*)\"\\s+\\{ConnType\\}\\s+\"(.*)\"\\s*");

    /**
     * Each record read from CT_CONNECTION.mvt is turned into a client request with the default
     * QoS. Records naming this component, and lines that match neither pattern, are skipped. The
     * file's absence is not an error.
     */
    final void loadConnectionTable() {
        boolean logerror = (this.mkv.getProperties().getIntProperty("DBLOGERR") == 1 ? true
            : false);
        String p_dbpath = this.mkv.getProperties().dbDirectory;

        if (p_dbpath.length() > 0) {
            p_dbpath = p_dbpath + File.separator + "MkvDB" + File.separator;
        } else {
            p_dbpath = "MkvDB";
        }

        p_dbpath = MkvProperties.toAbsolutePath(p_dbpath);

        File fd = new File(p_dbpath, "CT_CONNECTION.mvt");
        String this_component = this.mkv.getProperties().componentName;

        String compName = "";
        String ctype = "";

        if (!fd.exists()) {
            return;
        }

        BufferedReader breader = null;

        try {
            FileReader freader = new FileReader(fd);
            breader = new BufferedReader(freader);
            String line;

            while (breader.ready()) {
                line = breader.readLine();

                if (line.startsWith("ComponentName")) {
                    line = line + " ";
                    line = line + breader.readLine();

                    Matcher m = COMPONENT_LINE_PATTERN.matcher(line);

                    if (m.matches()) {
                        compName = m.group(1);
                        ctype = m.group(2);
                    }
                }

                else if (line.startsWith("Load")) {
                    // Strips each trailing backslash and appends the next line, so the three lines
                    // written by saveConnectionTable form one string for LOAD_LINE_PATTERN.
                    while (line.endsWith("\\")) {
                        line = line.substring(0, line.length() - 1);
                        line = line + breader.readLine();
                    }

                    Matcher m = LOAD_LINE_PATTERN.matcher(line);

                    if (m.matches()) {
                        compName = m.group(1);
                        ctype = m.group(2);
                    }
                }

                // The direction is parsed for every line, but it is used only when a component
                // name was captured.
                MkvConnectionDir cdir = ConnectionDirs.fromString(ctype);

                if (((!compName.equals(this_component))) && (!compName.equals(""))) {
                    // A failed request is ignored so the rest of the file still loads.
                    try {
                        this.platform.requestClient(compName, cdir, false, this.mkv
                            .getProperties().getDefaultConnectionQoS());
                    } catch (MkvException mkve) {
                    }
                }

                // Resets the captured values so a line that does not match cannot reuse the
                // previous record.
                compName = "";
                ctype = "";
            }

            breader.close();
        } catch (IOException ioe) {
            if (logerror && this.mkv.isLogEnabled(100)) {
                this.mkv.log.add(100, "PSH::ERROR loading CT_CONNECTION.mvt", ioe);
            }
        } finally {
            if (breader != null) {
                try {
                    breader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Tries to start accepting on each tick, at the ctimeout interval, until an acceptor with a
     * channel exists. After that, each tick returns early.
     */
    class ListenTask extends PeriodicTimer {
        final int tcpBuffer;

        int port;

        boolean started = false;

        ServerAcceptor acceptor;

        ServerSocketChannel serverSocket;

        ListenTask(Mkv mkv, int port, int interval) {
            super(mkv, "MkvServer", interval, null);
            this.tcpBuffer = mkv.getProperties().getIntProperty("tcp_buffer");
            this.port = port;
        }

        public ListenTask(Mkv mkv, ServerSocketChannel socket, int port, int interval) {
            this(mkv, port, interval);
            this.serverSocket = socket;
        }

        @Override
        public boolean onTick(long t, Object ud) {
            if (ConnectionManager.this.mkv.isShutdownRequested())
                return false;

            if ((this.acceptor != null) && (this.acceptor.getChannel() != null)) {
                return true;
            }

            try {
                if (ConnectionManager.this.mkv.isLogEnabled(100)) {
                    ConnectionManager.this.mkv.log.add(100, "PSH::" + "MkvServer: Trying to listen to "
                        + this.port);
                }

                int backLog = ConnectionManager.this.mkv
                    .getProperties().getIntProperty("LISTENBACKLOG");

                // A channel already opened by wakeUp is reused while still open; otherwise the
                // port is bound here. A failure sends a system warning inside a flush block and is
                // retried on the next tick.
                if ((this.serverSocket != null) && this.serverSocket.isOpen()) {
                    this.acceptor = new ServerAcceptor(ConnectionManager.this.mkv.proactor,
                        this.serverSocket);
                } else {
                    ServerSocketChannel socket = ConnectionManager.this.openServerSocket(port);
                    acceptor = new ServerAcceptor(ConnectionManager.this.mkv.proactor, socket);
                }

                if (ConnectionManager.this.mkv.isLogEnabled(100)) {
                    ConnectionManager.this.mkv.log.add(100, "PSH::" + "Listening to port " + this.port + " backlog "
                        + backLog);
                }
            } catch (Exception e) {
                ConnectionManager.this.platform.startFlushBlock();

                try {
                    ConnectionManager.this.platform.sysMessage(MkvPlatform.SYS_WARNING_code,
                        "socket error [listen failed]: port [" + this.port + "]");
                } catch (MkvException mkve) {
                } finally {
                    ConnectionManager.this.platform.endFlushBlock();
                }

                if (ConnectionManager.this.mkv.isLogEnabled(100)) {
                    ConnectionManager.this.mkv.log.add(100, "PSH::" + "ERROR MkvServer: Cannot listen to "
                        + this.port, e);
                }
            }

            return true;
        }
    }

    class RetryTask extends PeriodicTimer {
        RetryTask(Mkv mkv, int interval) {
            super(mkv, "MkvClient", interval, null);
        }

        @Override
        public boolean onTick(long t, Object ud) {
            HashMap trying_copy;

            // The closed and shutdown checks and the copy of pendingRetries happen together under
            // the lock. Dialing then runs outside it.
            synchronized (ConnectionManager.this) {

                if (ConnectionManager.this.closed || ConnectionManager.this.mkv.isShutdownRequested()) {
                    return false;
                }

                trying_copy = new HashMap(ConnectionManager.this.pendingRetries);
            }

            for (Iterator it = trying_copy.values().iterator(); it.hasNext();) {
                ConnectionBase retry = (ConnectionBase) it.next();

                // A request is skipped when it is connected and CS is up, or when it is not
                // connected and a live connection for its component already exists. Every other
                // pending request gets connect2 on each one-second tick.
                if ((retry.isConnected() && (ConnectionManager.this.getCsConnection() != null))
                    || (!retry.isConnected() && (ConnectionManager.this.findConnectionByName(retry.getComponent2()) != null))) {
                    continue;
                }

                retry.connect2();
            }

            return true;
        }

    }
    
    /**
     * A static counter shared across the process. StatReporter reads it and resets it once per
     * check window.
     */
    public static AtomicInteger connectionFailures = new AtomicInteger( 0 );
    public static final String MAX_FAILURES_MESSAGE = "Maximum number of connection failures detected: ";
    public static final String BACK_TO_NORMAL_MESSAGE = "Connections back to normal: ";
    
    class StatReporter extends PeriodicTimer {
    	private final long cpuThreshold;
    	private final long failureThreshold;
    	private final long checkInterval;
    	private long lastCheckTime = 0L;
    	private boolean failing = false;

        
        StatReporter(Mkv mkv, int interval, int connectionCheckTimer) {
            super(mkv, "StatReporter", interval, null);
            cpuThreshold = mkv.getProperties().getIntProperty("cpustat_threshold");
            failureThreshold = mkv.getProperties().getIntProperty("connection_failure_threshold");
            checkInterval = connectionCheckTimer;
        }

    	/**
    	 * Runs at most once per checkInterval, and only when connection_failure_threshold is
    	 * non-zero; lastCheckTime starts at 0, so the first tick checks. Example with threshold 5:
    	 * 7 failures in a window send a warning and set failing. A later window with 2 sends the
    	 * back-to-normal message and clears failing. The counter is zeroed after every check.
    	 */
    	public void checkFailureThreshold(){
    		long now = System.currentTimeMillis();
    		if(failureThreshold != 0 && now - lastCheckTime > checkInterval){
	        	int failures = connectionFailures.get();
	    		if (failures >= failureThreshold){
	    			try {
	    				platform.sysMessage(MkvPlatform.SYS_WARNING_code, MAX_FAILURES_MESSAGE + failures + " >= " + failureThreshold);
	    				failing = true;
	    			} catch( Exception e1 ) {
	    				if (mkv.isLogEnabled(100)) {
	    					mkv.log.add(100, "PSH::ERROR Cannot notify to SysAdmin: " + MAX_FAILURES_MESSAGE +
	    							failures + " >= " + failureThreshold );
	    				}
	    			}
	    		} else if(failing) {
	    			try {
	    				platform.sysMessage(MkvPlatform.SYS_MESSAGE_code, BACK_TO_NORMAL_MESSAGE + failures + " (threshold " + failureThreshold + ")");
	    			} catch( Exception e1 ) {
	    				if (mkv.isLogEnabled(100)) {
	    					mkv.log.add(100, "PSH::ERROR Cannot notify to SysAdmin that the condition has expired: " + MAX_FAILURES_MESSAGE + 
	    							failures + " >= " + failureThreshold );
	    				}
	    			}
		        	failing = false;
	    		}
	    		connectionFailures.set(0);
	        	lastCheckTime = now;
    		}
    	}
        
        @Override
        public boolean onTick(long t, Object ud) {
            // reload the reporting interval
        	setDelay(mkv.getProperties().getIntProperty("statime") * 1000);
        	
        	ComponentStats stat = mkv.takeCopy(true);
        	// Time from the tick's scheduled time t until the statistics copy finishes. A value
        	// below cpustat_threshold ms marks the manager healthy.
        	long elapsed = System.currentTimeMillis() - t;
            
        	checkFailureThreshold();
        	
        	setHealthy(elapsed < this.cpuThreshold);

            DeadlockMonitor.markActive();
            
            if (mkv.isLogEnabled(100)) {
                PrivateMkvProxy.addBroadcast(mkv, mkv.log, 100, stat.describe());

                PrivateMkvProxy.addBroadcast(mkv, mkv.log, 100, "PSH::HWINFO "
                    + SystemInfo.getInfo() + " timezone {"
                    + TimeZone.getDefault().getDisplayName() + "}");
            }

            try {
                platform.startFlushBlock();

                // stats is indexed like conns, and registration connections leave null slots. The
                // table is published before each statistic is reset, so the published figures
                // cover the period just ended. The flush block is always ended in finally.
                MkvConnection[] conns = getAllConnections();
                ConnectionStats[] stats = new ConnectionStats[conns.length];

                for (int i = 0; i < conns.length; ++i) {
                    MkvConnection conn = conns[i];

                    if (!conn.isRegistration()) {
                        ConnectionStats constat = conn.collectStatistics();
                        stats[i] = constat;

                        if (mkv.isLogEnabled(100)) {
                            PrivateMkvProxy.addBroadcast(mkv, mkv.log, 100, conns[i].getSummary());
                        }
                    }
                }

                platform.getReferenceData().connectionTable.publish();

                for (int i = 0; i < stats.length; ++i) {

                    if (stats[i] != null) {
                        stats[i].reset();
                    }
                }

                platform.getReferenceData().componentTable.update(2, stat);
                mkv.getCustomStatsManager().publish();
            } finally {
                platform.endFlushBlock();
            }

            return true;
        }
    }
    
    class StatCollector extends PeriodicTimer{
    	
    	StatCollector(int interval) {
            super(mkv, "StatCollector", interval, null);
        }
        
		@Override
		public boolean onTick(long statime_sub, Object userData) {
			DeadlockMonitor.markActive();
			
			// The CPU peak is updated only while healthy.
			if(ConnectionManager.this.stop()){
				ComponentStats serverStats = mkv.takeCopy(false);
				serverStats.updateCpuPeak(statime_sub);
	        }
			
			mkv.getTickDataCollector().collect();
			
			// Walks the connections of the platform's client manager. Each non-registration
			// connection is sent a timed message carrying the current microsecond clock truncated
			// to 32 bits. Example: nanoTime 5000000000123 gives 5000000000 µs, which masks to
			// 705032704.
			MkvConnection[] conns = platform.getClientManager().getAllConnections();

            for (int i = 0; i < conns.length; ++i) {
                MkvConnection conn = conns[i];

                if (!conn.isRegistration()) {
                    try {
                        conn.sendTimed((byte) 1, (int)((System.nanoTime() / 1000) & 0xFFFFFFFFL));
                    } catch (IOException ioe) {
                        // A failed send shuts that connection down, and the loop continues with
                        // the rest.
                        conn.shutdown();
                    }
                }
            }
			
			return true;
		}
    	
    }
    
    class CollisionReporter extends PeriodicTimer {
    	private final ObjectCollisionReporter collisionHandler;
        private final boolean ignoreDaemonCollisions;
        
        CollisionReporter(final int interval) {
        	super(mkv, "CollisionReporter", interval, null);

        	this.collisionHandler = new ObjectCollisionReporter(mkv); 
        	this.ignoreDaemonCollisions = mkv.getProperties().getIntProperty("ignore_daemon_object_collisions") != 0;

        	// The listener keeps the collision tracking aligned with connection state: CS and the
        	// last registration daemon are reset on REGISTER and cleared on UNREGISTER, and other
        	// components are reset on connect and cleared on disconnect. When
        	// ignore_daemon_object_collisions is set, the platform events do nothing.
        	mkv.getEventDispatcher().addPlatformListener(new MkvPlatformListener(){
        		@Override
        		public void onMain(MkvPlatformEvent e){
        			if (ignoreDaemonCollisions) {
                        return;
                    }

        			if (e == MkvPlatformEvent.REGISTER) {
        				collisionHandler.resetConnection("CS");
        				collisionHandler.resetConnection(mkv.getLastRegistrationDaemon());
        			} 
        			else if (e == MkvPlatformEvent.UNREGISTER) {
        				collisionHandler.clearConnection("CS");
        				collisionHandler.clearConnection(mkv.getLastRegistrationDaemon());
        			}
        		}

        		@Override
        		public void onComponent(MkvComponent component, boolean registered){
        		}

        		@Override
        		public void onConnect(String componentName, boolean connect) {
        			if (connect) {
        				collisionHandler.resetConnection(componentName);
        			} else {
        				collisionHandler.clearConnection(componentName);
        			}
        		}
        	});
        }

        @Override
        public boolean onTick(long t, Object ud) {
        	this.collisionHandler.reportCollisions();
        	return true;
        }

        void onCollision(MkvObject newObj, MkvObject rtdbObj) {
            String objFrom = rtdbObj.getFrom();
            String objOrig = rtdbObj.getOrig();

            // With the ignore flag set, a collision is dropped when the stored object came from CS
            // or originated at CS, at the last registration daemon, or at a component this
            // platform hosts.
            if (ignoreDaemonCollisions
                    && (objFrom.equals("CS") || objOrig.equals("CS") 
                    || objOrig.equals(mkv.getLastRegistrationDaemon()) || mkv.getPlatform().hasComponent(objOrig))) {
                return;
            }

        	this.collisionHandler.onObjectCollision(newObj, rtdbObj);
        }
    }

    void onObjectCollision(MkvObject newObj, MkvObject rtdbObj) {
        // Collisions are dropped while no reporter exists: before wakeUp, after closeAll, or when
        // object_collisions_report_time is not positive.
        if (collisionReporter == null) {
            return;
        }
        collisionReporter.onCollision(newObj, rtdbObj);
    }
    
	/**
	 * Removes the given originators from every connection.
	 * 
	 * @param origs
	 */
	synchronized void forwardOrigins(ArrayList<String> origs) {
		// Clones the shared snapshot, then has each connection drop the given originators while
		// this manager's lock is held.
		MkvConnection[] conns = (MkvConnection[]) getAllConnections().clone();
		
		for (int j = 0; j < conns.length; ++j) {
			conns[j].removeOriginators(origs);
		}	            	
	}
}
