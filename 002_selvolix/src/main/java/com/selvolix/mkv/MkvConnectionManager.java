/*
 * Tracks this process's live connections, the outgoing connection requests that are still waiting
 * to connect, and the pending authorization requests, all guarded by the manager's own monitor.
 * start() launches timer tasks: a listener that keeps retrying to open the server socket, a
 * once-a-second check that calls try_connect for each waiting request, and optional tasks that
 * report and sample statistics. addConnection and removeConnection move a component between the
 * connections and trying maps and rebuild the cached arrays. closeAll sets stopped, after which
 * later changes are refused. saveConn and loadConn persist the non-local, non-registration
 * requests in CT_CONNECTION.mvt and replay them through plat.connect.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvConnectionDir;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.proactor.ASocketChannelAcceptor;
import com.selvolix.table.CT_CONNECTION_Record;
import com.selvolix.table.CT_USER_Record;
import com.selvolix.table.RTDB_STAT_Record;
import com.selvolix.utils.MkvConnectionDirHelp;
import com.selvolix.utils.MkvStringBuffer;
import com.selvolix.utils.StringHashMap;
import com.selvolix.utils.stat.MkvStatisticsFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MkvConnectionManager {
	private final Mkv mkv;
	private final MkvPlatform plat;

	// these requests should be synchronized on "this"
	private final HashMap requests = new HashMap();
	/**
	 * Requests whose component has no connection at present, keyed by component name like
	 * requests. removeConnection puts a request back here, and addConnection or del takes it out.
	 */
	private final HashMap trying = new HashMap();

	// this connection does not need to be synchronized on "this",
	// as long as it is read first into a local variable
	private volatile MkvConnection csConn;

	// regular authorization requests, access synchronized on "this"
	private final HashMap authorizationRequests = 
		new HashMap();

	// these tasks are accessed by closeAll() and should be synchronized on 'this'
	private InternalMkvTimer serverTask;
	private InternalMkvTimer clientTask;
	private InternalMkvTimer statReporterTask;
	private InternalMkvTimer statCollectorTask;

	// this connections hashmap is synchronized on 'this'
	// every change should update the out[] and all[] arrays
	// via the updateCache() method
	private final StringHashMap connections = new StringHashMap();
	/**
	 * Snapshots rebuilt by updateCache as new arrays on every change, so a caller holding an older
	 * array can iterate it without the lock.
	 */
	private MkvConnection[] all = new MkvConnection[0];
	private MkvConnection[] out = new MkvConnection[0];

	// if stopped is true, no changes can be made
	private volatile boolean stopped = false;

	private final HashSet blockRemoteReq = new HashSet();


	/**
	 * Set by the report task from how long gathering statistics took; the collecting task skips
	 * sampling while it is false.
	 */
	private boolean sampleEnabled = true;

	MkvConnectionManager(Mkv mkv, MkvPlatform plat) {
		this.mkv = mkv;
		this.plat = plat;
	}

	synchronized void enableSampling(boolean value) {

		sampleEnabled = value;
	}

	synchronized boolean isSampleEnabled() {

		return sampleEnabled;
	}

	/*
	 * starts the server, connection check and statistics tasks
	 */
	void start() {
		// ctimeout, statime and statime_sub are multiplied by 1000 when they become task
		// intervals.
		int ctimeout = mkv.getProperties().getIntProperty("ctimeout");
		int port = mkv.getProperties().getIntProperty("listen");
		int statime = mkv.getProperties().getIntProperty("statime");
		int statime_sub = mkv.getProperties().getIntProperty("statime_sub");

		// A listen port outside 1..65535, such as 0, starts no server task, so this process
		// accepts no incoming connections.
		if (port > 0 && port <= 65535) {
			serverTask = new MkvServerTask(mkv, port, ctimeout * 1000);
			serverTask.start();
		}

		// The connection check runs every 1000 ms whatever the properties say; add() and
		// addComponent() can also wake it early.
		clientTask = new MkvConnectionCheckTask(mkv, 1000);
		clientTask.start();

		if (statime > 0) {
			statReporterTask = new MkvStatReportingTask(mkv,
					statime * 1000);
			statReporterTask.start();
		}

		if (statime_sub > 0) {
			statCollectorTask = new MkvStatCollectingTask(
					statime_sub * 1000);
			statCollectorTask.start();
		}
	}

	/*
	 * must be called from a synchronized context
	 */
	private void updateCache() {
		// Works in two passes: it counts the outgoing connections to size out[], then fills both
		// arrays walking backwards so that out[--outn] keeps the same order as all[]. For example,
		// values A(out), B(in), C(out) give all=[A,B,C] and outn=2, and the backward walk stores C
		// at out[1], then A at out[0].
		List conns = connections.getValues();
		int alln = conns.size();
		int outn = 0;
		for (int i = 0; i < alln; i++) {
			MkvConnection conn = (MkvConnection) conns.get(i);
			if (conn.direction.isOut()) {
				outn++;
			}
		}
		all = new MkvConnection[alln];
		out = new MkvConnection[outn];

		for (int i = alln - 1; i >= 0; i--) {
			MkvConnection conn = (MkvConnection) conns.get(i);
			all[i] = conn;
			if (conn.direction.isOut()) {
				out[--outn] = conn;
			}
		}
	}

	final void closeAll() {
		List conns = null;
		ArrayList tasks = new ArrayList();
		MkvConnection cs = null;

		// stopped is set and the tasks and connections are captured under the lock, but closing
		// happens outside it. Callbacks such as removeConnection can then take the lock again, and
		// they return false once stopped is true.
		synchronized (this) {
			if (stopped) {
				return;
			}
			stopped = true;

			conns = connections.getValues();

			tasks.add(serverTask);
			tasks.add(clientTask);
			tasks.add(statReporterTask);
			tasks.add(statReporterTask);
			tasks.add(statCollectorTask);
			cs = csConn;
		}

		for (int i = 0; i < tasks.size(); i++) {
			InternalMkvTimer t = (InternalMkvTimer) tasks.get(i);
			if (t != null) {
				t.close();
			}
		}

		for (int i = 0; i < conns.size(); i++) {
			MkvConnection conn = (MkvConnection) conns.get(i);
			conn.close_sync();
		}

		synchronized (this) {
			serverTask = null;
			clientTask = null;
			statReporterTask = null;
			statReporterTask = null;
			statCollectorTask = null;
			connections.clear();
			requests.clear();
			trying.clear();
		}

		if (cs != null) {
			cs.close_sync();
		}
	}

	/**
	 * Refuses a connection when one already exists for the component; because find also matches
	 * csConn's daemon name, that name counts as taken too.
	 */
	final boolean addConnection(MkvConnection conn) {
		synchronized (this) {
			if (stopped) {
				return false;
			}

			if (find(conn.getRemoteComponent()) != null) {
				return false;
			}

			// Taking the entry out of trying stops the check task from retrying while this
			// connection lives. The request stays in requests, so removeConnection can put it
			// back.
			MkvClientRequest creq = (MkvClientRequest) 
				trying.remove(conn.getRemoteComponent());
			connections.put(conn.getRemoteComponent(), conn);
			updateCache();

			// A registration connection becomes csConn, and any pending "CS" request is told that
			// it connected.
			if (conn.isRegistration()) {
				csConn = conn;
				MkvRegistrationRequest retry = (MkvRegistrationRequest)
					requests.get("CS");
				// technically, this check is not needed;
				// it's useful to avoid a potential npe
				if (retry != null) {
					retry.connected();
				}
			}
		}

		// The CS table subscriptions are written outside the lock; if any write throws, the
		// connection is closed.
		if (conn.isRegistration()) {
			try {
				conn.writeTableSubscribe("CS", "CS_USERS");
				conn.writeTableSubscribe("CS", "CS_GROUPS");
				conn.writeTableSubscribe("CS", "CS_COMPONENTS");
			} catch (IOException ioe) {
				conn.close();
			}
		} else {
			int code = 1;
			plat.getTableManager().ct_connection.sendUpdate(code, conn.getStat());
		}
		return true;
	}

	/**
	 * Returns false when stopped or when the component was not in connections. If a request exists
	 * for the component it goes back into trying so the check task reconnects it, and the update
	 * then reports the request's stat instead of the connection's.
	 */
	final boolean removeConnection(MkvConnection connection) {
		MkvClientRequest retry = null;
		synchronized (this) {
			if (stopped) {
				return false;
			}

			// csConn is cleared before the map removal, so it is dropped even when the remove
			// below finds nothing.
			if (csConn == connection) {
				csConn = null;
			}

			if (connections.remove(connection.getRemoteComponent()) == null) {
				return false;
			}
			updateCache();

			retry = (MkvClientRequest) requests.get(connection.getRemoteComponent());
			if (retry != null) {
				trying.put(connection.getRemoteComponent(), retry);
			}
		}

		if (retry != null) {
			plat.getTableManager().ct_connection.sendUpdate(2, retry.getStat());
		} else {
			plat.getTableManager().ct_connection.sendUpdate(3, connection.getStat());
		}
		return true;
	}

	/**
	 * Looks up the name among the remote components first, then falls back to csConn when the name
	 * equals its daemon name.
	 */
	final synchronized MkvConnection find(String name) {
		if (name == null) {
			return null;
		}

		MkvConnection res = (MkvConnection) connections.get(name);
		if (res == null && csConn != null && name.equals(csConn.getDaemonName())) {
			res = csConn;
		}

		return res;
	}

	/**
	 * Same lookup as find(String), keyed by a MkvStringBuffer.
	 */
	final synchronized MkvConnection find(MkvStringBuffer name) {
		if (name == null) {
			return null;
		}

		MkvConnection res = (MkvConnection) connections.get(name);
		if (res == null && csConn != null && name.equals(csConn.getDaemonName())) {
			res = csConn;
		}

		return res;
	}

	final synchronized MkvConnection getCSConnection() {
		return csConn;
	}

	/**
	 * Relies on csConn being volatile; the value may already be stale when the caller uses it.
	 */
	final MkvConnection getCSConnection_not_synchronized() {
		return csConn;
	}

	/**
	 * Returns the cached array itself, not a copy; callers must not modify it, because every later
	 * reader sees the same array.
	 */
	final synchronized MkvConnection[] getConnections() {
		return all; 
	}

	/**
	 * Returns a copy so the caller can iterate while trying changes.
	 */
	final synchronized HashMap getTryingConnections() {
		return new HashMap(trying); 
	}

	final synchronized MkvConnection[] getOutConnections() {
		return out;
	}


	void blockRemoteAccess(String comp) {
		blockRemoteReq.add(comp);
	}

	void allowRemoteAccess(String comp) {
		blockRemoteReq.remove(comp);
	}

	/**
	 * Reads the volatile csConn once into a local so a concurrent removeConnection cannot null it
	 * mid-loop. It snapshots the requests under the lock so that trySend runs without holding it.
	 * Does nothing while there is no registration connection.
	 */
	void refreshAuthenticationRequests() {
		MkvConnection csConn = this.csConn;
		if (csConn == null) {
			return;
		}

		Object[] requests;
		synchronized (this) {
			requests = this.authorizationRequests.values().toArray();
		}

		for (int i = 0; i < requests.length; i++) {
			AuthenticationRequest ar = (AuthenticationRequest)requests[i];
			ar.trySend(csConn);
		}
	}

	/**
	 * The array copy lets reset run on every request outside the lock.
	 */
	void resetAuthenticationRequests() {
		Object[] requests;
		synchronized (this) {
			requests = this.authorizationRequests.values().toArray();
		}

		for (int i = 0; i < requests.length; i++) {
			AuthenticationRequest ar = (AuthenticationRequest)requests[i];
			ar.reset();
		}
	}

	/**
	 * Requests are keyed by component: a second request for the same component returns false and
	 * is not stored. A new request is sent at once if csConn exists; otherwise it waits for
	 * refreshAuthenticationRequests.
	 */
	boolean add(AuthenticationRequest authReq) {
		String key = authReq.getComponent();
		synchronized (this) {
			if (this.authorizationRequests.containsKey(key)) {
				return false;
			}
			this.authorizationRequests.put(key, authReq);
		}

		MkvConnection csConn = this.csConn;
		if (csConn != null) {
			authReq.trySend(csConn);
		}
		return true;
	}

	void del(AuthenticationRequest authReq) {
		String key = authReq.getComponent();
		synchronized (this) {
			this.authorizationRequests.remove(key);
		}
	}

	synchronized AuthenticationRequest findAuthenticationRequest(String key) {
		
		return (AuthenticationRequest)this.authorizationRequests.get(key);
	}

	/**
	 * Refuses a request to this process's own component name or to one already requested. The
	 * request goes into both requests and trying. The check task is woken at once for a
	 * registration request, or when a connection to the component already exists.
	 */
	boolean add(MkvClientRequest connReq) {
		String comp = connReq.getComponent();
		synchronized (this) {
			if (comp.equals(mkv.getProperties().getComponentName()) || 
					requests.containsKey(comp)) {
				return false;
			}

			requests.put(comp, connReq);
			trying.put(comp, connReq);
		}

		if (!connReq.isRegistration()) {
			plat.getTableManager().ct_connection.sendUpdate(1, 
					connReq.getStat());
		}

		if (connReq.isRegistration() || find(comp) != null) {
			clientTask.wakeup();
		}
		return true;
	}

	/**
	 * Removes only requests not marked local; the lookup here and the removal in del take the lock
	 * separately.
	 */
	boolean delNotLocal(String component) {
		MkvClientRequest retry;
		synchronized (this) {
			retry = (MkvClientRequest) requests.get(component);
		}
		
		if (retry != null && !retry.isLocal()) {
			return del(component);
		}
		return false;
	}

	/**
	 * Drops the request from both maps and closes it. A live connection is then closed only when
	 * its isMine flag is set; without a connection, the table gets an update with the request's
	 * stat. Logs and returns false when no request was stored.
	 */
	boolean del(String component) {
		MkvClientRequest retry;

		synchronized (this) {
			retry = (MkvClientRequest) requests.remove(component);
			trying.remove(component);
		}

		if (retry != null) {
			retry.close();

			if (mkv.checkLog(100)) {
				mkv.log.add(100, "PSH::Remove Connection Comp["
						+ component + "]");
			}

			MkvConnection c = plat.getConnectionManager().find(component);
			if (c != null) {
				if (c.isMine) {
					c.close();
				}
			} else {
				plat.getTableManager().ct_connection.sendUpdate(3, 
						retry.getStat());
			}

			return retry != null;
		} else {
			if (mkv.checkLog(100)) {
				mkv.log.add(100, "PSH::ERROR Remove Connection Comp["
						+ component + "] Error[Entry not found]");
			}
			return false;
		}
	}


	/**
	 * Acts only for a component that has a pending request and no connection yet. It publishes
	 * that request's stat, unless it is a registration request, and wakes the check task when a
	 * registration connection exists.
	 */
	void addComponent(MkvComponent component) {
		MkvClientRequest pending;
		synchronized (this) {
			pending = (MkvClientRequest) trying.get(component.getName());
			if (pending == null) {
				return;
			}

			// find synchronizes on the same monitor, which Java allows the holding thread to
			// re-enter.
			if (find(component.getName()) != null) {
				return;
			}
		}

		if (!pending.isRegistration()) {
			plat.getTableManager().ct_connection.sendUpdate(2, 
					pending.getStat());
		}

		if (getCSConnection() != null) {
			clientTask.wakeup();
		}
	}

	void removeComponent(MkvComponent component) {
		MkvClientRequest pending;
		synchronized (this) {
			pending = (MkvClientRequest) trying.get(component.getName());
		}
		if (pending != null) {
			plat.getTableManager().ct_connection.sendUpdate(2, 
					pending.getStat());
		}
	}

	/**
	 * Refuses unknown or blocked components. With an empty ct_user table every known component
	 * passes; otherwise the component's user must be present in ct_user, and a refusal is reported
	 * through sysMessage.
	 */
	boolean checkConnectionTo(String compTo) {
		MkvComponent comp = plat.getComponent(compTo);

		if (comp == null || blockRemoteReq.contains(compTo)) {
			return false;
		}

		if (plat.getTableManager().ct_user.getUsers().isEmpty())
		 {
			return true;
		}

		CT_USER_Record usr = plat.getTableManager().ct_user.getUser(comp.getUserName());
		if (usr == null) {
			try {
				plat.sysMessage(
					200,
					"CONNECTION FOR " +  compTo + " REFUSED "
							+ "(BAD USER " + comp.getUserName() + ")");
			} catch (MkvException e) {
			}

			return false;
		}

		return true;
	}

	/**
	 * Returns 4 during shutdown, for an unknown or blocked component, or for one of type RGateway.
	 * Returns 2 when the user is missing from a non-empty cs_users or checkConnectionTo refuses,
	 * and 3 when the user has standard auth and the password differs. Otherwise returns 1. For
	 * example, an empty cs_users skips the user and password checks, leaving only
	 * checkConnectionTo.
	 */
	byte checkLoginAuth(String compname, String user, String pwd) {
		byte res = 1;
		MkvComponent comp = plat.getComponent(compname);

		if (mkv.isShutdownInProgress()) {
			return 4;
		}

		// block remote request
		if (comp == null || blockRemoteReq.contains(compname)) {
			return 4;
		}

		if (comp.getType().equals("RGateway")) {
			return 4;
		}

		if (!plat.getTableManager().cs_users
				.getUsers().isEmpty()) {
			MkvUser usr = plat.getTableManager().cs_users.getUser(user.toString());
			if (usr == null) {
				return 2;
			}

			if (usr.hasStandardAuth() && !usr.getPasswd().equals(pwd)) {
				return 3;
			}
		}

		if (!checkConnectionTo(compname)) {
			return 2;
		}

		return res;
	}

	/**
	 * Writes a .tmp file and then replaces CT_CONNECTION.mvt by delete and rename, so an exception
	 * while writing leaves the previous file in place. Only requests that are non-registration,
	 * non-local and have a component are saved, as Load records continued by trailing backslashes,
	 * which loadConn's pattern reads back.
	 */
	final void saveConn() {
		String p_dbpath = mkv.getProperties().dbdir;

		// A non-empty dbdir gives dbdir + separator + MkvDB + separator; an empty one gives a
		// relative MkvDB, which getAbsolutePath then resolves.
		if (p_dbpath.length() > 0) {
			p_dbpath += File.separator + "MkvDB" + File.separator;
		} else {
			p_dbpath = "MkvDB";
		}
		p_dbpath = MkvProperties.getAbsolutePath(p_dbpath);

		File f = new File(p_dbpath);
		f.mkdirs();

		// DBLOGERR set to 1 turns on error logging for this file, both here and in loadConn.
		boolean logerror = mkv.getProperties()
				.getIntProperty("DBLOGERR") == 1;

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
				// The requests map is copied under the lock so the file is written without holding
				// it.
				it = new HashMap(requests).entrySet().iterator();
			}
			while (it.hasNext()) {
				Map.Entry pairs = (Map.Entry) it.next();

				MkvClientRequest retry = (MkvClientRequest)pairs.getValue();
				if ((retry.component == null) || retry.isRegistration() || retry.isLocal()) {
					continue;
				}

				msg = "Load\t\t\t\t\\";
				bwriter.write(msg, 0, msg.length());
				bwriter.newLine();

				msg = "\t\t{ComponentName} \"" + retry.component + "\" \\";
				bwriter.write(msg, 0, msg.length());
				bwriter.newLine();

				msg = "\t\t{ConnType} \"" + retry.ctype.toString() + "\"";
				bwriter.write(msg, 0, msg.length());
				bwriter.newLine();
			}

			bwriter.close();

			// The destination is deleted first because File.renameTo can fail on some platforms
			// when the target exists.
			fddest.delete();

			if (!fd.renameTo(fddest) && logerror && mkv.checkLog(100)) {
				mkv.log.add(100, "PSH::ERROR cannot rename CT_CONNECTION.mvt.tmp");
			}
		} catch (java.io.IOException ioe) {
			if (logerror && mkv.checkLog(100)) {
				mkv.log.add(100, "PSH::ERROR writing CT_CONNECTION.mvt.tmp", ioe);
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
	 * Matches a two-line record form: a ComponentName line joined with the following line holding
	 * ConnType, with the values taken without quotes.
	 */
	private static final Pattern pattern_java = Pattern
		.compile("\\s*ComponentName\\s+(.*)\\s+ConnType\\s+(.*)\\s*");

	/**
	 * Matches the joined Load record written by saveConn, capturing the quoted component name and
	 * connection type.
	 */
	private static final Pattern pattern = Pattern
		.compile("\\s*Load\\s+\\{ComponentName\\}\\s+\"(.*)\"\\s+\\{ConnType\\}\\s+\"(.*)\"\\s*");

	/**
	 * For each parsed record, calls plat.connect with a non-local request and the default QoS. It
	 * skips this process's own component and lines that yield no name, and ignores a connect error
	 * for a single record.
	 */
	final void loadConn() {
		boolean logerror = mkv.getProperties()
			.getIntProperty("DBLOGERR") == 1;

		String p_dbpath = mkv.getProperties().dbdir;

		if (p_dbpath.length() > 0) {
			p_dbpath += File.separator + "MkvDB" + File.separator;
		} else {
			p_dbpath = "MkvDB";
		}
		p_dbpath = MkvProperties.getAbsolutePath(p_dbpath);

		File fd = new File(p_dbpath, "CT_CONNECTION.mvt");

		// load connections from the previous session,
		// only if there is an older file
		String this_component = mkv.getProperties().component_name;
		String compName = "";
		String ctype = "";

		if (!fd.exists()) {
			return;
		}

		BufferedReader breader = null;
		try {
			FileReader freader = new FileReader(fd);
			breader = new BufferedReader(freader);

			while (breader.ready()) {
				String line = breader.readLine();

				if (line.startsWith("ComponentName")) {
					line += " ";
					line += breader.readLine();
					Matcher m = pattern_java.matcher(line);
					if (m.matches()) {
						compName = m.group(1);
						ctype = m.group(2);
					}
				} else if (line.startsWith("Load")) {
					// Continuation lines end in a backslash, which is stripped before the next
					// line is appended, so the three lines written by saveConn become one string.
					// For example, 'Load\t\t\t\t\' + '\t\t{ComponentName} "A" \' + '\t\t{ConnType}
					// "X"' joins into one line that matches with groups A and X.
					while (line.endsWith("\\")) {
						line = line.substring(0, line.length() - 1);
						line += breader.readLine();
					}
					Matcher m = pattern.matcher(line);
					if (m.matches()) {
						compName = m.group(1);
						ctype = m.group(2);
					}
				}

				// cdir is built for every line, including the header and blank lines where ctype
				// is empty; the name check below then skips the connect.
				MkvConnectionDir cdir = MkvConnectionDirHelp
						.create(ctype);

				if (!compName.equals(this_component) && !compName.equals("")) {
					try {
						plat.connect(compName, cdir, false, mkv.getProperties().getDefaultConnectionQoS());
					} catch (MkvException e) {
						// nothing to do
					}
				}

				// Cleared so that an unmatched next line cannot reuse this record's values.
				compName = "";
				ctype = "";
			}

			breader.close();

		} catch (java.io.IOException e) {
			if (logerror && mkv.checkLog(100)) {
				mkv.log.add(100, "PSH::ERROR loading CT_CONNECTION.mvt", e);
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

	/*
	 * initializes the receiving socket
	 */
	class MkvServerTask extends InternalMkvTimer {
		final int tcp_buffer;
		int port;
		boolean connected = false;
		ASocketChannelAcceptor asca;

		MkvServerTask(Mkv mkv, int port, int interval) {
			super(mkv, "MkvServer", interval, null);

			tcp_buffer = mkv.getProperties().getIntProperty("tcp_buffer");

			this.port = port;
		}

		/**
		 * On each run, while no acceptor holds a server socket channel, it tries to create one on
		 * the port. A failure is reported through sysMessage and the log, and the next run tries
		 * again. Returns false once shutdown is in progress.
		 */
		@Override
		public boolean call(long t, Object ud) {
			if (mkv.isShutdownInProgress()) {
				return false;
			}

			if (asca == null || asca.getServerSocketChannel() == null) {
				try {
					if (mkv.checkLog(100)) {
						mkv.log.add(100, "PSH::MkvServer: Trying to listen to "
								+ port);
					}

					int backLog = mkv.getProperties().getIntProperty("LISTENBACKLOG");
					asca = new ASocketChannelAcceptor(mkv.proactor, 
							new InetSocketAddress(port),
							tcp_buffer,
							backLog);

					if (mkv.checkLog(100)) {
						mkv.log.add(100, "PSH::Listening to port "
								+ port + " backlog " + backLog);
					}
				} catch (Exception e) {
					try {
						plat.startFlushBlock();
						plat.sysMessage(200,
								"socket error [listen failed]: port [" + port
										+ "]");
					} catch (MkvException e1) {
					} finally {
						plat.endFlushBlock();
					}
					if (mkv.log != null) {
						mkv.log.add(100, "PSH::ERROR MkvServer: Cannot listen to " 
								+ port, e);
					}
				}
			}
			return true;
		}
	}

	/*
	 * Tries to connect to all the pending components
	 */
	class MkvConnectionCheckTask extends InternalMkvTimer {
		MkvConnectionCheckTask(Mkv mkv, int interval) {
			super(mkv, "MkvClient", interval, null);
		}

		/**
		 * Copies trying under the lock so that slow try_connect calls do not block changes. A
		 * request is skipped when its connection already exists: csConn for registration,
		 * otherwise find(component). Returns false once stopped or shutting down.
		 */
		@Override
		public boolean call(long t, Object ud) {
			HashMap trying_copy;

			// use a copy of the "trying" hashmap, otherwise
			// this long loop will block further additions

			synchronized (MkvConnectionManager.this) {
				if (stopped || mkv.isShutdownInProgress()) {
					return false;
				}

				trying_copy = new HashMap(trying);
			}

			Iterator it = trying_copy.values().iterator();
			while (it.hasNext()) {
				MkvClientRequest retry = (MkvClientRequest) it.next();
				if (((retry.isRegistration() && getCSConnection() != null) || 
						(!retry.isRegistration() && find(retry.getComponent()) != null))) {
					continue;
				}
				retry.try_connect();
			}

			return true;
		}
	}

	class MkvStatReportingTask extends InternalMkvTimer {
		private final long maxstatime;

		MkvStatReportingTask(Mkv mkv, int interval) {
			super(mkv, "StatReporter", interval, null);
			maxstatime = mkv.getProperties().getIntProperty("cpustat_threshold");
		}

		/**
		 * Re-reads statime on each run, so a changed property alters the next delay. Sampling is
		 * turned off when the time since t, measured after getStat(true), reaches
		 * cpustat_threshold: with a threshold of 50 and 80 elapsed it goes off until a run ends
		 * under 50.
		 */
		@Override
		public boolean call(long t, Object ud) {
			setNextDelay(mkv.getProperties().getIntProperty("statime") * 1000);

			RTDB_STAT_Record stat = mkv.getStat(true);
			long elapsed = System.currentTimeMillis() - t;

			enableSampling(elapsed < maxstatime);

			if (mkv.checkLog(100)) {
				stat.traceStats(mkv.log);
				mkv.log.add(100, "PSH::HWINFO " + MkvStatisticsFactory.getHWInfo());
			}

			// All table updates sit in one flush block, which is ended in finally even if an
			// update throws. Temporary values are reset only after ct_connection.sendUpdate has
			// published them, and registration connections leave null slots that are skipped.
			try {
				plat.startFlushBlock();
				
				MkvConnection conns[] = getConnections();
				
				CT_CONNECTION_Record stats[] = new CT_CONNECTION_Record[conns.length];
				
				for (int i = 0; i < conns.length; i++) {
					MkvConnection conn = conns[i];

					
					if ( !conn.isRegistration() ) {

						CT_CONNECTION_Record constat = conn.getStat();
						stats[i] = constat;

						if (mkv.checkLog(100)) {
							conns[i].traceStats(mkv.log);
						}
					}
				}



				plat.getTableManager().ct_connection.sendUpdate();

				 
				for (int i = 0; i < stats.length; i++) {
					if (stats[i] != null) {
						stats[i].resetTempVar();
					}
				}

				plat.getTableManager().st_probe.sendUpdate();
				plat.getTableManager().rtdb_stat.sendUpdate(2, stat);
			} finally {
				plat.endFlushBlock();
			}

			return true;
		}
	}

	class MkvStatCollectingTask extends InternalMkvTimer {
		MkvStatCollectingTask(int interval) {
			super(MkvConnectionManager.this.mkv, "StatCollector", interval, null);
		}

		@Override
		public boolean call(long t, Object ud) {
			// Samples only while the report task has left sampling enabled.
			if (isSampleEnabled()) {
				mkv.getStat(false).sample(t);
			}

			MkvConnection[] conns = plat.getConnectionManager().getConnections();
			for (int i = 0; i < conns.length; i++) {
				MkvConnection conn = conns[i];
				if (conn.isRegistration()) {
					continue;
				}
				
				try {
					// Sends a round-trip probe stamped with the current time in microseconds,
					// truncated to the low 32 bits. For example, nanoTime 5000000123 gives
					// 5000000, which the mask leaves unchanged. A write failure closes the
					// connection.
					conn.roundTripDelay((byte) 1, (int)(System.nanoTime() / 1000 & 0xFFFFFFFFL));
				} catch (IOException e) {
					conn.close();
				}
			}

			return true;
		}
	}
}
