/*
 * Builds and holds a component's configuration: a name-keyed PropertyRegistry filled from system
 * properties, an optional init properties file and "-name value" command-line pairs, plus typed
 * fields copied out of it once at construction. The full constructor gathers arguments and QoS
 * hosts/ports into a map, calls initStore to create the registry, registers the built-in property
 * definitions with defaults and ranges, and then reads values back into fields. QoS builders turn
 * those fields into default connection and log-file settings. The debug level, SSL peer list and
 * supply filter keep live state that later accepted values replace. Service credentials are
 * requested from a daemon function first, with "<service>.user"/".pwd" properties as the fallback.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvLogFormat;
import com.selvolix.mkv.events.MkvFunctionCallEvent;
import com.selvolix.mkv.events.MkvFunctionCallListener;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.helper.MkvSupplyFactory;
import com.selvolix.mkv.properties.MkvIntProperty;
import com.selvolix.mkv.properties.MkvProperty;
import com.selvolix.mkv.properties.MkvPropertyGroup;
import com.selvolix.mkv.properties.MkvStringProperty;
import com.selvolix.mkv.qos.MkvConnectionQoS;
import com.selvolix.mkv.qos.MkvLogFileQoS;
import com.selvolix.mkv.qos.MkvQoS;
import com.selvolix.mkv.qos.MkvQoSSettings;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;
import com.selvolix.utils.PasswordCipher;

import java.applet.Applet;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Manages a repository of properties accessible via symbolic name.
 * 
 * <P>
 * Consists of a built-in collection of standard properties as well as
 * definitions provided by the host-component and set of accessor and mutator
 * methods for the repository.
 * 
 * <P>
 * The initial list of mappings is determined by the system properties and the
 * contents of the configuration.
 * 
 */
@Keep
@KeepPublicClassMemberNames
public class MkvProperties {

	/** Property store */
	private PropertyRegistry propertyStore;

	/**
	 * Used for logging, the routing/bridging check that picks dtflushtime limits, the QoS read at
	 * construction, and the publish manager used for credential requests.
	 */
	private final Mkv mkv;
	/**
	 * Taken from the QoS, or a new ExitingThreadGroup when the QoS supplies none; the minimal
	 * constructor leaves it null.
	 */
	private final ThreadGroup threadGroup;
	private final Applet applet;
	private final int componentVersion;

	final String componentName;
	/**
	 * Not final and the only volatile field here, so a write from one thread is visible to readers
	 * on other threads.
	 */
	volatile int listenPort;
	final String userName;
	final String password;
	final String[] startupServers;
	final String dbDirectory;
	final int aliveTimeout, connectionTimeout,
			negotiationTimeout;
	/**
	 * configHosts and configPorts are first taken from the QoS, then replaced from the
	 * cshost/csport properties; the constructor keeps the two arrays the same length.
	 */
	String[] configHosts;
	int[] configPorts;
	final int csRetryTime, roundTripDelay;
	final String gatewayHost;
	final int gatewayPort, registerProtocolVersion;
	/**
	 * These 0/1 switches stay ints; getDefaultConnectionQoS turns them into booleans with != 0.
	 */
	final int tcpBufferSize, tcpNoDelay, maxQueueSize;
	final int dtBlocking, dtFlowControl;
	final boolean dtSyncSend;
	final int maxDelay, dtBlockSize;
	/**
	 * Not final: DebugLevelProperty.acceptValue rewrites it whenever an accepted debug value
	 * differs from the current one.
	 */
	int debugLevel;
	String logsDir;
	/**
	 * logsBufferSize is in megabytes and is converted to bytes only in getDefaultLogFileQoS.
	 */
	private final int logsAsync, logsAsyncWait, logsBufferSize, logsFlushTime;
	final int minDiskFree;
	private final int applicationLogsThreadId;
	private final String logFormat;
	private final int fileBuffer, redirectStderr, statimeSub;
	/**
	 * Held in bytes: maxlogsize megabytes times 1024 * 1024, computed as a long; the default 1024
	 * gives 1073741824.
	 */
	private final long maxLogSize;
	private final SupplyFilterProperty supplyFilterProperty;
	int useMsecs;
	final String entitlementSource;
	final int entitlementReqTimeout;
	final boolean nativeTimestampEnabled;
	final int chainIdleTimeout;
	final boolean unicodeSupport;
	private final String auditSource;
	private final boolean auditJournal;
	private final boolean ultraLowLatency;
	final boolean tracesBroadcast;
    /**
     * The adaptlog.maxsyncwait value multiplied by 1,000,000; the default 2000 is stored as
     * 2,000,000,000.
     */
    final long adaptLogMaxSyncWait;
    final long adaptLogMinDiskThroughput;
    final boolean chainContentSub;
    final int securityLevel;

    /**
     * Kept as a field so isConnectionPeerSSL can query the peer set that the registered property
     * parsed.
     */
    final SslPeersProperty sslPeersProperty;

	/**
	 * Returns the underlying repository.
	 */
	PropertyRegistry getPropertyStore() {
		// Package-private access to the same registry the public accessors delegate to.
		return propertyStore;
	}

	/* accessors */
	public MkvConnectionQoS getDefaultConnectionQoS() {
		// Builds a new QoS object on each call. Int switches become booleans (non-zero means on).
		// maxQueueSize is already in bytes, because the constructor multiplied the KByte setting
		// by 1024.
		MkvConnectionQoS res = new MkvConnectionQoS();
		res.setRegisterClientProtocolVersion(this.registerProtocolVersion);
		res.setCalive(this.aliveTimeout);
		res.setCtimeout(this.connectionTimeout);
		res.setDtblocking(this.dtBlocking != 0);
		res.setDtflowcontrol(this.dtFlowControl != 0);
		res.setLog(this.mkv.log);
		res.setMaxqueuesize(this.maxQueueSize);
		res.setMaxdelay(this.maxDelay);
		res.setNegtimeout(this.negotiationTimeout);
		res.setTcp_buffer(this.tcpBufferSize);
		res.setDtblocksize(this.dtBlockSize);
		res.setTcp_nodelay(this.tcpNoDelay != 0);
		res.setWww(this.gatewayHost);
		res.setWwwport(this.gatewayPort);
		res.setUnicodeSupport(this.unicodeSupport);
		return res;
	}

	public MkvLogFileQoS getDefaultLogFileQoS() {
		// Mode selection: asynchronous when logsasync is non-zero, with the buffer converted from
		// MByte (default 1 gives 1048576 bytes); otherwise buffered when filebuffer > 0, using
		// logsflushtime and filebuffer; otherwise synchronous.
		MkvLogFileQoS res = new MkvLogFileQoS();
		if (logsAsync != 0)
			res.setAsynchronousMode(logsAsyncWait,
					(logsBufferSize * 1024 * 1024));
		else {
			if (fileBuffer > 0)
				res.setBufferedMode(logsFlushTime, fileBuffer);
			else
				res.setSynchronousMode();
		}
		res.setLevel(debugLevel);
		res.setMaxLogSize(this.maxLogSize);

		// Matched case-insensitively; any value other than unicode, utf8 or native, including
		// ascii, falls through to ASCII.
		if (logFormat.equalsIgnoreCase("UNICODE"))
			res.setFormat(MkvLogFormat.UNICODE);
		else if (logFormat.equalsIgnoreCase("UTF8"))
			res.setFormat(MkvLogFormat.UTF8);
		else if (logFormat.equalsIgnoreCase("NATIVE"))
			res.setFormat(MkvLogFormat.NATIVE);
		else				
			res.setFormat(MkvLogFormat.ASCII);
		// Thread ids are traced for any non-zero applicationlogsthreadid.
		res.setThreadIdTraced(applicationLogsThreadId == 0 ? false : true);
		return res;
	}

	public String getComponentName() {
		return componentName;
	}

	int getComponentVersion() {
		return componentVersion;
	}

	public ThreadGroup getThreadGroup() {
		return threadGroup;
	}

	public Applet getApplet() {
		return applet;
	}

	public void registerProperty(MkvProperty prop) {
		propertyStore.addProperty(prop);
	}

	public void registerPropertyGroup(MkvPropertyGroup prop) {
		propertyStore.addPropertyGroup(prop);
	}

	public String getProperty(String name) {
		// The lookup is entirely delegated, so name matching and value sources are decided by the
		// registry.
		return propertyStore.getValue(name);
	}

	public String getPasswordProperty(String name, String service) {
		// A value that starts with ':' after trimming is treated as ciphertext: the rest is
		// decrypted with the service name as the second argument, and any decryption failure
		// yields null. Other values come back trimmed, and a null name lookup or a null service
		// returns the raw value untouched.
		String val = getProperty(name);

		if (val != null && service != null) {
			val = val.trim();
			if (val.startsWith(":")) {
				try {
					val = PasswordCipher.decrypt(val.substring(1), service);
				} catch (Exception e) {
					val = null;
				}
			}
		}

		return val;
	}

	String getDecryptedProperty(String name) {
		// Delegates with a fixed service string, so a value not starting with ':' comes back
		// trimmed and a failed decryption comes back as null.
		return getPasswordProperty(name, "PASSPHRASE_PLACEHOLDER");
	}

	public String getPropertyError(String name) {
		return propertyStore.getError(name);
	}

	public boolean setProperty(String name, String value) throws MkvException {
		// The third argument is false here and true in setPropertyQuietly; rejected values surface
		// as MkvException.
		return propertyStore.setProperty(name, value, false);
	}

	/**
	 * Same as setProperty, but a thrown MkvException becomes a false return, so callers cannot
	 * tell rejection from failure.
	 */
	boolean setPropertyQuietly(String name, String value) {
		try {
			return propertyStore.setProperty(name, value, true);
		} catch (MkvException e) {
			return false;
		}
	}

	public int getIntProperty(String name) throws NumberFormatException {
		// Trims before parsing; an unknown name yields null, which Integer.parseInt rejects with
		// NumberFormatException.
		String prop = getProperty(name);
		if (prop != null)
			prop = prop.trim();
		return Integer.parseInt(prop);
	}

	public double getRealProperty(String name) throws NumberFormatException {
		String prop = getProperty(name);
		if (prop != null)
			prop = prop.trim();
		return Double.parseDouble(prop);
	}

	public Iterator propertyIterator() {
		return propertyStore.propertyIterator();
	}

	public Iterator propertyValueIterator() {
		return propertyStore.iterateAll();
	}

	public Iterator propertyValueIterator(String prefix) {
		// Only names with the given prefix are iterated, as decided by the registry's
		// keysWithPrefix.
		return propertyStore.keysWithPrefix(prefix);
	}

	public boolean checkDebugLevel(int level) {
		// True when the requested level is at or above the current threshold; with debugLevel 100,
		// level 100 passes and 99 does not.
		if (level >= debugLevel)
			return true;
		else
			return false;
	}

	/**
	 * Creates a minimal repository backed only by the system properties.
	 */
	MkvProperties(Mkv mkv, String componentName) {
		// Only mkv and componentName come from the caller. All other fields are zero, null or
		// false, except dbDirectory (empty string), nativeTimestampEnabled, tracesBroadcast and
		// chainContentSub (true), and fresh SSL-peer and supply-filter properties.
		this.mkv = mkv;
		this.threadGroup = null;
		this.applet = null;
		this.componentVersion = 0;
		this.componentName = componentName;
		this.listenPort = 0;
		this.userName = null;
		this.password = null;
		this.startupServers = null;
		this.dbDirectory = "";
		this.aliveTimeout = 0;
		this.connectionTimeout = 0;
		this.negotiationTimeout = 0;
		this.csRetryTime = 0;
		this.roundTripDelay = 0;
		this.gatewayHost = null;
		this.gatewayPort = 0;
		this.registerProtocolVersion = 0;
		this.tcpBufferSize = 0;
		this.tcpNoDelay = 0;
		this.maxQueueSize = 0;
		this.dtBlocking = 0;
		this.dtFlowControl = 0;
		this.dtSyncSend = false;
		this.maxDelay = 0;
		this.dtBlockSize = 0;
		this.logsAsync = 0;
		this.logsAsyncWait = 0;
		this.logsBufferSize = 0;
		this.logsFlushTime = 0;
		this.minDiskFree = 0;
		this.applicationLogsThreadId = 0;
		this.logFormat = null;
		this.fileBuffer = 0;
		this.redirectStderr = 0;
		this.statimeSub = 0;
		this.maxLogSize = 0;
		this.logsDir = null;
		this.useMsecs = 0;
		this.entitlementSource = null;
		this.entitlementReqTimeout = 0;
		this.nativeTimestampEnabled = true;
		this.chainIdleTimeout = 0;
		this.unicodeSupport = false;
        this.tracesBroadcast = true;
		this.auditSource = null;
		this.auditJournal = false;
		this.ultraLowLatency = false;
		this.adaptLogMaxSyncWait = 0;
		this.adaptLogMinDiskThroughput = 0;
		this.chainContentSub = true;
		this.sslPeersProperty = new SslPeersProperty();
		this.securityLevel = 0;
		this.supplyFilterProperty = new SupplyFilterProperty();
		// No argument map is given; the system Properties object is passed directly instead of the
		// lowercase-keyed copy initStore builds, and the name mapper is empty.
		propertyStore = new PropertyRegistry(mkv, applet, null, System
				.getProperties(), new HashMap());
	}

	/**
	 * Creates and fully populates a new repository.
	 */
	MkvProperties(Mkv mkv) {
		this.mkv = mkv;
		MkvQoS qos = mkv.getQoS();

		// Default init file name, resolved to an absolute path in initStore; a "-init" argument
		// replaces it.
		String init = "mkv.jinit";
		HashMap args_map = new HashMap();
		String[] args = qos.getArgs();

		ThreadGroup thread_group = qos.getThreadgroup();
		if (thread_group == null) {
			thread_group = new ExitingThreadGroup();
		}
		threadGroup = thread_group;
		applet = qos.getApplet();
		componentVersion = qos.getComponentVersion();

		if (args != null) {
			// i stops at length - 2, so a trailing flag with no value is dropped. Every index is
			// tested, so a value beginning with '-' is also read as a key: {"-a","-b","c"} stores
			// a=-b and b=c. Keys keep their typed case after the dash is removed.
			for (int i = 0; i < args.length - 1; i++) {
				if ((args[i] != null) && (args[i].length() != 0)
						&& ((args[i] != null) && (args[i].charAt(0) == '-'))
						&& (args[i + 1] != null)) {
					String arg = args[i].substring(1);
					args_map.put(arg, args[i + 1]);
					// A workdir argument also sets the user.dir system property; if that throws,
					// the error goes to stderr and parsing continues.
					if (arg.equalsIgnoreCase("workdir")) {
						try {
							java.lang.System.setProperty("user.dir",
									args[i + 1]);
						} catch (Exception e) {
							java.lang.System.err
									.println("ERROR: Cannot use workdir property["
											+ args[i + 1]
											+ "] Msg["
											+ e.getMessage() + "]");
						}
					} else if (arg.equalsIgnoreCase("init")) {
						init = args[i + 1];
					}
				}
			}
		}

		// Stored after the argument loop, so it replaces a "-COMPONENT" argument spelled the same
		// way.
		if (qos.getComponentName() != null) {
			args_map.put("COMPONENT", qos.getComponentName());
		}

		if (qos.getHosts() != null && qos.getHosts().length > 0) {
			configHosts = qos.getHosts();
			// Hosts are joined with single spaces, so {"h1","h2"} becomes "h1 h2", a form
			// parseList splits again when cshost is read.
			StringBuffer cshost_p = new StringBuffer();
			cshost_p.append(configHosts[0]);
			for (int i = 1; i < configHosts.length; i++) {
				cshost_p.append(" ");
				cshost_p.append(configHosts[i]);
			}
			args_map.put("CSHOST", cshost_p.toString());
		}

		if (qos.getPorts() != null && qos.getPorts().length > 0) {
			configPorts = qos.getPorts();
			// Ports are joined the same way, e.g. {13000,13001} becomes "13000 13001".
			StringBuffer csport_p = new StringBuffer();
			csport_p.append(configPorts[0]);
			for (int i = 1; i < configPorts.length; i++) {
				csport_p.append(" ");
				csport_p.append(configPorts[i]);
			}
			args_map.put("CSPORT", csport_p.toString());
		}

		// Must run before any addProperty call below, because it is what creates propertyStore.
		initStore(qos, init, args_map);

		// Each definition gives name, default, description and then a regex or a min/max range.
		// Every name read further down is registered before it is read.
		propertyStore.addProperty(new MkvStringProperty("COMPONENT",
				"unknown", "Component name", "[^/]{1,64}"));
		propertyStore.addProperty(new MkvIntProperty("LISTEN", 0,
				"Listen port", -1, 65535));
		propertyStore.addProperty(new MkvStringProperty("USER", "unknown",
				"User name"));

		propertyStore.addProperty(new MkvStringProperty("server", "",
				"Startup servers"));
		propertyStore.addProperty(new MkvStringProperty("DBDIR", "",
				"Database directory"));
		propertyStore.addProperty(new MkvIntProperty("dblogerr", 0,
				"Logs MkvDB handling errors", 0, 1));
		propertyStore
				.addProperty(new MkvIntProperty("syscomponent", 0, "", 0, 1));

		propertyStore.addProperty(new MkvIntProperty("calive", 240,
				"Alive connection timeout [sec]", 10, 100000));
		propertyStore.addProperty(new MkvIntProperty("ctimeout", 10,
				"Connection check timeout [sec]", 1, 100000));
		propertyStore.addProperty(new MkvIntProperty("negtimeout", 16,
				"Open connection timeout [sec]", 4, 240));
		propertyStore.addProperty(new MkvStringProperty("CSHOST",
				"localhost", "Config. server IP address/name"));
		propertyStore.addProperty(new MkvStringProperty("CSPORT", "13000",
				"Config. server listen port"));
		propertyStore.addProperty(new MkvIntProperty("csretry", 300,
				"Max retry time looking for CS before switch [sec]", 20, 36000));
		propertyStore.addProperty(new MkvIntProperty("rtdelay", 60,
				"Round trip delay timer [sec]", 10, 3600));
		propertyStore.addProperty(new MkvStringProperty("www", "",
				"Gateway host"));
		propertyStore.addProperty(new MkvIntProperty("wwwport", 0,
				"Gateway port", 0, 65535));
		propertyStore.addProperty(new MkvIntProperty(
				"registerclientprotocolversion", 4,
				"Protocol version requested on registration (1/2/3/4)", 1, 4));
		propertyStore.addProperty(new MkvIntProperty("tcp_buffer", 64 * 1024,
				"NO DESCRIPTION", 32 * 1024, 1024 * 1024));
		propertyStore.addProperty(new MkvIntProperty("tcp_nodelay", 1,
				"Disable Nagle algorithm (0/1)", 0, 1));
		propertyStore.addProperty(new MkvIntProperty("maxqueuesize", 128,
				"Max receive/send queue size [KByte]", 32, 8 * 1024));
		propertyStore.addProperty(new MkvIntProperty("dtblocking", 1,
				"Blocking mechanism (0/1)", 0, 1));
		propertyStore.addProperty(new MkvIntProperty("dtflowcontrol", 1,
				"Flow control mechanism (0/1)", 0, 1));
		propertyStore.addProperty(new MkvIntProperty("dtsyncsend", 0,
				"Synchronous send (0/1)", 0, 1));
		propertyStore.addProperty(new MkvIntProperty("maxdelay", 200,
				"Max round trip delay desired [msec]", 1, 10000));
		propertyStore.addProperty(new MkvIntProperty("dtblocksize", 256,
				"DTBlockSize [KByte]", 32, 1024 * 1024));
        
        // Registered in the store and also kept in the field so peer checks use its parsed set.
        sslPeersProperty = new SslPeersProperty();
        propertyStore.addProperty(sslPeersProperty);
        
        propertyStore.addProperty(new MkvStringProperty("JKSPassPhrase",
                "PASSPHRASE_PLACEHOLDER",
                "The passphrase of the Java Key Store file for encrypted SSL/TLS on data connections"));
        
        propertyStore.addProperty(new MkvIntProperty("listenbacklog", 0,
                "Socket listen backlog (0=let JVM choose)",0, 128));

		// Routing or bridging components get a dtflushtime default of 1000 with a minimum of 500;
		// all others get a default of 2 with a minimum of 1. The debug definition is the same in
		// both branches.
		if (this.mkv.isRouting() || this.mkv.isBridging()) {
			propertyStore.addProperty(new DebugLevelProperty("debug", 100,
					"Trace on files", -10000, 10000));
			propertyStore.addProperty(new MkvIntProperty("dtflushtime", 1000,
					"Interval between connection flushes [msec]", 500, Integer.MAX_VALUE));
		} else {
			propertyStore.addProperty(new DebugLevelProperty("debug", 100,
					"Trace on files", -10000, 10000));
			propertyStore.addProperty(new MkvIntProperty("dtflushtime", 2,
					"Interval between connection flushes [msec]", 1, Integer.MAX_VALUE));
		}
		
        // Same pattern as the SSL peers: the field keeps the parsed filter set for
        // isObjectSupplyFilter.
        supplyFilterProperty = new SupplyFilterProperty();
        propertyStore.addProperty(supplyFilterProperty);
        propertyStore.addProperty(new MkvIntProperty("traces.broadcast", 1, "Append setting traces and the periodic stats traces (Pinfo/Cinfo/HWINFO) on all open log files", 0, 1));
		propertyStore.addProperty(new MkvIntProperty("full_unicode_support", 1, "Full support for unicode strings (0/1)", 0, 1));
        propertyStore.addProperty(new DebugLevelProperty("trace_dt", 10, "Data Transfer trace level", -10000, 10000));
		propertyStore.addProperty(new MkvStringProperty(
				"publish_include_originator", "",
				"On record/chain publication include originator filter string list"));
		propertyStore.addProperty(new MkvStringProperty(
				"publish_exclude_originator", "",
				"On record/chain publication exclude originator filter string list"));		
		propertyStore.addProperty(new MkvStringProperty("publish_include", "",
				"On record/chain publication include filter string list"));
		propertyStore.addProperty(new MkvStringProperty("publish_exclude", "",
				"On record/chain publication exclude filter string list"));
		propertyStore.addProperty(new MkvIntProperty(
				"object_collisions_report_time", 60,
				"Report object collisions every 'N' seconds. (0=no report)", 0,
				32000));
		propertyStore.addProperty(new MkvIntProperty(
				"ignore_daemon_object_collisions", 1,
				"Ignore collisions of objects originating from daemon", 0, 1));
		propertyStore.addProperty(new MkvIntProperty(
				"ignore_like_type_object_collisions", 1,
				"Ignore collisions of like-type objects", 0, 1));
		// The override only logs the incoming value at level 100 and returns true without parsing
		// it.
		propertyStore.addProperty(new MkvIntProperty("logsdays", 2,
				"Keep trace files for 'N' days. (0=keep everything)", 0,
				Integer.MAX_VALUE) {
			public boolean acceptValue(String x) {
				if (mkv.isLogEnabled(100)) {
					mkv.log.add(100, "PSH::Setting logsdays {"
							+ x + "}");
				}
				return true; // unconditionally
			}

		});
		propertyStore.addProperty(new MkvStringProperty("LOGSDIR", "",
				"Logs directory"));
		// The pattern admits four formats, each in all-lower or all-upper case;
		// getDefaultLogFileQoS maps them to MkvLogFormat.
		propertyStore.addProperty(new MkvStringProperty("logformat", "ascii",
				"Logs file format", "^(unicode|UNICODE|utf8|UTF8|native|NATIVE|ascii|ASCII)$"));
		propertyStore.addProperty(new MkvIntProperty("filebuffer", 131072,
				"Log files buffer size [Byte]", 0, 4194304));
		propertyStore.addProperty(new MkvIntProperty("logsasync", 1,
				"Asynchronous logging (0=norm 1=async)", 0, 1));
		propertyStore.addProperty(new MkvIntProperty("logsasyncwait", 200,
				"Asynch log service wait interval (msecs)", 10, 1000));
		propertyStore.addProperty(new MkvIntProperty("logsbuffersize", 1,
				"Buffer size used for asynch logging [MByte]", 1, 500));
		propertyStore.addProperty(new MkvIntProperty("logsflushtime", -1,
				"Interval between log flushes [msec]", -1, 10000000));
		propertyStore.addProperty(new MkvIntProperty("mindiskfree", 0,
				"Min disk free for tracing (0=disabled) [MByte]", 0, 10000000));
		propertyStore.addProperty(new MkvIntProperty(
				"applicationlogsthreadid",
				1,
				"Trace thread id on application logs (0=disables 1=enabled)",
				0, 1));
		// Like logsdays, this override logs the value and accepts it without parsing.
		propertyStore.addProperty(new MkvIntProperty("statime", 60,
				"Statistics reporting interval", 0, 32000) {
			public boolean acceptValue(String x) {
				if (mkv.isLogEnabled(100)) {
					mkv
							.log
							.add(100, "PSH::Setting statime {" + x + "}");
				}
				return true; // unconditionally
			}

		});
		propertyStore.addProperty(new MkvIntProperty("statime_sub", 1,
				"Statistics sampling interval", 0, 60));
		propertyStore.addProperty(new MkvIntProperty("deadlock_detection", 1,
				"Deadlock detection mechanism", 0, 1));
		propertyStore.addProperty(new MkvIntProperty("cpustat_threshold", 100,
				"Threshold where disable CPU peak sampling", 0, 1000));
		propertyStore.addProperty(new MkvIntProperty("redirstderr", 1,
				"Redirect standard error console (0/1)", 0, 1));
		propertyStore.addProperty(new MkvIntProperty("maxlogsize", 1024,
				"Maximum log size (0=unlimited) [MByte]", 0, 1024));
		propertyStore.addProperty(new MkvIntProperty(
				"connection_failure_threshold",
				3,
				"Maximum number of connection handshake failures before notifying the SysAdmin",
				0, 10000));
		// Receives mkv as well as the usual definition arguments.
		propertyStore.addProperty(new UseMsecsProperty(mkv, "usemsecs",
				1,
				"Use msecs precision for logs (0=csecs,1=msecs,2=dmsecs,3=usecs, def=1)",
				0, 3));
		propertyStore.addProperty(new MkvIntProperty("logcustomstats", 1,
				"Enable local log of custom stats (0/1)", 0, 1));
		propertyStore.addProperty(new MkvIntProperty("e2enative.enable", 1,
				"Enable Linux/Solaris native library for high-precision timestamps (0/1)", 0, 1));
		propertyStore.addProperty(new MkvIntProperty("winnative.enable", 1,
				"Enable Windows native library for high-precision timestamps in logs, using GetSystemTimePreciseAsFileTime when available (0/1)", 0, 1));
		propertyStore.addProperty(new MkvIntProperty("ent_reqtimeout", 60,
				"Timeout for entitlement requests", 1, 600));
		propertyStore.addProperty(new MkvStringProperty("ent_source", "",
				"Source for entitlements"));
		propertyStore.addProperty(new MkvIntProperty("cidletimeout", 5,
				"Internal chain idle timeout [seconds]", 1, 240));
		propertyStore.addProperty(new MkvIntProperty("memoryalert.amber", 45,
				"Amber memory usage threshold", 0, 100));
		propertyStore.addProperty(new MkvIntProperty("memoryalert.red", 50,
				"Red memory usage threshold", 0, 100));
		propertyStore.addProperty(new MkvStringProperty("gctrace", "all",
				"Trace GC activities", "^(all|none|old)$"));
		propertyStore.addProperty(new MkvIntProperty("resolve_hostnames", 0,
				"Resolve connection host names from IP", 0, 1));
		propertyStore.addProperty(new MkvStringProperty("audit_source",
				"AUDIT_SERVER", "Source of the audit server"));
		propertyStore.addProperty(new MkvIntProperty("audit_journal", 1,
				"Enable audit journal (0/1)", 0, 1));
		propertyStore.addProperty(new MkvIntProperty("publishonlyrecordset", 0,
				"Prevent the publishing operations of Records matching an existing Recordset", 0, 1));
		propertyStore.addProperty(new MkvIntProperty("userecordset", 0,
				"Suppress the incoming publications of Records matching an existing Recordset", 0, 1));
		propertyStore
				.addProperty(new MkvIntProperty(
						"ultra_low_latency",
						0,
						"Enable ultra low-latency communication on localhost connections, using shared-memory data transfer (0/1)",
						0, 1));
		propertyStore
				.addProperty(new MkvIntProperty(
						"ultra_low_latency.driver_timeout",
						5000,
						"Timeout in msecs after which the shared-memory driver is considered dead if it does not respond",
						1000, 60000));
        propertyStore
                .addProperty(new MkvIntProperty(
                        "adaptlog.maxsyncwait",
                        2000,
                        "Maximum wait for logging window to be flushed on disk",
                        0, 60000));
		propertyStore
		        .addProperty(new MkvIntProperty(
		                "adaptlog.mindiskthroughput",
		                50000000,
		                "Minumum disk write throughput to trigger the adaptive logging policy",
		                0, Integer.MAX_VALUE));
        // Read straight after their definitions and before the remaining registrations; the
        // multiplication is done in long arithmetic, so the int maximum of 60000 cannot overflow.
        adaptLogMaxSyncWait = getIntProperty("adaptlog.maxsyncwait")* 1000000L;
        adaptLogMinDiskThroughput = getIntProperty("adaptlog.mindiskthroughput");

        propertyStore.addProperty(new MkvIntProperty("chain.contentsub.enable", 1,
                "Enable the Chain Content Subscription, to efficiently download initial snapshot", 0, 1));
        propertyStore.addProperty(new MkvIntProperty("security_level", 0,
                "Specify the security level for SSL connections", 0, 2));

		/* Configure standard components */
		this.componentName = getProperty("component").trim();
		// Parsed as an int; the registered LISTEN range is -1 to 65535.
		this.listenPort = getIntProperty("listen");
		this.userName = getProperty("user").trim();
		
		// A ':'-prefixed pwd is decrypted; if it is absent or decryption fails, the raw value is
		// used, and with no value at all the password becomes "unknown".
		String pwd = getDecryptedProperty("pwd");
		if (pwd == null) {
			pwd = getProperty("pwd");
		}
		this.password = pwd != null ? pwd.trim() : "unknown";
		
		// Split by parseList; an empty value yields an empty array.
		this.startupServers = getStringArrayProperty("server", new String[0],
				"Startup servers");
		this.dbDirectory = getProperty("dbdir").trim();
		this.aliveTimeout = getIntProperty("calive");
		this.connectionTimeout = getIntProperty("ctimeout");
		this.negotiationTimeout = getIntProperty("negtimeout");
		// Only the exact value 1 enables these switches; the registered ranges allow only 0 or 1.
		this.unicodeSupport = getIntProperty("full_unicode_support") == 1 ? true : false;
        this.tracesBroadcast = getIntProperty("traces.broadcast") == 1;
      
		// Hosts and ports are read independently, each with a one-element default.
		this.configHosts = getStringArrayProperty("cshost",
				new String[] { "localhost" }, "Config. server IP address/name");
		this.configPorts = getIntArrayProperty("csport", new int[] { 13000 },
				"Config. server listen port");
		// Mismatched lists reset both to localhost:13000; for example cshost "h1 h2" with csport
		// "13000" gives lengths 2 and 1, so both are replaced.
		if (this.configHosts.length != this.configPorts.length) {
			this.configHosts = new String[] { "localhost" };
			this.configPorts = new int[] { 13000 };
		}
		this.csRetryTime = getIntProperty("csretry");
		this.roundTripDelay = getIntProperty("rtdelay");
		this.gatewayHost = getProperty("www").trim();
		this.gatewayPort = getIntProperty("wwwport");
		this.registerProtocolVersion = getIntProperty("registerclientprotocolversion");
		this.tcpBufferSize = getIntProperty("tcp_buffer");
		this.tcpNoDelay = getIntProperty("tcp_nodelay");
		// Converted from KByte to bytes; the default 128 becomes 131072.
		this.maxQueueSize = getIntProperty("maxqueuesize") * 1024;
		this.dtBlocking = getIntProperty("dtblocking");
		this.dtFlowControl = getIntProperty("dtflowcontrol");
		this.dtSyncSend = getIntProperty("dtsyncsend") == 1 ? true : false;
		this.maxDelay = getIntProperty("maxdelay");

		// round the block size so that its remainder modulo 64K is at least 32K
		final int udtblocksize = getIntProperty("dtblocksize") * 1024;
		// If the remainder is below 32K, the size is cut to a 64K multiple and 32K is added. 256
		// KB = 262144 has remainder 0 and becomes 294912; 100 KB = 102400 has remainder 36864 and
		// is kept.
		int remainder = udtblocksize % (64 * 1024);
		this.dtBlockSize = remainder >= 32 * 1024 ? udtblocksize : udtblocksize
				- remainder + (32 * 1024);

		// Besides a number, debug may be "true" or "false". "true" takes debuglevel, or 3 when
		// that cannot be read; "false" gives 0.
		String dbgstr = getProperty("debug").trim();
		boolean doSet = false;
		if (dbgstr.equals("true")) {
			doSet = true;
			this.debugLevel = 3;
			try {
				this.debugLevel = getIntProperty("debuglevel");
			} catch (Throwable e) {
			};
		} else if (dbgstr.equals("false")) {
			doSet = true;
			this.debugLevel = 0;
		} else
			this.debugLevel = getIntProperty("debug");
		// Writes the chosen number back, so the store holds a numeric debug value that
		// DebugLevelProperty.acceptValue can parse.
		if (doSet)
			setPropertyQuietly("debug", Integer.toString(this.debugLevel));

		this.logsDir = getProperty("logsdir").trim();
		this.logFormat = getProperty("logformat").trim();
		this.fileBuffer = getIntProperty("filebuffer");
		this.logsAsync = getIntProperty("logsasync");
		this.logsAsyncWait = getIntProperty("logsasyncwait");
		this.logsBufferSize = getIntProperty("logsbuffersize");
		this.logsFlushTime = getIntProperty("logsflushtime");
		this.minDiskFree = getIntProperty("mindiskfree");
		// Multiplied as long; see the maxLogSize field for the worked default.
		this.maxLogSize = getIntProperty("maxlogsize") * 1024L * 1024L;
		this.applicationLogsThreadId = getIntProperty("applicationlogsthreadid");

		this.redirectStderr = getIntProperty("redirstderr");
		this.statimeSub = getIntProperty("statime_sub");
		this.useMsecs = getIntProperty("usemsecs");
		this.entitlementSource = getProperty("ent_source").trim();
		this.entitlementReqTimeout = getIntProperty("ent_reqtimeout");
		// Only winnative.enable feeds this flag; e2enative.enable is registered but not read here.
		this.nativeTimestampEnabled = getIntProperty("winnative.enable") != 0;
		this.chainIdleTimeout = getIntProperty("cidletimeout");
		// Kept exactly as returned, with no trim, unlike the other string fields.
		this.auditSource = getProperty("audit_source");
		this.auditJournal = getIntProperty("audit_journal") == 1;
		this.ultraLowLatency = getIntProperty("ultra_low_latency") == 1;
		this.chainContentSub = getIntProperty("chain.contentsub.enable") == 1;
		this.securityLevel = getIntProperty("security_level");
		// Both list properties are primed by calling acceptValue directly with the current value,
		// filling their sets before any later change.
		sslPeersProperty.acceptValue(getProperty("enablessl"));
        supplyFilterProperty.acceptValue(getProperty("debug.supply"));
	}

	/**
	 * Builds two maps: lowercase name to value, and lowercase name to original spelling. System
	 * properties go in first, then init-file entries, which replace system entries with the same
	 * lowercase name. File entries are also written back into System properties under their
	 * original key.
	 */
	void initStore(MkvQoS qos, String init, HashMap args_map) {
		HashMap nameMapper = new HashMap();
		Properties jmkvProperties = new Properties();

		// Iterates a cloned snapshot of the system properties.
		Properties cloned = (Properties) System.getProperties().clone();
		for (Map.Entry<Object, Object> prop : cloned.entrySet()) {
			nameMapper.put(prop.getKey().toString().toLowerCase(), prop
					.getKey().toString());
			jmkvProperties.put(prop.getKey().toString().toLowerCase(), prop
					.getValue());
		}

		// The file is read only when the QoS allows it and the name is non-empty; otherwise only
		// system properties and arguments feed the store.
		if (qos.isLoadInit() && init != null && !init.equals(""))
		{
			FileInputStream propFile = null;
			try {
				// The path is made absolute before opening, so error messages show the full path.
				init = toAbsolutePath(init);

				propFile = new FileInputStream(init);

				Properties props = new Properties();
				props.load(propFile);
				for (Map.Entry<Object, Object> prop : props.entrySet()) {
					nameMapper.put(prop.getKey().toString().toLowerCase(), prop
							.getKey().toString());
					jmkvProperties.put(prop.getKey().toString().toLowerCase(),
							prop.getValue());
					java.lang.System.setProperty(prop.getKey().toString(), prop
							.getValue().toString());
				}
			} catch (Exception e) {
				java.lang.System.err.println("ERROR: Cannot read config file["
						+ init + "] Msg[" + e.getMessage() + "]");
			} finally {
				// Closed in finally whether loading succeeded or not; a close failure is ignored.
				if (propFile != null) {
					try {
						propFile.close();
					} catch (IOException ioe) {
					}
				}
			}
		}

		propertyStore = new PropertyRegistry(mkv, applet, args_map,
				jmkvProperties, nameMapper);
	}
	
	String getAuditSource() {
	    return auditSource;
	}
	
	boolean isAuditJournal() {
		return auditJournal;
	}

	boolean isUltraLowLatency() {
		return ultraLowLatency;
	}
	
    boolean isTracesBroadcast () {
        return tracesBroadcast;
    }

	void init() {
	}

	/**
	 * Relies on File.getAbsolutePath, which resolves the name without checking that the file
	 * exists.
	 */
	static final String toAbsolutePath(String path) {
		File dummy = new File(path);
		return dummy.getAbsolutePath();
	}

	int[] getIntArrayProperty(String name, int[] def, String description)
	{
		// An empty value returns def. Each token is parsed, and a single bad token discards the
		// whole list: "13000 13001" gives {13000,13001}, while "13000 abc" gives def.
		String list = getProperty(name);
		if (list.equals(""))
			return def;

		Vector array = parseList(list);
		try {
			int[] res = new int[array.size()];
			for (int i = 0; i < res.length; i++) {
				res[i] = Integer.parseInt((String) array.get(i));
			}
			return res;
		} catch (Throwable e) {
			return def;
		}
	}

	String[] getStringArrayProperty(String name, String[] def,
			String description)
	{
		// Same splitting as getIntArrayProperty, but tokens are kept as strings, so only an empty
		// value falls back to def.
		String list = getProperty(name);
		if (list.equals(""))
			return def;

		Vector array = parseList(list);
		String[] res = new String[array.size()];
		for (int i = 0; i < res.length; i++) {
			res[i] = (String) array.get(i);
		}
		return res;
	}

	/**
	 * Strips one leading '{' and one trailing '}', then splits on single spaces, skipping empty
	 * tokens. Only the space character separates, so tabs stay inside tokens. "{ a  b }" yields
	 * [a, b].
	 */
	static final Vector<String> parseList(String list) {
		list = list.trim();
		if (list.startsWith("{"))
			list = list.substring(1, list.length());
		if (list.endsWith("}"))
			list = list.substring(0, list.length() - 1);

		Vector<String> elements = new Vector<String>();

		while (list.indexOf((int) ' ') != -1) {
			String value = list.substring(0, list.indexOf((int) ' '));

			if ((value != null) && !(value.equals("")))
				elements.add(value);

			list = list.substring(list.indexOf((int) ' ') + 1, list.length());
		}

		if ((list != null) && !(list.equals("")))
			elements.add(list);

		return elements;
	}

	/**
	 * Has the registry write every property to the given log.
	 */
	final void registerLog(MkvLog log) {
		propertyStore.dumpAll(log);
	}

	/**
	 * An inner class, so accepting a value updates the enclosing debugLevel and the file log's
	 * level.
	 */
	class DebugLevelProperty implements MkvProperty {
		private final String propName, propDescription;
		private final int defaultValue, minValue, maxValue;

		DebugLevelProperty(String name, int def, String description,
				int min_value, int max_value) {
			propName = name;
			defaultValue = def;
			propDescription = description;
			minValue = min_value;
			maxValue = max_value;
		}

		public String getName() {
			return propName;
		}

		public String getDefaultValue() {
			// Checks for a QoS-level default override first, tolerating a missing Mkv instance,
			// and otherwise returns the constructor default as text.
			final Mkv mkv = Mkv.getInstance();
			final MkvQoS qos = mkv != null ? mkv.getQoS() : null;
			final String overridden = MkvQoSSettings.getOverriddenPropertyDefault(qos,
					propName);
			
			return overridden != null ? overridden : Integer.toString(defaultValue);
		}

		public String getDescription() {
			return propDescription;
		}

		/**
		 * The literals "true" and "false" pass without a range check; any other value must parse
		 * as an int within [min, max].
		 */
		public void checkValue(String value) throws Throwable {
			if (value.equals("true"))
				return;
			else if (value.equals("false"))
				return;
			try {
				int val = Integer.parseInt(value);
				if (val < minValue || val > maxValue)
					throw new MkvException("Out of range");
			} catch (NumberFormatException ne) {
				throw new MkvException("Bad Number Format");
			}
		}

		/**
		 * Only in-range integers are accepted, so "true" and "false" fail parsing here and return
		 * false; the constructor converts them to numbers first.
		 */
		public boolean acceptValue(String value) {
			try {
				int val = Integer.parseInt(value);
				if (val < minValue || val > maxValue)
					return false;

				// Acts only when the level changes: it logs old and new at level 100, stores the
				// value and pushes it to the file log. Any throwable, including a failed cast of
				// mkv.log, turns into a false return.
				if (MkvProperties.this.debugLevel != val) {
					MkvFileLog log = (MkvFileLog) mkv.log;
					if (log != null && mkv.isLogEnabled(100)) {
						mkv.log.add(100, "PSH::Setting DEBUG old {"
								+ MkvProperties.this.debugLevel
								+ "} new {" + val + "}");
					}
					MkvProperties.this.debugLevel = val;
					log.setLevel(MkvProperties.this.debugLevel);
				}
			} catch (Throwable e) {
				return false;
			}
			return true;
		}
	}

    /**
     * Returns the stored value, already multiplied by 1,000,000 in the constructor.
     */
    public long getAdaptLogMaxSyncWaitMSecs() {
        return this.adaptLogMaxSyncWait;
    }

    public long getAdaptLogMinDiskThroughput() {
            return this.adaptLogMinDiskThroughput;
    }
    
    boolean isChainContentSub() {
        return chainContentSub;
    }

    /**
     * Holds the set of peer names parsed from ENABLESSL.
     */
    class SslPeersProperty extends MkvStringProperty {
        HashSet<String> sslPeers = new HashSet<String>();

        public SslPeersProperty() {
            super("ENABLESSL", "", "Initiate encrypted SSL/TLS on peer component connections");
        }

        /**
         * Builds a new set and swaps the reference instead of mutating the old one; every value is
         * accepted, and an empty value leaves no peers.
         */
        public boolean acceptValue(String value) {
            List<String> ssls_peers = parseList(value.trim());
            HashSet<String> newSet = new HashSet<String>();
            newSet.addAll(ssls_peers);
            this.sslPeers = newSet;
            return true; // unconditionally
        }

        public boolean isSslPeer(String peer) {
            // A "*" entry makes every peer an SSL peer.
            return sslPeers.contains(peer) || sslPeers.contains("*");
        }
    }

    public boolean isConnectionPeerSSL(String peer) {
        return sslPeersProperty.isSslPeer(peer);
    }
    
    public int getSecurityLevel() {
        return securityLevel;
    }
    
    /**
     * Holds the publication-name prefixes parsed from debug.supply.
     */
    class SupplyFilterProperty extends MkvStringProperty {
        HashSet<String> supplyFilters = new HashSet<String>();

        public SupplyFilterProperty() {
            super("debug.supply", "", "List of publication name prefix for which supply info will be traces");
        }

        /**
         * Replaces the whole set, as SslPeersProperty does. parseList drops empty tokens, so an
         * empty setting leaves no filters, and then no name matches.
         */
        public boolean acceptValue(String value) {
            List<String> filter_list = parseList(value.trim());
            HashSet<String> newSet = new HashSet<String>();
            newSet.addAll(filter_list);
            this.supplyFilters = newSet;
            return true; // unconditionally
        }

        /**
         * Prefix match: filter "EUR" matches "EUR.X" but not "X.EUR".
         */
        public boolean matchesSupplyFilter(String name) {
            for(String filter : supplyFilters) {
                if (name.startsWith(filter))
                    return true;
            }
            return false;
        }
    }

    public boolean isObjectSupplyFilter(String name) {
        return supplyFilterProperty.matchesSupplyFilter(name);
    }

    public boolean isNativeTimestampEnabled() {
        return nativeTimestampEnabled;
    }
    
    /**
     * Returns true when the daemon request was submitted, with the answer later passed to the
     * listener through ServicePasswordCallback, or when local properties answered synchronously.
     * Otherwise it calls onRequestFailed with -100 and returns false.
     */
    public boolean getServicePassword(String serviceName, MkvServicePasswordListener listener) {
        if (serviceName == null || listener == null)
            throw new IllegalArgumentException("ServiceName: "+serviceName+" Listener: "+listener);
        
        String message = "";
        
        // attempt to retrieve a remote function from the daemon
        final String functionName = mkv.getLastRegistrationDaemon() + ".GetUserServiceCredentials";
        // The function is named after the daemon of the last registration; a null lookup means
        // there is nothing to call.
        final MkvFunction funObj = mkv.getPublishManager().getMkvFunction(functionName);
        if (funObj != null) {
            // The only argument is the service name; the callback reads it back from the event to
            // report which service completed.
            MkvSupply args = MkvSupplyFactory.create(new Object[]{serviceName});
            try {
                int id = funObj.callWithId(args, new ServicePasswordCallback(listener));
                if (mkv.isLogEnabled(100))
                    mkv.log.add(100, "PSH::ServicePassword request {"+id+"} for {"+serviceName+"} submitted");
                return true;
            } catch (MkvException mkvex) {
                if (mkv.isLogEnabled(100))
                    mkv.log.add(100, "PSH::ServicePassword exception thrown by Daemon Function Call {" + functionName + "} Invokation", mkvex);
                message = "Remote function call failed: " + mkvex.getMessage();
            }
        } else
        {
            if (mkv.isLogEnabled(100))
                mkv.log.add(100, "PSH::ServicePassword Cannot find Daemon Function Call {" + functionName + "}");
            message = "Daemon does not support the feature or Component is not registered";
        }
        
        // if we're here, the remote function call didn't work
        // let's try the old local propertystore
        String userName = getProperty(serviceName + ".user");
        // The fallback needs both "<service>.user" and "<service>.pwd"; with either missing, the
        // request fails.
        if (userName != null) {
            String password = getProperty(serviceName + ".pwd");
            if (password != null) {
                if (mkv.isLogEnabled(100))
                    mkv.log.add(100, "PSH::ServicePassword Fallback on configuration for {"+serviceName+"}");
                listener.onRequestCompleted(serviceName, userName, password);
                return true;
            }
        }
    
        // Extends whichever reason was recorded above, e.g. "Remote function call failed: ... and
        // configuration setting not found locally".
        message += " and configuration setting not found locally";
        listener.onRequestFailed((byte) -100, message);
        return false;
    }
    
    /**
     * Turns the daemon's reply into exactly one listener call, either completed or failed.
     */
    private class ServicePasswordCallback implements MkvFunctionCallListener {
        private static final String servicePasswordPrefix = "ServicePassword=";
        private final MkvServicePasswordListener listener;
        
        ServicePasswordCallback(MkvServicePasswordListener listener ) {
            this.listener = listener;
        }

        public void onResult(MkvFunctionCallEvent event, MkvSupply result) {
            String outcome = null;
            int code = 0;
            String error = null;
            String userName = null;
            String password = null;
            try {
                // Element 0 is "code:text". Code 0 continues, while "5:denied" calls
                // onRequestFailed(5, "denied"). A reply with no colon makes substring throw, which
                // is reported as -102.
                outcome = result.getString(0);
                int idx = outcome.indexOf(":");
                code = Integer.parseInt(outcome.substring(0, idx));
                error = outcome.substring(idx+1);
                if (code != 0) {
                    listener.onRequestFailed((byte)code, error);
                    return;
                }
                
                // On success the user name is at element 2 and the password at element 4.
                userName = result.getString(2);
                password = result.getString(4);
                
                if(mkv.isLogEnabled(100))
                    mkv.log.add(100, "PSH::ServicePassword request {" + event.getId() + "} completed");
                listener.onRequestCompleted(event.getArgs().getString(0), userName, password);
            } catch (Exception e) {
                listener.onRequestFailed((byte) -102, e.getMessage());
            }
        }

        public void onError(MkvFunctionCallEvent event, byte errcode, String error) {
            if(mkv.isLogEnabled(100))
                mkv.log.add(100, "PSH::ServicePassword request {" + event.getId() + "} failed: " + error);
            // The daemon's error code and text are passed through unchanged.
            listener.onRequestFailed(errcode, error);
        }
        
    }
}
