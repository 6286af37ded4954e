/*
 * Runs one process-wide platform instance. The static start methods construct it and call
 * initialize, and they clear the singleton again if initialization throws; stop and destroy tear
 * it down. The constructor creates every manager, handing each this object, and reads
 * configuration properties into flags. initialize then starts the managers in a fixed order and
 * fires START, while destroy fires STOP before shutting them down and stops the log manager last.
 * Public manager getters refuse work once destroy has marked the instance stopped, and per-thread
 * statistics copies are merged into shared aggregates on demand.
 */
package com.selvolix.mkv;

import com.selvolix.jni.NativeInfo;
import com.selvolix.mkv.codec.ArrayConverter;
import com.selvolix.mkv.bulkentitlements.BulkEntitlementManager;
import com.selvolix.mkv.enums.MkvConnectionDir;
import com.selvolix.mkv.enums.MkvPlatformEvent;
import com.selvolix.mkv.enums.MkvShutdownMode;
import com.selvolix.mkv.events.MkvAuthenticationListener;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.messagequeue.MkvMQManager;
import com.selvolix.mkv.messagequeue.MkvMQManagerFactory;
import com.selvolix.mkv.mkvsub.MkvSubManager;
import com.selvolix.mkv.mkvsub.subscription.SubManagerImpl;
import com.selvolix.mkv.properties.MkvIntProperty;
import com.selvolix.mkv.qos.MkvConnectionQoS;
import com.selvolix.mkv.qos.MkvLogFileQoS;
import com.selvolix.mkv.qos.MkvQoS;
import com.selvolix.net.Proactor;
import com.selvolix.pool.AgPool;
import com.selvolix.pool.MkvUnicodeBufferPool;
import com.selvolix.pool.YPool;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMembers;
import com.selvolix.registry.ComponentStats;
import com.selvolix.utils.JVMVersion;
import com.selvolix.utils.MkvConstants;
import com.selvolix.utils.MkvDate;
import com.selvolix.utils.MkvSupplyTimeStamp;
import com.selvolix.utils.PasswordCipher;
import com.selvolix.utils.ThreadLocalRegistry;
import com.selvolix.utils.TimestampProvider;
import com.selvolix.utils.gcmonitor.GcMonitor;
import com.selvolix.utils.gcmonitor.GcReportWriter;

import java.math.BigInteger;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ThreadFactory;

/**
 * Base class implementing base Mkv facilities.
 */
@Keep
@KeepPublicClassMembers
public class Mkv {
	/**
	 * Singleton instance of <code>Mkv</code>.
	 */
	private static volatile Mkv instance = null;
	/**
	 * Parsed once when the class loads, from the running JVM's system properties, and shared by
	 * all instances through getJvmVersion.
	 */
	private static JVMVersion jvmVersion = JVMVersion.parse(System
			.getProperty("java.version"), System
			.getProperty("java.specification.version"));

	/**
	 * Maps one lowercase hexadecimal digit to its value, e.g. 'c' gives 12. Uppercase letters and
	 * any other character fall through to 0, so callers lowercase their input first.
	 */
	static byte hexDigitValue(char c){
		switch(c){
		case '0':
			return 0x0;
		case '1':
			return 0x1;
		case '2':
			return 0x2;
		case '3':
			return 0x3;
		case '4':
			return 0x4;
		case '5':
			return 0x5;
		case '6':
			return 0x6;
		case '7':
			return 0x7;
		case '8':
			return 0x8;
		case '9':
			return 0x9;
		case 'a':
			return 0xa;
		case 'b':
			return 0xb;
		case 'c':
			return 0xc;
		case 'd':
			return 0xd;
		case 'e':
			return 0xe;
		case 'f':
			return 0xf;
		}
		return 0x0;
	}

	/**
	 * Converts a hex string to bytes, keeping every written digit pair so that leading zero bytes
	 * survive: "000a" gives {0x00, 0x0a}. A leading '-' negates the bytes as traced below. Null,
	 * empty or odd-digit-count input returns an empty array.
	 */
	static byte[] hexToBytes(final String esaStrReal){
		if(esaStrReal == null || esaStrReal.isEmpty()){
			return new byte[0];
		}
		// Lowercasing lets hexDigitValue accept both 'A' and 'a'.
		final String esaStr = esaStrReal.toLowerCase();
		final boolean isNeg = esaStr.startsWith("-");
		int hexLen = esaStr.length();
		int idx = 0;
		if(isNeg){
			++idx;
			--hexLen; // neglect '-' from length
		}
		// Only the digits after an optional '-' count, so "-0a1" (three digits) is rejected.
		if(0 != (hexLen % 2)){
			return new byte[0];
		}
		final byte result[] = new byte[hexLen/2];
		int resIdx = 0;
		hexLen = hexLen >> 1; // /2
		// idx moves two characters at a time from the first digit, writing one byte per pair into
		// result.
		while(idx < esaStr.length()){
			result[resIdx] = (byte)((hexDigitValue(esaStr.charAt(idx)) * 0x10) + hexDigitValue(esaStr.charAt(idx+1)));
			// Each byte is negated, and every byte except the last is decremented once more.
			// Tracing "-01ff": the first pair 0x01 becomes -1 and then -2 (0xfe); the last pair
			// 0xff, which is byte -1, becomes 1; the result is {0xfe, 0x01}.
			if(isNeg){
				result[resIdx] = (byte)-result[resIdx];
				// The test idx < length-2 holds for every pair but the final one.
				if(idx < esaStr.length()-2){
					--result[resIdx];
				}
			}
			++resIdx;
			idx += 2;
		}
		return result;
	}

	/**
	 * Chooses hexToBytes over BigInteger for keys starting with "0" or "-0", since
	 * BigInteger.toByteArray drops leading zero bytes: "0001" would give {0x01} there but {0x00,
	 * 0x01} from hexToBytes. A null typekey throws NullPointerException here.
	 */
	static boolean isZeroPrefixed(final String typekey){
		return typekey.startsWith("-0") || typekey.startsWith("0");
	}

	/**
	 * Sets the parameter for component type.
	 *
	 * @param typekey A hexidecimal string
	 */
	public static void setComponentType(final String typekey) {
		// Keys without a leading zero go through BigInteger, whose toByteArray is minimal two's
		// complement and may add a sign byte: "ff" gives {0x00, 0xff}. Non-hex characters throw
		// NumberFormatException.
		if(isZeroPrefixed(typekey)){
				MkvConstants.componentTypeKey = hexToBytes(typekey);
		}
		else {
			MkvConstants.componentTypeKey = new BigInteger(typekey, 16).toByteArray();
		}
		// Must follow the key assignment above because it encodes MkvConstants.componentTypeKey.
		// The deprecated String(byte[], int hibyte) constructor turns each encoded byte into one
		// char whose high byte is zero.
		MkvConstants.componentType = new String(PasswordCipher.encode(MkvConstants.componentTypeKey, false), 0);
	}

	/**
	 * Sets the license type.
	 * @param typekey A hexidecimal string
	 */
	public static void setLicenseType(final String typekey) {
		// Same branch rule as setComponentType, but only the key is stored; no derived string is
		// computed.
		if(isZeroPrefixed(typekey)){
			MkvConstants.licenseTypeKey = hexToBytes(typekey);
		}
		else {
			MkvConstants.licenseTypeKey = new BigInteger(typekey, 16).toByteArray();
		}
	}

	/**
	 * Handler for <code>sysCurrentTimeMillis</code> function depending on the OS we use.
	 */
	abstract static class TimeSource {

		/**
		 * @return milliseconds of time, ie. second*1000 [s * 1000]
		 */
		abstract double currentTime();

		/**
		 * Short label reported through sysUtilsKind for the selected subclass.
		 */
		abstract String kind();

		/**
		 * Uses System.nanoTime, whose origin is arbitrary, so the result is only good for
		 * measuring intervals, not as a wall-clock time. All subclasses share this method.
		 */
		double milliTime2() {
			return System.nanoTime() / 1000000.0;
		}

		/**
		 * Returns true if the OS is Windows.
		 */
		static boolean isWindows() {
			// A JVM without an os.name property counts as not Windows.
			String os_name = System.getProperty("os.name");
			return os_name != null && os_name.contains("Win");
		}

		/**
		 * Generic handler for <code>sysCurrentTimeMillis</code>.
		 */
		static class GenericTimeSource extends TimeSource {

			@Override
			double currentTime() {
				return System.currentTimeMillis();
			}
			@Override
			String kind() {
				return "generic";
			}
		}

		/**
		 * Handler for <code>sysCurrentTimeMillis</code> on WINDOWS platform.
		 */
		static class WindowsTimeSource extends TimeSource {

			@Override
			double currentTime() {
				// Integer division first drops sub-microsecond digits, then the floating division
				// gives milliseconds with a microsecond fraction: 1,234,567,890 ns becomes
				// 1,234,567 µs and then 1234.567 ms.
				return MkvDate.getOptimizedUTCNanoTime() / 1000L / 1000.0;
			}
			@Override
			String kind() {
				return "win";
			}
		}

		/**
		 * Handler for <code>sysCurrentTimeMillis</code> backed by the native library.
		 */
		static class NativeTimeSource extends TimeSource {
			/**
			 * Each native source owns one NativeInfo; it is created only after loadNativeLibrary
			 * reported success.
			 */
			final NativeInfo nativeInfo = new NativeInfo();

			@Override
			double currentTime() {
				return nativeInfo.currentTimeMillis();
			}

			@Override
			String kind() {
				return "native";
			}
		}

		static class TimeSourceFactory {

			/**
			 * Loads the library matching os.name and os.arch (Linux on i386/amd64, SunOS on
			 * x86/amd64/sparc/sparcv9) and reports whether a load call completed. Any other
			 * platform returns false without trying. Any Throwable from loading, such as
			 * UnsatisfiedLinkError, is swallowed, so the caller falls back to the generic source.
			 */
			static boolean loadNativeLibrary() {
				boolean res = false;
				final Properties props = System.getProperties();
				final String os_name = (String)props.get("os.name");
				final String os_arch = (String)props.get("os.arch");
				try {
					if ("Linux".equals(os_name)){
						if ("i386".equals(os_arch)) {
							System.loadLibrary("jmkvlinux");
							res = true;
						} else if ("amd64".equals(os_arch)) {
							System.loadLibrary("jmkvlinux_64");
							res = true;
						}
					} else if ("SunOS".equals(os_name)){
						if ("x86".equals(os_arch)){
							System.loadLibrary("jmkvsolx86");
							res = true;
						} else if ("amd64".equals(os_arch)) {
							System.loadLibrary("jmkvsolx86_64");
							res = true;
						} else if ("sparc".equals(os_arch)){
							System.loadLibrary("jmkvsol");
							res = true;
						} else if ("sparcv9".equals(os_arch)){
							System.loadLibrary("jmkvsol_64");
							res = true;
						}
					}
				} catch (Throwable e) {
					// skip loading native lib
				}
				return res;
			}

			/**
			 * Written only under the TimeSourceFactory class lock in getTimeSource; stays null
			 * until the first time request.
			 */
			static TimeSource instance = null;

			/**
			 * Initialize corresponding TimeSource instance, using configuration params
			 * of the API.
			 */
			static void initialize() {
				// default to e2enative = false when no properties are available
				final boolean enableNative =
						null != Mkv.getInstance() &&
						null != Mkv.getInstance().getProperties() ?
						(0 != Mkv.getInstance().getProperties().getIntProperty("e2enative.enable")) :
						false;

				// Windows source on Windows; otherwise native if enabled and loadable, else generic
				instance = isWindows() ?
								new WindowsTimeSource() :
								enableNative && loadNativeLibrary() ? new NativeTimeSource() : new GenericTimeSource();
			}

		}

		/**
		 * Lazily creates the time source, depending on the OS and the
		 * <code>e2enative.enable</code> property.
		 */
		static TimeSource getTimeSource() {
			// The source is chosen once per process. The e2enative.enable property is read from
			// the started instance, so a first call made before Mkv.start fixes the generic source
			// on non-Windows hosts, even if native use is enabled later.
			if (null == TimeSourceFactory.instance) {
				// The second null check inside the class lock keeps two racing first callers from
				// both running initialize.
				synchronized(TimeSourceFactory.class) {
					if (null == TimeSourceFactory.instance) {
						TimeSourceFactory.initialize();
					}
				}
			}
			return TimeSourceFactory.instance;
		}

	}//TimeSource

	/**
	 * @return the String of the current version
	 */
	public static String getVersion() {
		// Fixed library version string, independent of the application version returned below.
		return "1.6.7-p2d1";
	}

	/**
	 * Formatted by MkvConstants.formatVersion from the component version in the QoS given at
	 * construction.
	 */
	public String getApplicationVersion() {
		return componentVersion;
	}

	/**
	 * Set by shutdown while inside an event handler and cleared when a handler is entered;
	 * getShutdownMessage turns null into an empty string.
	 */
	private String shutdownMessage = null;
	/**
	 * Sticky within one handler call: once an ASYNC shutdown sets it, a later SYNC call does not
	 * clear it.
	 */
	private volatile boolean shutdownRequested = false;
	private boolean inEventHandler = false;
	/**
	 * Set near the end of destroy; from then on checkNotStopped makes the guarded getters throw
	 * IllegalStateException.
	 */
	private volatile boolean stopped = false;
	/**
	 * Read and written under the Mkv class lock so that only the first destroy call proceeds.
	 */
	private boolean destroyed = false;
	private boolean deferred = false;
	private MkvQoS qos;
	private final MkvProperties properties;
	private final MkvLogManager logManager;
	private final MkvPlatform platform;
	private final EventDispatcher eventDispatcher;
	private final RegisterIdleWaiter streamManager;
	private final MkvPublishManager publishManager;
	private final MkvSubscribeManager subscribeManager;
	private final MkvCustomStatsManager customStatsManager;
	private final TransactionRequestRegistry fetchManager;
	private final FunctionCallRegistry timerManager;
	private final MkvLicenseManager licenseManager;
	private final MkvEntitlementManager entitlementManager;
	private final BulkEntitlementManager bulkEntitlementManager;
	private final MkvMQManager mqManager;
	private GcMonitor memoryChecker;
    private final String componentVersion;

    private final boolean sysComponent;

	final Proactor proactor;
	final ProtocolDispatcher proactiveHandler;
	private final MkvUnicodeBufferPool ownerManager;
	private final YPool sessionManager;
	private final AgPool connectionManager;
	private final ArrayConverter arrayConverter;

	/**
	 * Fixed at construction: false when routing or bridging, otherwise taken from the
	 * unicodeSupport property.
	 */
	private final boolean unicodeSupported;
    /**
     * True only while initialize is creating the default debug log file.
     */
    boolean logCreating = false;
	MkvLog log;
	AuditEventListener evaluator;
	ArrayList<GlobalEventListener> globalEventListeners;
	/**
	 * Built from the USEMSECS property in the constructor, with 3 used when that property is not a
	 * valid integer.
	 */
	volatile MkvSupplyTimeStamp timeStamp;
	private final MkvSubManager mkvSubManager;
	private final MkvTickDataCollector tickDataCollector;
	boolean publishOnlyRecordSet;
	boolean useRecordSet;

	WriteStatistics dataStore;
	/**
	 * Holds one ComponentStats per thread, created on that thread's first getCopyFromPool call.
	 * Cloning baseCopy and resetting the clone gives a zeroed copy of the same shape; a plain new
	 * object is used while baseCopy is still null.
	 */
	private final ThreadLocalRegistry copyPool = new ThreadLocalRegistry() {

		@Override
		protected Object createValue() {
		if(baseCopy != null) {
			ComponentStats res = (ComponentStats)baseCopy.clone();
			res.reset();
			return res;
		}
		return new ComponentStats(Mkv.this);
		}

	};

	public static int[] getAPIVersion() {
	    // Returns a clone so callers cannot alter the shared constant array.
	    return (int[])MkvConstants.API_VERSION.clone();
	}
	
	/**
	 * Synchronized on the class, like startInternal, so concurrent starts cannot both pass the
	 * already-started check.
	 */
	public static synchronized Mkv start() throws MkvException {
	    return startInternal(new MkvQoS(), false, false, null);
	}
    public static synchronized Mkv start(MkvQoS qos) throws MkvException {
        return startInternal(qos, false, false, null);
    }

    /**
     * Assigns the singleton before initialize runs, so code reached from initialize can use
     * getInstance. If initialize throws, the finally block clears it so a later start can retry. A
     * null QoS throws NullPointerException, and a second start without stop throws MkvException.
     */
    static synchronized Mkv startInternal(MkvQoS qos, boolean route, boolean bridge, DataPublisher publisher) throws MkvException {
        if (qos == null) {
            throw new NullPointerException();
        }

        if (instance != null) {
            throw new MkvException("Already started");
        }

        instance = new Mkv(qos, route, bridge, publisher);
        boolean initialized = false;
        try {
            instance.initialize();
            initialized = true;
        } finally {
            if (!initialized) {
                instance = null;
            }
        }
        return instance;
    }
    
	/**
	 * Returns the instance of the platform
	 *
	 * @return An instance of <code>Mkv</code>
	 */
	public static Mkv getInstance() {
		return instance;
	}

	static Mkv getStartedInstance() throws IllegalStateException {
		if (instance == null) {
			throw new IllegalStateException();
		}
		return instance;
	}

	/**
	 * Stops the platform and releases all allocated resources.
	 *
	 */
	public static void stop() {
		// Reads the volatile field once, so a concurrent clear cannot turn it null between the
		// check and the call.
		Mkv toremove = instance;
		if (null != toremove) {
			toremove.destroy();
		}
	}

	boolean isRunning() {
		return !stopped;
	}

	/**
	 * Returns the properties of the platform
	 *
	 * @return A <code>MkvProperties</code> object.
	 */
	public MkvProperties getProperties() {
		// Like the other public manager getters, throws IllegalStateException once destroy has set
		// stopped.
		checkNotStopped();
		return properties;
	}

	/**
	 * Returns the platform itself
	 *
	 * @return An object of type <code>MkvPlatform</code> representing
	 * the platform itself.
	 */
	public MkvPlatform getPlatform() {
		checkNotStopped();
		return platform;
	}

	/**
	 * Returns the manager of all the log files
	 *
	 * @return A <code>MkvLogManager</code> object.
	 */
	public MkvLogManager getLogManager() {
		checkNotStopped();
		return logManager;
	}

	/**
	 * Returns the manager of all the published records
	 *
	 * @return A <code>MkvPublishManager</code> object.
	 */
	public MkvPublishManager getPublishManager() {
		checkNotStopped();
		return publishManager;
	}

	/**
	 * Returns the manager of all realtime status information
	 *
	 * @return A <code>MkvCustomStatsManager</code> object.
	 */
	public MkvCustomStatsManager getCustomStatsManager() {
		checkNotStopped();
		return customStatsManager;
	}

	/**
	 * Returns the manager of the License
	 *
	 * @return A <code>MkvLicenseManager</code> object.
	 */
	public MkvLicenseManager getLicenseManager() {
		checkNotStopped();
		return licenseManager;
	}

	/**
	 * Returns the manager of the entitlement broadcasting messages
	 *
	 * @return A <code>MkvEntitlementManager</code> object.
	 */
	public MkvEntitlementManager getEntitlementManager() {
		checkNotStopped();
		return entitlementManager;
	}


	/**
	 * Returns the manager of the MessageQueue API
	 *
	 * @return A <code>MkvMQManager</code> object.
	 */
	public MkvMQManager getMQManager() {
		checkNotStopped();
		return mqManager;
	}

	/**
	 * Returns the manager of all subscribed patterns/records
	 *
	 * @return A <code>MkvSubscribeManager</code> object.
	 */
	public MkvSubscribeManager getSubscribeManager() {
		checkNotStopped();
		return subscribeManager;
	}

	/**
	 * Returns the subscription manager
	 *
	 * @return A <code>MkvSubManager</code> object.
	 */
	public MkvSubManager getMkvSubManager() {
		// Unlike the other manager getters, does not check whether the instance is stopped.
		return mkvSubManager;
	}

	public final boolean supportsUnicode() {
		return unicodeSupported;
	}

	/**
	 * Shutdown the API
	 * This feature is ALLOWED only in the event handler for SHUTDOWN_REQUEST event
	 * It is possible to overwrite the shutdown message in the handler for SHUTDOWN_REQUEST.
	 *
	 * @param mode Shutdown type: SYNC to defer shutdown and ASYNC to force shutdown
	 * @param message The shutdown message
	 */
	public void shutdown(MkvShutdownMode mode, String message) throws MkvException {

		// Callable only while the handler flag is set; elsewhere it throws MkvException.
		if (!isInEventHandler()) {
			throw new MkvException("Operation non allowed out of the stack for the SHUTDOWN_REQUEST event handling");
		}

		// ASYNC requests shutdown; SYNC leaves the current request unchanged. A null message keeps
		// any message set earlier in the same handler.
		shutdownRequested = shutdownRequested || mode.equals(MkvShutdownMode.ASYNC);
		if (message != null) {
			shutdownMessage = message;
		}
	}

	protected boolean isInEventHandler() {
		return inEventHandler;
	}

	protected void setInEventHandler(boolean value) {
		// Entering a handler clears the request and message left by any previous handler, so each
		// handler call starts with no request.
		inEventHandler = value;
		if (inEventHandler) {
			shutdownRequested = false;
			shutdownMessage = null;
		}
	}

	protected boolean isShutdownRequested() {
		return shutdownRequested;
	}

	protected String getShutdownMessage() {
		return shutdownMessage != null ? shutdownMessage : "";
	}

	EventDispatcher getEventDispatcher() {
		return eventDispatcher;
	}

	final MkvUnicodeBufferPool getOwnerManager() {
		return ownerManager;
	}

	final YPool getSessionManager() {
		return sessionManager;
	}

	final AgPool getConnectionManager() {
		return connectionManager;
	}

	final ArrayConverter getEntityManager() {
		return arrayConverter;
	}

	final RegisterIdleWaiter getStreamManager() {
		return streamManager;
	}

	TransactionRequestRegistry getFetchManager() {
		return fetchManager;
	}

	FunctionCallRegistry getTimerManager() {
		return timerManager;
	}

	public ArrayList<GlobalEventListener> getGlobalEventListners() {
		return globalEventListeners;
	}

	public MkvTickDataCollector getTickDataCollector() {
		return tickDataCollector;
	}

	/**
	 * Reads the volatile stopped flag, so a stop from another thread is seen by the next call.
	 */
	final void checkNotStopped() {
		if (stopped) {
			throw new IllegalStateException();
		}
	}

	public boolean isRouting() {
		return routing;
	}

	public boolean isBridging() {
		return bridging;
	}

	final boolean isBridgedOrRouted() {
		// True when bridging was requested at start or enabled later through setForcedBridging.
		return bridging || forcedBridging;
	}

	/**
	 * A level passes only when a debug log exists, debugLevel is not 0 and the level is at least
	 * debugLevel. With debugLevel 3, level 2 is rejected and level 5 accepted.
	 */
	final boolean isLogEnabled(int level) {
		if (log == null) {
			return false;
		}
		if (properties.debugLevel == 0) {
			return false;
		}
		if (level < properties.debugLevel) {
			return false;
		}
		return true;
	}

	/**
	 * Same level test as isLogEnabled, but without requiring a log object.
	 */
	final boolean isLevelEnabled(int level) {
		if (properties.debugLevel == 0) {
			return false;
		}
		if (level < properties.debugLevel) {
			return false;
		}
		return true;
	}

	/**
	 * An object with objectSupplyFilter set is traced at any level, but only when a debug log
	 * exists.
	 */
	final boolean isLogLevelOrTraced(int level, MkvObject obj) {
		if (log != null) {
			if (properties.debugLevel != 0 && level >= properties.debugLevel) {
				return true;
			}
			if (obj != null && obj.objectSupplyFilter) {
				return true;
			}
		}
		return false;
	}

	final boolean isSysComponent() {
		return sysComponent;
	}

	/**
	 * Returns the user supplied QoS
	 * @see MkvQoS class
	 */
	public MkvQoS getQoS() {
		checkNotStopped();
		return qos;
	}

	private final boolean routing;
	private final boolean bridging;
	private volatile boolean forcedBridging = false;

	/**
	 * Aggregate rebuilt by takeCopy(true) and returned as-is by takeCopy(false); it is also the
	 * template cloned for each thread's copy.
	 */
	final ComponentStats baseCopy;
    /**
     * Keeps the accumulated totals of threads that have died, so their counts still appear after
     * their thread-local entries are removed.
     */
    final ComponentStats workingCopy;
	final AddressFormatter addressFormatter;
	private ThreadFactory threadFactory = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            // Puts threads into the properties' thread group. Because it calls getProperties,
            // creating a thread after destroy throws IllegalStateException.
            return new Thread(getProperties().getThreadGroup(), r);
        }
        
    };

    // Scheduler

    final NotificationQueue scheduler = new NotificationQueue();

    /**
     * With reset true, merges dead threads' copies into workingCopy and removes those entries. It
     * then rebuilds baseCopy as workingCopy plus every live thread's copy, returning a snapshot
     * taken under baseCopy's lock. Live copies are read but not zeroed. With reset false, returns
     * the shared baseCopy itself, holding whatever the last rebuild produced.
     */
    ComponentStats takeCopy(final boolean reset) {
    	if (reset) {
    		final ArrayList<ComponentStats> values = new ArrayList<ComponentStats>();
			synchronized(copyPool) {
    			copyPool.collectDeadValues(values);
    			copyPool.removeDeadThreads();
			}
			for(int i=values.size()-1; i>=0; --i) {
				final ComponentStats copy = values.get(i);
				workingCopy.merge(copy);
			}
			values.clear();
    		synchronized(copyPool) {
    			copyPool.collectLiveValues(values);
			}
    		synchronized(baseCopy) {
        		baseCopy.reset();
        		baseCopy.merge(workingCopy);
    			for(int i=values.size()-1; i>=0; --i) {
    				final ComponentStats copy = values.get(i);
   					baseCopy.merge(copy);
    			}
    			return baseCopy.snapshot();
    		}
    	}
    	else
    		return baseCopy;
    }
	
	/**
	 * Returns the calling thread's own statistics copy, creating it on first use.
	 */
	ComponentStats getCopyFromPool() {
		return (ComponentStats)copyPool.get();
	}
	
	/**
	 * Builds an instance with no managers: every manager field is null and only the address
	 * formatter is set, with hostname resolution off.
	 */
	Mkv() {
		this.properties = null;
		this.logManager = null;
		this.platform = null;
		this.eventDispatcher = null;
		this.streamManager = null;
		this.publishManager = null;
		this.subscribeManager = null;
		this.customStatsManager  = null;
		this.fetchManager = null;
		this.timerManager = null;
		this.licenseManager = null;
		this.bulkEntitlementManager = null;
		this.entitlementManager = null;
		this.mqManager = null;
		this.memoryChecker = null;
		this.componentVersion = null;
		this.ownerManager = null;
		this.sessionManager = null;
		this.connectionManager = null;
		this.arrayConverter = null;
		this.addressFormatter = new AddressFormatter(false);
		this.unicodeSupported = false;
		this.mkvSubManager = null;
		this.tickDataCollector = null;
		this.sysComponent = false;
		this.baseCopy = null;
		this.routing = false;
		this.bridging = false;
		this.proactor = null;
		this.proactiveHandler = null;
		this.workingCopy = null;
		this.dataStore = null;
	}

    Mkv(MkvQoS qos) throws MkvException {
        this(qos, false, false, null);
    }

    Mkv(MkvQoS qos,  boolean route, boolean bridge, DataPublisher publisher) throws MkvException {
        
	    // A null QoS is replaced with a default one.
	    if (qos != null) {
            this.qos = qos;
        } else {
            this.qos = new MkvQoS();
        }

        this.componentVersion = MkvConstants.formatVersion(this.qos.getComponentVersion());
	    
		this.routing = route;
		this.bridging = bridge;
 		// Properties are created before everything else because the flags read below come from
 		// them.
 		this.properties = new MkvProperties(this);
		this.dataStore = new WriteStatistics();
		this.bulkEntitlementManager = new BulkEntitlementManager(this);
		this.entitlementManager = new MkvEntitlementManager(this, publisher, bulkEntitlementManager);
		this.subscribeManager = new MkvSubscribeManager(this);
		this.publishManager = new MkvPublishManager(this);
		this.fetchManager = new TransactionRequestRegistry(this);
		this.timerManager = new FunctionCallRegistry(this);
		this.eventDispatcher = new EventDispatcher(this);
		this.streamManager = new RegisterIdleWaiter(this);
		this.logManager = new MkvLogManager(this);
		this.licenseManager = new MkvLicenseManager(this);
		this.mqManager = MkvMQManagerFactory.create(this);
		this.mkvSubManager = new SubManagerImpl(this);
		this.customStatsManager  = new MkvCustomStatsManager(this);
		globalEventListeners = new ArrayList<GlobalEventListener>();

		// Routing and bridging force Unicode support off regardless of the property.
		if (routing || bridging) {
			unicodeSupported = false;
		} else {
			unicodeSupported = properties.unicodeSupport;
		}

		this.ownerManager = new MkvUnicodeBufferPool(this);
		this.sessionManager = new YPool();
		this.connectionManager = new AgPool(this);
		this.arrayConverter = new ArrayConverter(this);

		// Formatted addresses resolve hostnames only when resolve_hostnames is non-zero.
		boolean resolveHostNames = getProperties().getIntProperty("resolve_hostnames") != 0;
		this.addressFormatter = new AddressFormatter(resolveHostNames);
		String noRerouteOriginstorsList = properties.getProperty("NOREROUTEORIGINATORS");
		if( noRerouteOriginstorsList != null && noRerouteOriginstorsList.length() != 0 ) {
			// Splits on runs of spaces and tabs, and the HashSet drops duplicates, so "A B A"
			// installs a filter for {A, B}.
			String[] noRerouteOriginators = noRerouteOriginstorsList.split("[ \t]+");
			Collection<String> origs = new HashSet<String>();
			for( int i=0 ; i<noRerouteOriginators.length ; ++i )
				origs.add(noRerouteOriginators[i]);
			if( !origs.isEmpty() )
				publishManager.setRoutingHandler(new RouterOriginFilter(this, origs));
		}

		// SYSCOMPONENT, PUBLISHONLYRECORDSET and USERECORDSET each fall back to false when the
		// value does not parse as an integer; any non-zero value means true.
		boolean sc = false;
		try {
			sc = properties.getIntProperty("SYSCOMPONENT") !=0;
		} catch (NumberFormatException e) {
			// leave false
		}
		sysComponent = sc;

		try {
			timeStamp = MkvSupplyTimeStamp.createMkvSupplyTimeStamp(properties.getIntProperty("USEMSECS"));
		} catch (NumberFormatException e) {
			timeStamp = MkvSupplyTimeStamp.createMkvSupplyTimeStamp(3);
		}
		try
		{
    		// A failure building the dispatcher or proactor, including an Error, is reported as
    		// MkvException carrying the original message.
    		this.proactiveHandler = new ProtocolDispatcher(this);
    		proactiveHandler.addListener(new ConnectionAcceptor(this));
    		this.proactor = new Proactor(proactiveHandler);
		}
		catch(Throwable e)
		{
			final String err = "PSH::ERROR Cannot create MkvProactor Msg [" + e.getMessage() + "]";
			throw new MkvException(err);

		}
		try{
			publishOnlyRecordSet = properties.getIntProperty("PUBLISHONLYRECORDSET") != 0;
		}catch(NumberFormatException e){
			publishOnlyRecordSet = false;
		}
		try{
			useRecordSet         =  properties.getIntProperty("USERECORDSET") != 0;
		}catch(NumberFormatException e){
			useRecordSet = false;
		}
	    this.platform = new MkvPlatform(this,bulkEntitlementManager);
	    this.baseCopy = new ComponentStats(this);
	    workingCopy = new ComponentStats(this);

	    this.tickDataCollector = new MkvTickDataCollector(this);

	    platform.addPlatformListener(new PlatformEventListener());
	}

    final void initialize() throws MkvException {
        // Runs only after the constructor succeeded, in a fixed order: properties are initialized
        // before the log manager starts, and the debug log exists before the later managers start.
        if(qos.isAutoShutdownHook()){
            ShutdownHooks.registerShutdownHook();
        }

        properties.init();

		logManager.start();
		// Appends a DRecorderFactory to the QoS on each initialize, then asks every factory for a
		// listener; a factory returning null is skipped.
		qos.addGlobalEventListenerFactory(new DRecorderFactory());
		for (GlobalEventListenerFactory objStart : qos.getGlobalEventListnerFactory()) {
			GlobalEventListener gListner = objStart.create(this);
			if (gListner != null)
				globalEventListeners.add(gListner);
		}
		// debug log of the API
        if (properties.debugLevel != 0) {
            // A log supplied in the QoS takes precedence. Otherwise a "PSH" log file is created
            // from the default log settings with thread ids traced.
            this.log = qos.getLog();
            if (this.log == null) {
            	// default for debugging has thread ids traced
                MkvLogFileQoS pshLogFileQoS = properties.getDefaultLogFileQoS();
                pshLogFileQoS.setThreadIdTraced(true);
                this.logCreating = true;
                this.log = logManager.createLogFile("PSH", pshLogFileQoS);
                this.logCreating = false;
            }
            if (this.log != null) {
                MkvConstants.setLog(this, this.log);
                properties.registerLog(this.log);
            }
        }

        if(properties.isAuditJournal()){
            this.evaluator =new GenericAuditRecorder(this);
        }
        
        // Each registration gives name, default, description and, where present, the allowed
        // minimum and maximum; eslib.pool_size defaults to 4 within 0 to 1000.
        properties.registerProperty(new MkvIntProperty(
                "eslib.pool_size",
                4,
                "Number of evaluation worker threads for ESLib",
                0,
                1000));
        properties.registerProperty(new MkvIntProperty(
                "eslib.high_load_factor",
                2,
                "Maximum load factory before calling pause on executing ESLib queries",
                1,
                100));
        properties.registerProperty(new MkvIntProperty(
                "eslib.low_load_factor",
                1,
                "Minimum load factory before calling resume on paused ESLib queries",
                1,
                100));
        properties.registerProperty(new MkvIntProperty(
                "eslib.custom_stats",
                0,
                "Enable extended Custom Stats reporting for ESLib",
                0,
                1));
        properties.registerProperty(new MkvIntProperty(
                MkvTickData.PRECISION_SETTING,
                MkvTickData.DEFAULT_PRECISION,
                "Set the default precision for standard End-To-End Delays TickData",
                MkvTickData.MIN_PRECISION,
                MkvTickData.MAX_PRECISION));
        properties.registerProperty(new MkvIntProperty(
                "stack_on_stop",
                0,
                "Enable stack trace dump on stop"));
        properties.registerPropertyGroup(new ComponentThrottleProperty(this));
        properties.registerPropertyGroup(new ComponentTypeThrottleProperty(this));
        publishManager.loadFilters();
		licenseManager.start();

        try{
            // The proactor runs on a thread from the CONNECTIVITY factory. On failure the error is
            // logged when a log exists, the log manager is stopped, and the MkvException makes
            // startInternal clear the singleton.
            this.proactor.start(getMkvThreadFactory(MkvQoS.ThreadCategory.CONNECTIVITY), false);
        }catch(Throwable e)
        {
            final String err = "PSH::ERROR Cannot start MkvProactor Msg [" + e.getMessage() + "]";
            // The log manager is stopped whether or not a log exists; the error is rethrown either way.
            if (log != null) {
                log.add(100, err, e);
            }
            logManager.stop();
            throw new MkvException(err);
        }

		platform.start();

        entitlementManager.initialize();

        customStatsManager.start();
        tickDataCollector.refreshLogSetting();
		platform.getReferenceData().loader.start();

		MkvMQManagerFactory.start(mqManager);

		scheduler.start();
		
		// START fires only after the scheduler and managers above have started, and before
		// registration and client connections begin.
		eventDispatcher.firePlatformEvent(MkvPlatformEvent.START);

		if (qos.isAutoRegister()) {
			platform.register();
		}

		// create a client for each startup server of the configuration
		for (int i = 0; i < properties.startupServers.length; i++) {
			String server_connection = properties.startupServers[i];
			// Null and empty entries in startupServers are skipped; every other entry gets an
			// INOUT client, and all clients are started together afterwards.
			if (server_connection != null && !server_connection.equals("")) {
				platform.createClient(
						server_connection,
						MkvConnectionDir.INOUT);
			}
		}

		platform.getClientManager().startClients();
		// The memory checker exists only when the QoS asks for memory thresholds; destroy stops it
		// only if created.
		if (qos.isCheckMemoryThresholds()) {
			memoryChecker = new GcMonitor(this);
		}
    }

	boolean requestAuthentication(RegistrationInfo credentials,
			MkvAuthenticationListener listener, String registrationToken) {
		// Uses the unicodeSupport property rather than the unicodeSupported field; returns whether
		// the client manager accepted the request.
		MkvAuthenticator req = new MkvAuthenticator(credentials, properties.unicodeSupport, listener);
		return platform.getClientManager().submitRequest(req);
	}

	boolean createConnection(MkvConnectionQoS qos) {
		// System components connect INOUT and others IN, using the configured hosts, ports and
		// retry time.
		ServerSwitchConnection csreq = new ServerSwitchConnection(this, isSysComponent() ? MkvConnectionDir.INOUT : MkvConnectionDir.IN,
		    			properties.configHosts, properties.configPorts, properties.csRetryTime, qos);
		return platform.getClientManager().submitRequest(csreq);
	}
	
	/**
	 * Destroys an <code>Mkv</code> instance.
	 * and frees all associated resources.
	 */
	public void destroy() {
		// The stack-dump option is read before the destroyed guard, so it prints even for a call
		// that returns at the guard.
		if (0 != getProperties().getIntProperty("stack_on_stop")) {
			System.err.println("Called Mkv.stop()");
			Thread.dumpStack();
		}
		// Only the first call sets destroyed and continues; later or concurrent calls return here.
		synchronized (Mkv.class) {
			if (destroyed) {
				return;
			}
			destroyed = true;

		}
		// STOP fires first, while every manager still works, so listeners can still use them.
		eventDispatcher.firePlatformEvent(MkvPlatformEvent.STOP);
		try {
			// Errors from writing the GC report are printed to standard error and do not stop the
			// teardown.
			new GcReportWriter(log).write();
		} catch (Throwable t) {
			System.err
					.println("Exception in Mkv::destroy: " + t);
		}

		streamManager.shutdown();
		if (memoryChecker != null) {
			memoryChecker.stop();
		}

	    MkvMQManagerFactory.stop(mqManager);
	    platform.resetComponents();
	    customStatsManager.closeAll();

        List<GlobalEventListener> listners = getGlobalEventListners();
        for (GlobalEventListener listener : listners) {
            listener.onStop();
        }
	    
	    // Set only after the global listeners' onStop, so they can still use the guarded getters;
	    // from here on those getters throw.
	    this.stopped  = true;
	    subscribeManager.clearAll();
	    platform.stop();
	    proactor.shutdown();
	    publishManager.clear();
		copyPool.clear();
	    scheduler.stop();
	    logManager.stop();
	    // Clears the singleton only if it still refers to this object, so destroying an old
	    // instance cannot clear a newer one.
	    synchronized (Mkv.class) {
	        if (instance == this)
	            instance = null;
	    }
	}

	boolean isDeferred() {
	    return deferred;
	}

	void setDeferred(boolean deferred) {
	    this.deferred = deferred;
	}

	public Proactor getProactor() {
		return proactor;
	}

	public ProtocolDispatcher getProactiveHandler() {
		return proactiveHandler;
	}

	/**
	 * Looks up the QoS factory for the scope, then the DEFAULT one, then falls back to the
	 * built-in factory that uses the properties' thread group.
	 */
	public ThreadFactory getMkvThreadFactory(MkvQoS.ThreadCategory scope) {
		ThreadFactory factory = null;
		if (qos.getThreadFactories() != null) {
			factory = qos.getThreadFactories().get(scope);
			if (factory == null)
				factory = qos.getThreadFactories().get(
						MkvQoS.ThreadCategory.DEFAULT);
		}
		if (factory == null)
			factory = threadFactory;

		return factory;
	}

	public Thread getMkvThread(MkvQoS.ThreadCategory scope, Runnable target) {
		return getMkvThreadFactory(scope).newThread(target);
	}
	
	/**
	 * Starts as an empty string rather than null.
	 */
	private volatile String lastRegistrationDaemon = "";

	void setLastRegistrationDaemon(String lastRegistrationDaemon) {
		this.lastRegistrationDaemon = lastRegistrationDaemon;
	}

	public String getLastRegistrationDaemon() {
		return lastRegistrationDaemon;
	}
	/**
	 * Wall-clock milliseconds from the process-wide time source, as a double so sources finer than
	 * a millisecond keep their fraction.
	 */
	public static double currentTimeMillis() {
		return TimeSource.getTimeSource().currentTime();
	}

	/**
	 * Returns a millisecond reading based on <code>System.nanoTime()</code>.
	 */
	public static double milliTime() {
		// For interval timing only, since it comes from System.nanoTime.
		return TimeSource.getTimeSource().milliTime2();
	}

	/**
	 * Returns the kind of the time source in use.
	 */
	public static String sysUtilsKind() {
		return TimeSource.getTimeSource().kind();
	}

	/**
	 * Returns the name of the selected nano time source.
	 */
	public static String sysNanoTimeKind() {
		return TimestampProvider.getSourceName();
	}
	
	void acquireResources() {
		// A static call on NotificationQueue, not a call on this instance's scheduler field.
		NotificationQueue.suspend();
	}
	
	void releaseResources() {
		NotificationQueue.resume();
	}

	public class AddressFormatter{
		
		private boolean resolveHostNames = false;
		
		public AddressFormatter(boolean resolveHostNames) {
			this.resolveHostNames  = resolveHostNames;
		}

		public String formatAddress(InetAddress address) {
			// With resolution on, getHostName may perform a reverse lookup; otherwise
			// InetAddress.toString is used, which includes the literal address.
			return this.resolveHostNames ? address.getHostName() : address.toString();
		}
	}

	AddressFormatter getAddressFormatter() {
		return addressFormatter;
	}

	void setForcedBridging(boolean enabled) {
	    // Makes isBridgedOrRouted true even when the instance was not started as a bridge.
	    forcedBridging = enabled;
	}
	
	JVMVersion getJvmVersion() {
		return jvmVersion;
	}
	WriteStatistics getDataStore() {
		return dataStore;
	}
}
