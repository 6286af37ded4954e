package com.selvolix.mkv;

import com.selvolix.mempools.SMkvASCIIStringBufferPool;
import com.selvolix.mempools.SMkvStringBufferPool;
import com.selvolix.mempools.SOutputByteBufferPool;
import com.selvolix.mkv.enums.MkvConnectionDir;
import com.selvolix.mkv.enums.MkvPlatformEvent;
import com.selvolix.mkv.enums.MkvShutdownMode;
import com.selvolix.mkv.events.MkvAuthenticationListener;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.messagequeue.MkvMQManager;
import com.selvolix.mkv.messagequeue.PrivateMQFactory;
import com.selvolix.mkv.mkvsub.MkvSubManager;
import com.selvolix.mkv.mkvsub.impl.MkvSubManagerImpl;
import com.selvolix.mkv.mtx.MkvMatrix;
import com.selvolix.mkv.qos.MkvConnectionQoS;
import com.selvolix.mkv.qos.MkvLogFileQoS;
import com.selvolix.mkv.qos.MkvQoS;
import com.selvolix.proactor.SocketChannelProactor;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMembers;
import com.selvolix.table.RTDB_STAT_Record;
import com.selvolix.utils.MkvConstants;
import com.selvolix.utils.MkvSupplyTimeStamp;
import com.selvolix.utils.ThreadLocalGroup;
import com.selvolix.utils.TimestampProvider;
import com.selvolix.utils.management.JVMMonitor;
import com.selvolix.utils.management.ThreadMonitor;

import java.math.BigInteger;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.ThreadFactory;

/**
 * Main class of the API.
 * This class manages the top level Platform interface: properties,
 * log manager and events.
 * <p>A PSH must first start an instance of this class. The <i>Mkv</i>
 * instance gives access to all other managers of the API.
 * @see com.selvolix.mkv.MkvProperties
 * @see com.selvolix.mkv.MkvPlatform
 * @see com.selvolix.mkv.events.MkvPlatformListener
 */
@Keep
@KeepPublicClassMembers
public class Mkv {

	private volatile static Mkv instance = null;

	/** 
	 * Set the component type.
	 * @param typekey hexadecimal key used to classify the component in the authentication process.
	 * @see com.selvolix.mkv.Mkv#start
	 */
	public static void setComponentType(String typekey) {
		MkvConstants.component_type = new BigInteger(typekey, 16);
	}

	/** 
	 * Get the current version of the API.
	 * @return the current API version string.
	 */
	public static String getVersion() {
		return "1.3.5-d1";
	}

	/**
	 * Get the PSH application version.
	 * @return the application version string.
	 */
	public String getApplicationVersion() {
		return this.app_version;
	}

	/**
	 * Get the API version numbers.
	 * @return a copy of the split API version.
	 */
	public static int[] getAPIVersion() {
		return MkvConstants.split_version.clone();
	}

	/**
	 * Start processing with a default {@link com.selvolix.mkv.qos.MkvQoS}.
	 * Start cannot be called more than once.
	 * @throws MkvException if already started or if initialisation fails
	 * @see com.selvolix.mkv.MkvProperties
	 * @see com.selvolix.mkv.Mkv#start(com.selvolix.mkv.qos.MkvQoS)
	 */
	public static synchronized Mkv start() throws MkvException {
		return start(new MkvQoS(), false, false, null);
	}

	/**
	 * Start processing with the given {@link com.selvolix.mkv.qos.MkvQoS}.
	 * Start cannot be called more than once.
	 * @throws NullPointerException in case the MkvQos is a null reference.
	 * @throws MkvException if already started or if initialisation fails
	 * @see com.selvolix.mkv.MkvProperties
	 * @see com.selvolix.mkv.qos.MkvQoS
	 * @see com.selvolix.mkv.Mkv#start()
	 */

	public static synchronized Mkv start(MkvQoS qos) throws MkvException {
		return start(qos, false, false, null);
	}

	static synchronized Mkv start(MkvQoS qos, boolean route, boolean bridge, DataEntitlementManager dem)
			throws MkvException {
		if (qos == null)
			throw new NullPointerException();
		if (instance != null)
			throw new MkvException("Already started");
		instance = new Mkv(qos, route, bridge, dem);
		boolean started = false;
		try {
			instance.start_activity();
			started = true;
		} finally {
			if (!started)
				instance = null;
		}
		return instance;
	}

	/**
	 * Retrieve a reference to the active <i>Mkv instance</i>.
	 * If no Mkv has been started, it will return null.
	 */
	public static Mkv getInstance() {
		return instance;
	}

	/**
	 * Retrieve a reference to the active <i>Mkv instance</i>.
	 * If no Mkv has been started, it will throw an IllegalStateException.
	 */
	static Mkv getInstance_int() throws IllegalStateException {
		if (instance == null)
			throw new IllegalStateException();
		return instance;
	}

	static Mkv getStartedInstance() throws IllegalStateException {
		return getInstance_int();
	}

	/**
	 * Wall-clock time in milliseconds, with the sub-millisecond part as fraction.
	 */
	public static double currentTimeMillis() {
		final java.time.Instant now = java.time.Instant.now();
		return now.getEpochSecond() * 1000.0 + now.getNano() / 1000000.0;
	}

	/**
	 * Returns a millisecond reading based on <code>System.nanoTime()</code>.
	 */
	public static double milliTime() {
		return System.nanoTime() / 1000000.0;
	}

	/**
	 * Returns the kind of the time source behind currentTimeMillis: the generic wall clock.
	 */
	public static String sysUtilsKind() {
		return "generic";
	}

	/**
	 * Returns the name of the selected nano time source.
	 */
	public static String sysNanoTimeKind() {
		return TimestampProvider.getSourceName();
	}

	/**
	 * Destroys the active instance, if any.
	 */
	public static void stop() {
		Mkv toremove = instance;
		if (toremove != null)
			toremove.destroy();
	}

	boolean isRunning() {
		return !stopped;
	}

	/**
	 * Returns a reference to the API property manager.
	 * @see com.selvolix.mkv.MkvProperties
	 */
	public MkvProperties getProperties() {
		checkValidity();
		return properties;
	}

	/**
	 * Returns a reference to the platform, which manages the connections
	 * and the connected platforms.
	 * @see com.selvolix.mkv.MkvPlatform
	 * @see com.selvolix.mkv.Mkv#start
	 */
	public MkvPlatform getPlatform() {
		checkValidity();
		return platform;
	}

	/**
	 * Returns a reference to the log manager of the API.
	 * @return a reference to the MkvLogManager.
	 */
	public MkvLogManager getLogManager() {
		checkValidity();
		return log_manager;
	}

	/**
	 * Returns a reference to the publish manager of the API.
	 * @see com.selvolix.mkv.MkvPublishManager
	 */
	public MkvPublishManager getPublishManager() {
		checkValidity();
		return pub_manager;
	}

	/**
	 * Returns a reference to the custom stats manager of the API.
	 * @see com.selvolix.mkv.MkvCustomStatsManager
	 */
	public MkvCustomStatsManager getCustomStatsManager() {
		checkValidity();
		return cstats_manager;
	}

	/**
	 * Return the license manager.
	 * @see com.selvolix.mkv.MkvLicenseManager
	 * @return the license manager.
	 */
	public MkvLicenseManager getLicenseManager() {
		checkValidity();
		return lic_manager;
	}

	/**
	 * Returns a reference to the entitlement manager of the API.
	 * @see com.selvolix.mkv.MkvEntitlementManager
	 */
	public MkvEntitlementManager getEntitlementManager() {
		checkValidity();
		return ent_manager;
	}

	/**
	 * Returns a reference to the message queue manager of the API.
	 */
	public MkvMQManager getMQManager() {
		checkValidity();
		return mq_manager;
	}

	/**
	 * Returns a reference to the subscription manager of the API.
	 * @return the {@link com.selvolix.mkv.MkvSubscribeManager MkvSubscribeManager}.
	 * @see com.selvolix.mkv.MkvSubscribeManager
	 */
	public MkvSubscribeManager getSubscribeManager() {
		checkValidity();
		return sub_manager;
	}

	/**
	 * Returns the MkvSub manager.
	 */
	public MkvSubManager getMkvSubManager() {
		return mkvsubmanager;
	}

	/**
	 * Verify support of Unicode
	 * @return true if Unicode is supported
	 */
	public final boolean supportsUnicode() {
		return unicodeSupport;
	}

	/**
	 * Requests a shutdown. Allowed only while handling the SHUTDOWN_REQUEST event.
	 * 
	 * @param mode ASYNC marks the shutdown as in progress.
	 * @param message the reply message; ignored if null.
	 * @throws MkvException if called outside the SHUTDOWN_REQUEST event handling
	 */
	public void shutdown(MkvShutdownMode mode, String message) throws MkvException {
		if (!isShutdownNotificationAllowed())
			throw new MkvException("Operation non allowed out of the stack for the SHUTDOWN_REQUEST event handling");
		shutdownInProgress = shutdownInProgress || mode.equals(MkvShutdownMode.ASYNC);
		if (null != message)
			stopReplyMessage = message;
	}

	protected boolean isShutdownNotificationAllowed() {
		return shutdownNotificationAllowed;
	}

	protected void setShutdownNotificationAllowed(boolean value) {
		shutdownNotificationAllowed = value;
		if (shutdownNotificationAllowed) {
			shutdownInProgress = false;
			stopReplyMessage = null;
		}
	}

	protected boolean isShutdownInProgress() {
		return shutdownInProgress;
	}

	protected String getStopReplyMessage() {
		return stopReplyMessage != null ? stopReplyMessage : "";
	}

	/**
	 * Returns a reference to the object which dispatches the API events.
	 * @return the event dispatcher.
	 */
	final MkvEventDispatcher getEventDispatcher() {
		return event;
	}

	/**
	 * Returns the pool of string buffers.
	 * @see com.selvolix.mempools.SMkvStringBufferPool
	 */
	final SMkvStringBufferPool getStringBufferPool() {
		return stringBufferPool;
	}

	/**
	 * Returns the pool of ASCII string buffers.
	 * @see com.selvolix.mempools.SMkvASCIIStringBufferPool
	 */
	final SMkvASCIIStringBufferPool getASCIIStringBufferPool() {
		return asciiStringBufferPool;
	}

	/**
	 * Returns the pool of output byte buffers.
	 * @see com.selvolix.mempools.SOutputByteBufferPool
	 */
	final SOutputByteBufferPool getSOutputByteBufferPool() {
		return sOutputByteBufferPool;
	}

	/**
	 * Returns the matrix of this instance.
	 */
	final MkvMatrix getMkvMatrix() {
		return mkvMatrix;
	}

	/**
	 * Returns the register idle waiter.
	 */
	final RegisterIdleWaiter getRegisterIdleWaiter() {
		return registerIdleWaiter;
	}

	/**
	 * Returns the internal transaction manager.
	 */
	MkvTransactionManager getTransactionManager() {
		return tr_manager;
	}

	/**
	 * Returns the internal function call manager.
	 */
	MkvFunctionCallManager getFunctionCallManager() {
		return fun_manager;
	}
	
	/**
	 * getter method for GlobalEventListener
	 */
	public ArrayList<GlobalEventListener> getGlobalEventListners() {
		return gEvtListnerList;
	}

	final void checkValidity() {
		if (stopped)
			throw new IllegalStateException();
	}

	/**
	 * Tells whether the Mkv was started in routing mode
	 */
	final boolean isRouting() {
		return routing;
	}

	/**
	 * Tells whether the Mkv was started in bridging mode
	 */
	final boolean isBridging() {
		return bridging;
	}

	/**
	 * Tells whether the internal log is active at this level
	 * @param l debug level to check
	 */
	final boolean checkLog(int l) {
		if (log == null || properties.debug == 0 || l < properties.debug)
			return false;
		return true;
	}

	/**
	 * Tells whether debugging is enabled at this level
	 * @param l debug level to check
	 */
	final boolean checkLogLevel(int l) {
		if (properties.debug == 0 || l < properties.debug)
			return false;
		return true;
	}

	/**
	 * Tells whether this is a system component
	 */
	final boolean isSysComponent() {
		return syscomponent;
	}

	/**
	 * Quality of service
	 */
	MkvQoS getQoS() {
		checkValidity();
		return qos;
	}

	private String stopReplyMessage = null;
	private volatile boolean shutdownInProgress = false;
	private boolean shutdownNotificationAllowed = false;
	private volatile boolean stopped = false;
	private boolean shuttingdown = false;
	private boolean ignorestop = false;

	private MkvQoS qos;
	private final MkvProperties properties;
	private final MkvLogManager log_manager;
	private final MkvPlatform platform;
	private final MkvEventDispatcher event;
	private final RegisterIdleWaiter registerIdleWaiter;
	private final MkvPublishManager pub_manager;
	private final MkvSubscribeManager sub_manager;
	private final MkvCustomStatsManager cstats_manager;
	private final MkvTransactionManager tr_manager;
	private final MkvFunctionCallManager fun_manager;
	private final MkvLicenseManager lic_manager;
	private final MkvEntitlementManager ent_manager;
	private final MkvMQManager mq_manager;
	private JVMMonitor runtime;
	private final String app_version;
	private final boolean syscomponent;
	final SocketChannelProactor proactor;
	final MkvProactiveHandler proactivehandler;
	private final SMkvStringBufferPool stringBufferPool;
	private final SMkvASCIIStringBufferPool asciiStringBufferPool;
	private final SOutputByteBufferPool sOutputByteBufferPool;
	private final MkvMatrix mkvMatrix;
	private final boolean unicodeSupport;
	MkvLog log;
	IMkvJournal journal;
	ArrayList<GlobalEventListener> gEvtListnerList;
	volatile MkvSupplyTimeStamp supplyTimeStamp;
	private final MkvSubManager mkvsubmanager;
	final WriteStatistics dataStore = new WriteStatistics();
	private MkvTickDataCollector tickDataCollector;

	private final ThreadLocalGroup statistics = new ThreadLocalGroup() {
		protected Object initialValue() {
			if (stat != null) {
				final RTDB_STAT_Record res = (RTDB_STAT_Record) stat.clone();
				res.reset();
				return res;
			}
			return new RTDB_STAT_Record(Mkv.this);
		}
	};

	private final boolean routing;
	private final boolean bridging;

	final RTDB_STAT_Record stat;
	final RTDB_STAT_Record deadstat;

	RTDB_STAT_Record getStat(boolean reset) {
		if (reset) {
			final ArrayList<RTDB_STAT_Record> l = new ArrayList<>();
			synchronized (statistics) {
				statistics.getDeadValues(l);
				statistics.removeDeadThreads();
			}
			int i;
			for (i = l.size() - 1; i >= 0; i--) {
				final RTDB_STAT_Record s = l.get(i);
				deadstat.add(s);
			}
			l.clear();
			synchronized (statistics) {
				statistics.getLiveValues(l);
			}
			synchronized (stat) {
				stat.reset();
				stat.add(deadstat);
				for (i = l.size() - 1; i >= 0; i--) {
					final RTDB_STAT_Record s = l.get(i);
					stat.add(s);
				}
				return stat.cloneAndReset();
			}
		}
		return stat;
	}

	RTDB_STAT_Record getLocalStat() {
		return (RTDB_STAT_Record) statistics.get();
	}

	/**
	 * Create a PSH.
	 * @param qos quality of service
	 */
	Mkv(MkvQoS qos) throws MkvException {
		this(qos, false, false, null);
	}

	/**
	 * Create a PSH.
	 * @param qos quality of service
	 * @param route routing mode
	 * @param bridge bridging mode
	 */
	Mkv(MkvQoS qos, boolean route, boolean bridge, DataEntitlementManager dem) throws MkvException {
		if (qos != null)
			this.qos = qos;
		else
			this.qos = new MkvQoS();
		this.app_version = MkvConstants.stringifyVersion(this.qos.getComponentVersion());
		this.routing = route;
		this.bridging = bridge;
		this.properties = new MkvProperties(this);
		this.ent_manager = new MkvEntitlementManager(this, dem);
		this.sub_manager = new MkvSubscribeManager(this);
		this.pub_manager = new MkvPublishManager(this);
		this.tr_manager = new MkvTransactionManager(this);
		this.fun_manager = new MkvFunctionCallManager(this);
		this.event = new MkvEventDispatcher(this);
		this.registerIdleWaiter = new RegisterIdleWaiter(this);
		this.log_manager = new MkvLogManager(this);
		this.lic_manager = new MkvLicenseManager(this);
		this.mq_manager = PrivateMQFactory.createMkvMQManager(this);
		this.mkvsubmanager = new MkvSubManagerImpl(this);
		this.cstats_manager = new MkvCustomStatsManager(this);
		this.gEvtListnerList = new ArrayList<>();
		this.unicodeSupport = (routing || bridging) ? false : properties.unicodeSupport;
		this.stringBufferPool = new SMkvStringBufferPool(this);
		this.asciiStringBufferPool = new SMkvASCIIStringBufferPool();
		this.sOutputByteBufferPool = new SOutputByteBufferPool(this);
		this.mkvMatrix = new MkvMatrix(this);

		// init the publish table for the no reroute flag
		final String noRerouteOriginstorsList = properties.getProperty("NOREROUTEORIGINATORS");
		if (noRerouteOriginstorsList != null && noRerouteOriginstorsList.length() != 0) {
			final String[] noRerouteOriginators = noRerouteOriginstorsList.split("[ \t]+");
			// remove duplicates
			final Collection<String> origs = new HashSet<>();
			for (int i = 0; i < noRerouteOriginators.length; i++)
				origs.add(noRerouteOriginators[i]);
			if (!origs.isEmpty())
				pub_manager.setRoutingTable(new NoRerouteTable(this, origs));

		}

		boolean sc = false;
		try {
			sc = properties.getIntProperty("SYSCOMPONENT") != 0;
		} catch (NumberFormatException ex) {
		}

		syscomponent = sc;
		try {
			this.supplyTimeStamp = MkvSupplyTimeStamp
					.createMkvSupplyTimeStamp(properties.getIntProperty("USEMSECS"));
		} catch (NumberFormatException ex) {
			this.supplyTimeStamp = MkvSupplyTimeStamp.createMkvSupplyTimeStamp(3);
		}
		try {
			this.proactivehandler = new MkvProactiveHandler(this);
			this.proactivehandler.addAcceptListener(new OSPAcceptListener(this));
			this.proactor = new SocketChannelProactor(this.proactivehandler);
		} catch (Throwable e) {
			final String err = "PSH::ERROR Cannot create MkvProactor Msg [" + e.getMessage() + "]";
			throw new MkvException(err);
		}
		this.platform = new MkvPlatform(this);
		this.stat = new RTDB_STAT_Record(this);
		this.deadstat = new RTDB_STAT_Record(this);
		this.platform.addPlatformListener(new PendingAuthorizationRequestsNotifier());
	}

	/*
	 * Starts the managers, the log, the proactor and the platform.
	 */
	final void start_activity() throws MkvException {

		if (qos.isAutoShutdownHook())
			ShutdownHooks.registerShutdownHook();
		// start processing
		properties.start();
		log_manager.start();
		qos.addGlobalEventListenerFactory(new DRecorderFactory());
		for (GlobalEventListenerFactory factory : qos.getGlobalEventListnerFactory()) {
			final GlobalEventListener gListner = factory.create(this);
			if (gListner != null)
				gEvtListnerList.add(gListner);
		}

		if (properties.debug != 0) {
			log = qos.getLog();
			if (log == null) {
				final MkvLogFileQoS pshLogFileQoS = properties.getDefaultLogFileQoS();
				pshLogFileQoS.setThreadIdTraced(true);
				log = log_manager.createLogFile("PSH", pshLogFileQoS);
			}
			if (log != null) {
				MkvConstants.log(log);
				properties.log(log);
			}
		}
		if (properties.isAudit_journal())
			journal = new MkvGenericAuditJournal(this);
		properties.registerPropertyGroup(new ComponentThrottlingPropertyGroup(this));
		properties.registerPropertyGroup(new ComponentTypeThrottlingPropertyGroup(this));
		pub_manager.start();
		try {
			this.proactor.launch(getMkvThreadFactory(MkvQoS.ThreadCategory.CONNECTIVITY), false);
		} catch (final Throwable e) {
			final String err = "PSH::ERROR Cannot start MkvProactor Msg [" + e.getMessage() + "]";
			if (log != null)
				log.add(100, err, e);
			this.log_manager.destroy();
			throw new MkvException(err);
		}
		platform.start();
		ent_manager.start();
		cstats_manager.start();
		PrivateMQFactory.startMkvMQManager(mq_manager);
		event.evMain(MkvPlatformEvent.START);
		if (qos.isAutoRegister())
			platform.register();

		for (int i = 0; i < properties.servers.length; i++) {
			final String server_connection = properties.servers[i];
			if (server_connection != null && !server_connection.equals(""))
				platform.createClient(server_connection, MkvConnectionDir.INOUT);
		}

		this.platform.getConnectionManager().loadConn();
		// start memory runtime monitoring
		if (qos.isCheckMemoryThresholds())
			runtime = new JVMMonitor(this);
	}

	boolean doAuthentication(MkvAuthenticationCredentials credentials, MkvAuthenticationListener lner,
			String registrationToken) {
		final AuthenticationRequest req = new AuthenticationRequest(credentials, lner);
		return platform.getConnectionManager().add(req);
	}

	/**
	 * Posts a registration request to the connection manager.
	 * @param qos connection quality of service
	 * @return the result of adding the request to the connection manager.
	 */

	boolean doRegister(MkvConnectionQoS qos) {
		final MkvRegistrationRequest csreq = new MkvRegistrationRequest(this, isSysComponent() ? MkvConnectionDir.INOUT
				: MkvConnectionDir.IN, properties.cshosts, properties.csports, properties.csretry, qos);
		return platform.getConnectionManager().add(csreq);
	}

	/**
	 * All the cleaning operations in the object tree are performed.
	 */
	public void destroy() {
		synchronized (Mkv.class) {
			if (shuttingdown)
				return;
			else
				shuttingdown = true;
		}
		// dispatch
		event.evMain(MkvPlatformEvent.STOP);

		try {
			new ThreadMonitor(log).findDeadlock();
		} catch (Throwable t) {
			t.printStackTrace(System.err);
		}

		registerIdleWaiter.stop();
		if (runtime != null)
			runtime.release();
		// stop MQ
		PrivateMQFactory.stopMkvMQManager(mq_manager);
		// stop platform
		platform.onShutdown();
		cstats_manager.closeAll();
		for (GlobalEventListener g : getGlobalEventListners())
			g.onStop();
		log_manager.destroy();
		stopped = true;
		sub_manager.destroy();
		platform.destroy();
		proactor.destroy();
		pub_manager.destroy();
		statistics.clear();
		synchronized (Mkv.class) {
			if (instance == this)
				instance = null;
		}
	}

	boolean ignoreStop() {
		return ignorestop;
	}

	void ignoreStop(boolean v) {
		ignorestop = v;
	}

	public SocketChannelProactor getProactor() {
		return proactor;
	}

	public MkvProactiveHandler getProactiveHandler() {
		return proactivehandler;
	}

	private ThreadFactory internal_factory = new ThreadFactory() {
		public Thread newThread(Runnable r) {
			return new Thread(getProperties().getThreadGroup(), r);
		}
	};

	public ThreadFactory getMkvThreadFactory(MkvQoS.ThreadCategory scope) {
		ThreadFactory factory = null;
		if (qos.getThreadFactories() != null) {
			factory = qos.getThreadFactories().get(scope);
			if (factory == null)
				factory = qos.getThreadFactories().get(MkvQoS.ThreadCategory.DEFAULT);
		}
		if (factory == null)
			factory = internal_factory;
		return factory;
	}

	public Thread getMkvThread(MkvQoS.ThreadCategory scope, Runnable target) {
		return getMkvThreadFactory(scope).newThread(target);
	}

	private volatile String lastRegistrationDaemon = "";

	void setLastRegistrationDaemon(String lastRegistrationDaemon) {
		this.lastRegistrationDaemon = lastRegistrationDaemon;
	}

	public String getLastRegistrationDaemon() {
		return lastRegistrationDaemon;
	}

	/**
	 * Returns the tick data collector, created on first use with the logcustomstats setting.
	 */
	public synchronized MkvTickDataCollector getTickDataCollector() {
		if (tickDataCollector == null) {
			tickDataCollector = new MkvTickDataCollector(this);
			tickDataCollector.refreshLogSetting();
		}
		return tickDataCollector;
	}

	public class AddressFormatter {
		private boolean resolveHostNames = false;

		public AddressFormatter(boolean resolveHostNames) {
			this.resolveHostNames = resolveHostNames;
		}

		public String formatAddress(InetAddress address) {
			// getHostName may perform a reverse lookup; toString gives "name/address" without one.
			return this.resolveHostNames ? address.getHostName() : address.toString();
		}
	}

}
