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
import com.selvolix.utils.management.JVMMonitor;
import com.selvolix.utils.management.ThreadMonitor;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.ThreadFactory;

/**
 * Provides methods to start/destroy the stack of Ant API.
 * Only one instance the stack can run, because the static methods Mkv.getInstance() and Mkv.stop()
 * refer to a single instance of the stack.
 * The static methods Mkv.getInstance() and Mkv.stop() allow to easy interact from everywhere in a transparent way without bringing a reference of the stack during the developing phase. 
 * The instance field of the Mkv class (and the assiociated getter 'Mkv.getInstance()') is not used inside the stack. 
 * After a call to 'stop', if we need to use Mkv, we always use an instance reference passing it by parameter. 
 * Some methods are package scoped access level but in general, it is not advisable to use the stack functinalities at package scoped access level otherwise you have to be really aware to call such functinalities. 
 */
@Keep
@KeepPublicClassMembers
public class Mkv
{
    /**
     * The running stack instance.
     */
    private static volatile Mkv instance = null;
	
    /** 
     * Sets the ID of the component. In the platform ranges of ID (which are same of CXIP protocol) are assigned to all components and they are used to identify them.
     * This method can be called before the stack is started or running.
     * @param typekey to identify the component, as a hexadecimal string.
     * The method throws NumberFormatException if <i>typekey</i> is not correctly composed.
     * @see Mkv#getProperties
     */
    public static void setComponentType(String typekey)
    {
        // Parsed as base 16, so "1A" gives 26. The value is a static field, so it applies to any
        // instance started later. A null string throws NullPointerException and a malformed one
        // throws NumberFormatException.
        MkvConstants.component_type = new BigInteger(typekey,16);
    }

    /**
     * Gets the version of Ant API<br>
     * There are three type of versions in the  platform:
		<ul>
		<li><i>Software release version </i></li>
		<li><i>API version </i></li>
		<li><i>Component version </i></li>
		</ul>
	The <i>Software Release Version</i> is a string like "1.1.x" because it can be refreshed for a new  platform release but not for example for an Ant API upgrade which is associated to the <i>API Version</i> defined by an array of three "int". Where the first two "int" composed the <i>API version</i>, the third one is the <i>Internal build number</i> used to make a more useful information about the <i>API Version</i> (e.g. <i>internal version number</i>). Component Version is associated to the version of the running component 
     * @return String the complete version of the instance of Mkv
     */
    public static String getVersion()
    {
        return "1.3.4-p2d5";
    }
    
    /** 
     * Gets the full version of the application if it set by calling method MkvQoS#setComponentVersion(int[] app_version).
     * @return String the full version of the application
     * @see Mkv#getVersion
     */
    public String getApplicationVersion()
    {
        return app_version;
    }
	
    /** 
     * Gets the array of numbers identifying the full API version
     * The API version has the format: <i>x.y.z</i>, where:
 	 * <ol>
	 * <li><i>x</i> is the first integer value of returned array</li>
	 * <li><i>y</i> is the second integer value of returned array</li>
	 * <li><i>z</i> is the third integer value of returned array</li>
	 * </ol>
		 
	The meaning of _x_ and _y_ is:
		<ol>
		<li><i>x</i>&gt;=2 for Ant API 2.0.x</li>
		<li><i>x</i>&lt;=1 for Ant API 1.x.y</li>
		<li><i>y</i>&lt;&gt;0 has a stable release
		<li><i>y</i>==0 are for working versions of the Ant API (beats)</li>
		</ol>
 
     * @return int[3] the full version of the API
     * 
     */
    public static int[] getAPIVersion()
    {
        // A clone is returned, so callers who change the array do not alter the shared version.
        return (int[])MkvConstants.split_version.clone();
    }	
    		
    /**
     * Starts the Ant API with default Quality of service and returns a reference to the stack
     * 
     * @return Mkv created instance 
     * @throws MkvException if problem in creating the instance.
     * @see Mkv#destroy
     */
    public static synchronized Mkv start() throws MkvException
    {
       return start(new MkvQoS(),false,false,null);
    }

    /** 
     * Starts the Ant API with given Quality of service.
     * @param qos The quality of service settings used to start the Ant API 
     * @return Mkv created instance
     * @throws MkvException if problems in creating instance
     * @see #destroy()
     */
    public static synchronized Mkv start(MkvQoS qos) throws MkvException
    {
       return start(qos,false,false,null);
    }

    /**
     * @param qos
     * @param route
     * @param bridge
     * @param dem
     * @return Mkv new instance.
     * @throws MkvException if problems is creating instance.
     */
    static synchronized Mkv start(MkvQoS qos,boolean route,boolean bridge,DataEntitlementManager dem) throws MkvException
    {
       if (qos == null)
          throw new NullPointerException();
       // Only one running stack is allowed. A second start fails until destroy clears the
       // instance.
       if (instance != null) {
             throw new MkvException("Already started");
          
       }
       // The instance is published before start_activity runs, so code reached during startup can
       // already see it through getInstance.
       Mkv started = new Mkv(qos,route,bridge,dem);
       instance = started;
       boolean ok = false;
       try
       {
           started.start_activity();
           ok = true;
       }
       finally
       {
           if (!ok)
           {
               try
               {
                   started.destroy();
               }
               catch(Throwable t)
               {
                   t.printStackTrace(System.err);
               }
               instance = null;
           }
       }
       return started;
    }
    
    /**
     * Gets the stack started with start() method. If the stack is not already started or it is already stopped, the method returns <b>null</b>.
     * This method can be called before the stack is started or running.
     * @return Mkv active instance
     * @see Mkv#setComponentType
     */
    public static Mkv getInstance()
    {
        return instance;
    }

    /**
     * Gets the instance of the stack.
     * 
     * @return Mkv
     * @throws IllegalStateException if there is no active instance of the stack is active
     */
    static Mkv getInstance_int() throws IllegalStateException
    {
        if (instance == null)
            throw new IllegalStateException();
        return instance;
    }

    /**
     * Stops the Component.
     * This method can be called by everywhere like the Mkv.getInstance() method and it represents a safe method because keeps into account the platform shutdown, which is not included in the standard java shutdown because it is managed internally. 
     *  
     * @see Mkv#getInstance
     */
    public static void stop()
    {
        // The volatile field is read once, so a concurrent destroy that clears it between the
        // check and the call cannot cause a NullPointerException.
        Mkv toremove = instance;
        if (toremove != null)
            toremove.destroy();
    }
    
    /**
     * @return boolean true if stack is running.
     */
    boolean isRunning()
    {
        return !stopped;
    }

    /**
     * Gets the Properties of the stack.
     * The method throws IllegalStateException if a running stack is not active.
     * 
     * @return MkvProperties the set of Properties
     * @throws IllegalStateException if a running stack is not active
     */
    public MkvProperties getProperties() 
    {
        checkValidity();
        return properties;
    }

    /**
     * Gets the MkvPlatform that gets the general functionality provided by the instance of the stack and also to get the associated component.
     * <br>
     * The method throws IllegalStateException if a running stack is not active
     * 
     * @return MkvPlatform the general functionality of the stack
     * @throws IllegalStateException if a running stack is not active
     */
    public MkvPlatform getPlatform() 
    {
        checkValidity();
        return platform;
    }

    public MkvLogManager getLogManager() 
    {
        checkValidity();
        return log_manager;
    }

    /**
     * Gets the available PublishManager to publish on the data model.<br>
     * The method throws IllegalStateException if a running stack is not active
     * 
     * @return MkvPublishManager 
     * @throws IllegalStateException if a running stack is not active
     */
    public MkvPublishManager getPublishManager() 
    {
        checkValidity();
        return pub_manager;
    }

    public MkvCustomStatsManager getCustomStatsManager()
    {
        checkValidity();
        return cstats_manager;
    }

    public MkvLicenseManager getLicenseManager()
    {
        checkValidity();
        return lic_manager;
    }

    public MkvEntitlementManager getEntitlementManager()
    {
        checkValidity();
        return ent_manager;
    }

    /**
     * Gets the MQManager of the stack.
     * The method throws IllegalStateException if a running stack is not active
     * @throws IllegalStateException if a running stack is not active
     * @return MkvMQManager
     */
    public MkvMQManager getMQManager()
    {
        checkValidity();
        return mq_manager;
    }

    /**
     * Gets the SubscribeManager to subscribe on the data model.
     * 
     * @return MkvSubscribeManager
     * @throws IllegalStateException if a running stack is not active
     */
    public MkvSubscribeManager getSubscribeManager() 
    {
        checkValidity();
        return sub_manager;
    }

    /**
     * Gets the MkvSub Manager to Subscribe on data model.
     * @return MkvSubManager
     */
    public MkvSubManager getMkvSubManager(){
        // Unlike the other manager getters, this one does not call checkValidity and still returns
        // after destroy.
        return mkvsubmanager;
    }
    /**
     * @return boolean true if unicode is supported.
     */
    public final boolean supportsUnicode()
    {
        return unicodeSupport;
    }
    
    /**
     * Shutdown of the component programmatically accordingly with the shutdown priority rules
     * This operation is only allowed within the handling of the SHUTDOWN REQUEST event
     * The method throws MkvException
     * 
     * @param mode shutdown mode
     * @param stopReplyAppMsg the human readable plain text of the application shutdown reason 
     * @throws MkvException if called outside the SHUTDOWN_REQUEST event handling
     * @see com.selvolix.mkv.events.MkvPlatformListener#onShutdownRequest(MkvShutdownMode, String)
     */
    public void shutdown(MkvShutdownMode mode, String stopReplyAppMsg) throws MkvException {
        if(!isShutdownNotificationAllowed())
            throw new MkvException("Operation non allowed out of the stack for the SHUTDOWN_REQUEST event handling");
        // Once ASYNC has been requested during a SHUTDOWN_REQUEST handling, a later SYNC call
        // cannot clear it. Only setShutdownNotificationAllowed(true) resets it. A null mode throws
        // NullPointerException.
        shutdownInProgress = shutdownInProgress || mode.equals(MkvShutdownMode.ASYNC);
        if(stopReplyAppMsg != null)
            stopReplyMessage = stopReplyAppMsg;
    }

    protected boolean isShutdownNotificationAllowed() {
        return shutdownNotificationAllowed;
    }

    protected void setShutdownNotificationAllowed(boolean value) {
        shutdownNotificationAllowed = value;
        // Opening a new notification window clears the previous request and reply text. Closing it
        // keeps both, so they can be read after the handler returns.
        if(shutdownNotificationAllowed) {
            shutdownInProgress = false;
            stopReplyMessage = null;
        }
    }

    protected boolean isShutdownInProgress() {
        return shutdownInProgress;
    }

    protected String getStopReplyMessage() {
        // This never returns null. When no reason was given, the result is an empty string.
        return (stopReplyMessage != null) ? stopReplyMessage : "";
    }

    private String stopReplyMessage	= null;
    private volatile boolean shutdownInProgress = false;
    private boolean shutdownNotificationAllowed = false;

    /**
     * @return MkvEventDispatcher
     */
    final MkvEventDispatcher getEventDispatcher()
    {
        return event;
    }

    /**
     * @return SMkvStringBufferPool
     */
    final SMkvStringBufferPool getStringBufferPool()
    {
        return stringBufferPool;
    }
    
    final SMkvASCIIStringBufferPool getASCIIStringBufferPool()
    {
    	return asciiStringBufferPool;
    }

    /**
     * @return SOutputByteBufferPool
     */
    final SOutputByteBufferPool getSOutputByteBufferPool()
    {
        return sOutputByteBufferPool;
    }

    /**
     * @return MkvMatrix
     */
    final MkvMatrix getMkvMatrix()
    {
        return mkvMatrix;
    }

    /**
     * @return RegisterIdleWaiter
     */
    final RegisterIdleWaiter getRegisterIdleWaiter()
    {
        return registerIdleWaiter;
    }

    /**
     * @return MkvTransactionManager
     */
    MkvTransactionManager getTransactionManager()
    {
        return tr_manager;
    }

    /**
     * @return MkvFunctionCallManager
     */
    MkvFunctionCallManager getFunctionCallManager()
    {
        return fun_manager;
    }

    /**
     * Gets the list of global event listeners.
     * @return ArrayList list of global event listeners.
     */
    public ArrayList<GlobalEventListener>  getGlobalEventListners()
    {
        // The list itself is returned, not a copy.
        return gEvtListnerList;
    }

    /**
     * @throws IllegalStateException is the stack is already stopped.
     */
    final void checkValidity()
    {
        if (stopped)
            throw new IllegalStateException();
    }

    /**
     * @return boolean
     */
    final boolean isRouting()
    {
        return routing;
    }

    /**
     * @return boolean
     */
    final boolean isBridging()
    {
        return bridging;
    }
        
    /**
     * @param l log level.
     * @return boolean
     */
    final boolean checkLog(int l)
    {
        // A debug level of 0 turns logging off. Otherwise a level passes when it is at or above
        // the threshold: with debug 50, level 100 is logged and level 10 is not. A log must also
        // exist.
        if(log != null && properties.debug != 0 && l >= properties.debug)
            return true;
        return false;
    }
    
    /**
     * @param l log level.
     * @return boolean
     */
    final boolean checkLogLevel(int l)
    {
        // This is the same threshold test as checkLog, but it does not require a log to exist.
        if(properties.debug != 0 && l >= properties.debug)
            return true;
        return false;
    }
    
    /**
     * @return  boolean
     */
    final boolean isSysComponent()
    {
        return syscomponent;
    }
    
    private MkvQoS qos;

    /**
     * @return MkvQoS
     * @throws IllegalStateException is the stack is already stopped.
     */
    MkvQoS getQoS()
    {
        checkValidity();
        return qos;
    }
    
    private volatile boolean stopped = false;
    private boolean shuttingdown = false;
    private boolean ignorestop = false;
	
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
    ArrayList<GlobalEventListener> gEvtListnerList;

    volatile MkvSupplyTimeStamp supplyTimeStamp;

    private final MkvSubManager mkvsubmanager;

    private final ThreadLocalGroup statistics = new ThreadLocalGroup() {
            @Override
            protected Object initialValue()
            {
                // Each thread gets its own record. It is a reset clone of stat, or a new record if
                // stat is not yet assigned, which happens at the end of the constructor.
                if (stat != null) {
                    RTDB_STAT_Record res = (RTDB_STAT_Record)stat.clone();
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

    /**
     * Gets the statistic of this component
     * @param reset Flag accordingly reset state.
     * @return RTDB_STAT_Record statistic of the component
     */
    RTDB_STAT_Record getStat(boolean reset)
    {
        // Records of threads that have ended are folded into deadstat for good and then dropped,
        // so their counts survive later resets.
        if(reset)
        {
        	ArrayList<RTDB_STAT_Record> l = new ArrayList<RTDB_STAT_Record>();
            // The lock is held only while values are collected from the group. Adding them up
            // happens outside it.
            synchronized(statistics)
            {
                statistics.getDeadValues(l);
                statistics.removeDeadThreads();
            }
            for(int i = l.size()-1; i >= 0; i--)
            {
	    		RTDB_STAT_Record s = l.get(i);
	    		deadstat.add(s);
            }
            l.clear();
            synchronized(statistics)
            {
                statistics.getLiveValues(l);
            }
            // stat is rebuilt as deadstat plus every live thread's record while holding its lock,
            // so concurrent reset calls cannot interleave the rebuild.
            synchronized (stat) {
	            stat.reset();
	            stat.add(deadstat);
	    		for(int i = l.size()-1; i >= 0; i--)
	    		{
		    		RTDB_STAT_Record s = l.get(i);
		    		stat.add(s);
	    		}
	    		return stat.cloneAndReset(); 
            }
        }
        else
        {
            // Without reset, the shared stat object itself is returned, holding whatever the last
            // reset call left in it.
            return stat;
        }
    }

    /**
     * Gets statistic local.
     * @return the RTDB_STAT_Record for the current thread
     */
    RTDB_STAT_Record getLocalStat()
    {
        return (RTDB_STAT_Record)statistics.get();
    }
	
    /**
     * @param qos The MkvQoS param
     * @throws MkvException if problem in create new Mkv instance.
     */
    Mkv(MkvQoS qos) throws MkvException
    {
        this(qos,false,false,null);
    }

    /**
     * @param qos MkvQoS param.
     * @param route Flag to accordingly route state.
     * @param bridge Flag to accordingly bridge state.
     * @param dem DataEntitlementManager param.
     * @throws MkvException if problem in create new Mkv instance.
     */
    Mkv(MkvQoS qos,boolean route,boolean bridge,DataEntitlementManager dem) throws MkvException
    {
    	// A null qos is replaced only on this constructor path. The static start methods reject
    	// null before reaching here.
    	if (qos != null)
            this.qos = qos;
        else
            this.qos = new MkvQoS();
        app_version = MkvConstants.stringifyVersion(this.qos.getComponentVersion());
        routing = route;
        bridging = bridge;
        properties = new MkvProperties(this);
        ent_manager = new MkvEntitlementManager(this,dem);
        sub_manager = new MkvSubscribeManager(this);
        pub_manager = new MkvPublishManager(this);
        tr_manager = new MkvTransactionManager(this);
        fun_manager = new MkvFunctionCallManager(this);
        event = new MkvEventDispatcher(this);
        registerIdleWaiter = new RegisterIdleWaiter(this);
        log_manager = new MkvLogManager(this);
        lic_manager = new MkvLicenseManager(this);
        mq_manager = PrivateMQFactory.createMkvMQManager(this);
        mkvsubmanager = new MkvSubManagerImpl(this);
        cstats_manager = new MkvCustomStatsManager(this);
        gEvtListnerList = new ArrayList<GlobalEventListener>();
        // Routing and bridging always run without unicode, whatever the property says.
        if (routing || bridging)
            unicodeSupport = false;
        else
            unicodeSupport = properties.unicodeSupport;
        stringBufferPool = new SMkvStringBufferPool(this);
        asciiStringBufferPool = new SMkvASCIIStringBufferPool();
        sOutputByteBufferPool = new SOutputByteBufferPool(this);
        mkvMatrix = new MkvMatrix(this);
        
        String noRerouteOriginstorsList = properties.getProperty("NOREROUTEORIGINATORS");
        if(noRerouteOriginstorsList != null && noRerouteOriginstorsList.length() != 0) {
			// The value is split on runs of spaces and tabs, and duplicates collapse in the set:
			// "A  B\tA" gives {A, B}.
			String[] noRerouteOriginators = noRerouteOriginstorsList.split("[ \t]+");
	        Collection<String> origs = new HashSet<String>();
	        
	        for (int i=0; i<noRerouteOriginators.length; ++i) {
	        	origs.add(noRerouteOriginators[i]);
	        }
	        
	        // A value made only of blanks splits to an empty array, so no routing table is
	        // installed.
	        if (!origs.isEmpty())
	        	pub_manager.setRoutingTable(new NoRerouteTable(this,origs));
        }
        
        boolean sc;
        try
        {
            // SYSCOMPONENT is true for any nonzero value. A value that fails to parse counts as
            // false.
            sc = properties.getIntProperty("SYSCOMPONENT") != 0;
        }
        catch(NumberFormatException nfe)
        {
            sc = false;
        }
        syscomponent = sc;
        try
        {
            // USEMSECS sets the timestamp precision. A value that fails to parse falls back to 3.
            supplyTimeStamp = MkvSupplyTimeStamp.createMkvSupplyTimeStamp(properties.getIntProperty("USEMSECS"));
        }
        catch(NumberFormatException nfe)
        {
            supplyTimeStamp = MkvSupplyTimeStamp.createMkvSupplyTimeStamp(3);
        }
        try
        {
            proactivehandler = new MkvProactiveHandler(this);
            proactivehandler.addAcceptListener(new OSPAcceptListener(this));
            proactor = new SocketChannelProactor(proactivehandler); 
        }
        catch(Throwable e)
        {
            String err = "PSH::ERROR Cannot create MkvProactor Msg [" + e.getMessage() + "]";
            throw new MkvException(err);
        }

        
        platform = new MkvPlatform(this);
        // From here on, new per-thread statistics records are cloned from stat.
        stat = new RTDB_STAT_Record(this);
        deadstat = new RTDB_STAT_Record(this);
        platform.addPlatformListener(new PendingAuthorizationRequestsNotifier());
    }
       
   /**
    * Start the Ant API with given QoS
    * @throws MkvException in case of problems
    */
   final void start_activity() throws MkvException
   {
       if (qos.isAutoShutdownHook()) {
           MkvShutdownHook.register(); 
       }
       // Properties must be started before the log manager and the listener factories, which read
       // them.
       properties.start();
       log_manager.start();
       qos.addGlobalEventListenerFactory(new DRecorderFactory());
       // Factories run in QoS order. A factory that returns null adds no listener.
       for (GlobalEventListenerFactory factory : qos.getGlobalEventListnerFactory()) {
          GlobalEventListener gListner = factory.create(this);
          if (gListner != null)
             gEvtListnerList.add(gListner);
       }
       // Logging is set up only when debug is nonzero. A log supplied in the QoS takes precedence
       // over the default PSH file, which traces thread ids.
       if (properties.debug != 0) {
           log = qos.getLog(); 
           if(log == null)
           {
               MkvLogFileQoS pshLogFileQoS = properties.getDefaultLogFileQoS();
               pshLogFileQoS.setThreadIdTraced(true); 
               log = log_manager.createLogFile("PSH", pshLogFileQoS); 
           }
           if(log != null){
              MkvConstants.log(log);
              properties.log(log);
           }
       }
       properties.registerPropertyGroup(new ComponentThrottlingPropertyGroup(this));
       properties.registerPropertyGroup(new ComponentTypeThrottlingPropertyGroup(this));
       pub_manager.start();
       try
       {
           // Connectivity threads come from the CONNECTIVITY factory, which falls back to DEFAULT
           // and then to the internal factory.
           proactor.launch(getMkvThreadFactory(MkvQoS.ThreadScope.CONNECTIVITY), false);
       }
       catch(Throwable e)
       {
           String err = "PSH::ERROR Cannot start MkvProactor Msg [" + e.getMessage() + "]";
           // On failure, the error is logged and the log manager is closed before the exception
           // propagates.
           if(log != null){
              log.add(100,err,e);
              log_manager.destroy();
           }
           throw new MkvException(err);
       }
       platform.start();
       ent_manager.start();
       cstats_manager.start();
       PrivateMQFactory.startMkvMQManager(mq_manager);
       // START is dispatched after the managers are running and before registration and client
       // connections begin.
       event.evMain(MkvPlatformEvent.START);
       if(qos.isAutoRegister())
           platform.register();

       for(int i=0;i<properties.servers.length;i++)
       {
           String server_connection = properties.servers[i];
           // Null or empty server entries are skipped.
           if(server_connection!=null && !server_connection.equals(""))
               platform.createClient(server_connection,MkvConnectionDir.INOUT);
       }
       platform.getConnectionManager().loadConn();
       if(qos.isCheckMemoryThresholds()) 
           runtime = new JVMMonitor(this); 
   }

    /**
     * Queues an authentication request.
     * 
     * @param credentials authentication credentials
     * @param lner authentication listener
     * @param registrationToken registration token
     * @return boolean flag
     */
   boolean doAuthentication(MkvAuthenticationCredentials credentials, MkvAuthenticationListener lner, String registrationToken)
   {
       AuthenticationRequest req = new AuthenticationRequest(credentials, lner);
       return platform.getConnectionManager().add(req);
   }
   
   /**
    * Queues a registration request.
    * 
    * @param qos connection QoS
    * @return boolean flag
    */
   boolean doRegister(MkvConnectionQoS qos)
   {
       // System components register with an INOUT connection direction and all others with IN.
       MkvRegistrationRequest csreq = new MkvRegistrationRequest(this,(isSysComponent() ? MkvConnectionDir.INOUT : MkvConnectionDir.IN), properties.cshosts,properties.csports,properties.csretry,qos);
       return platform.getConnectionManager().add(csreq);
   }

    /**
     * Destroy Ant API and all associated objects.
     */
    public void destroy()
    {
        // The flag is tested and set under the class lock, so only the first call performs the
        // shutdown. A concurrent second call returns at once, possibly before the first has
        // finished.
        synchronized(Mkv.class)
        {
            if (shuttingdown)
                return;
            shuttingdown = true;
        }
        // STOP is dispatched first, while every manager is still usable.
        event.evMain(MkvPlatformEvent.STOP);
        try
        {
            // A failure in the deadlock check is printed and does not interrupt the shutdown.
            new ThreadMonitor(log).findDeadlock();
        }
        catch(Throwable t)
        {
            t.printStackTrace(System.err);
        }
        registerIdleWaiter.stop();
        if(runtime != null)
            runtime.release();
        PrivateMQFactory.stopMkvMQManager(mq_manager);
        platform.onShutdown();
        cstats_manager.closeAll();
        // Listeners are stopped before the log manager is destroyed and before stopped is set, so
        // getters still work inside onStop.
        for(GlobalEventListener  g : getGlobalEventListners())
            g.onStop();
        log_manager.destroy();
        // From here on, the checked getters throw IllegalStateException.
        stopped = true;
        sub_manager.destroy();
        platform.destroy();
        proactor.destroy();
        pub_manager.destroy();
        statistics.clear();
        synchronized(Mkv.class)
        {
            // The static reference is cleared only if it points to this object. An instance built
            // directly through the constructor leaves it untouched.
            if (instance == this)
                instance = null;
        }
    }
        
    boolean ignoreStop()
    {
        return ignorestop;
    }

    void ignoreStop(boolean v)
    {
        ignorestop = v;
    }
    
    /**
     * Gets the stack Proactor.
     * @return SocketChannelProactor instance
     */
    public SocketChannelProactor getProactor()
    {
        return proactor;
    }

    /**
     * Gets the MkvProactiveHandler.
     * @return MkvProactiveHandler instance
     */
    public MkvProactiveHandler getProactiveHandler()
    {
        return proactivehandler;
    }

    private ThreadFactory internal_factory = new ThreadFactory()
    {

        public Thread newThread(Runnable r)
        {
            // This calls getProperties, so creating a thread after stop throws
            // IllegalStateException.
            return new Thread(Mkv.this.getProperties().getThreadGroup(),r);
        }

    };

    public ThreadFactory getMkvThreadFactory(MkvQoS.ThreadScope scope) 
    {
        ThreadFactory factory = null;
        // The lookup order is the scope's own factory, then DEFAULT, then the internal factory. A
        // missing map skips straight to the internal one.
        if(qos.getThreadFactories()!=null)
        {
            factory = qos.getThreadFactories().get(scope);
            if(factory == null)
                factory = qos.getThreadFactories().get(MkvQoS.ThreadScope.DEFAULT);
        }
        if(factory == null)
            factory = internal_factory;
        return factory;
    }
    
    public Thread getMkvThread(MkvQoS.ThreadScope scope,Runnable target)
    {
        return getMkvThreadFactory(scope).newThread(target);
    }
    
    /**
     * This starts as an empty string, so the getter never returns null before the first
     * registration.
     */
    private volatile String lastRegistrationDaemon = "";

    void setLastRegistrationDaemon(String lastRegistrationDaemon)
    {
        this.lastRegistrationDaemon = lastRegistrationDaemon;
    }

    public String getLastRegistrationDaemon()
    {
        return lastRegistrationDaemon;
    }

}
