/*
 * Starts and stops the Mkv engine and blocks the starting thread until the engine reports it is
 * ready. startMkv installs this object as platform listener and an MkvPubListener as publish
 * listener, passes custom variables as arguments, starts the engine, may wait for a named
 * component's idle event, then waits on a latch. Platform events in onMain, or license callbacks
 * when a separate ITAS license is requested, call setApplicationStarted, which releases the latch
 * and records any failure for startMkv to rethrow. The main license key and the listener set are
 * static, so every instance shares them; lifecycle events go to those listeners.
 */
package com.selvolix.robotframework.ionbotlibrary.application;

import com.selvolix.jmix.logging.ILogger;
import com.selvolix.jmix.logging.LogFactory;
import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvComponent;
import com.selvolix.mkv.MkvLicenseManager;
import com.selvolix.mkv.enums.MkvConnectionDir;
import com.selvolix.mkv.enums.MkvPlatformEvent;
import com.selvolix.mkv.events.MkvLicenseEvent;
import com.selvolix.mkv.events.MkvLicenseListener;
import com.selvolix.mkv.events.MkvPlatformListener;
import com.selvolix.mkv.events.MkvPublishListener;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.properties.MkvStringProperty;
import com.selvolix.mkv.qos.MkvQoS;
import com.selvolix.mkv_wrappers.IMkv;
import com.selvolix.mkv_wrappers.impl.MkvImpl;
import com.selvolix.robotframework.ionbotlibrary.base.IonBotLogFactory;
import com.selvolix.robotframework.ionbotlibrary.base.MkvInit;
import com.selvolix.utils.Dea;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class MkvApplication implements IApplication, MkvPlatformListener, MkvLicenseListener {
    
    private static final String LOGGER_KEY = "MkvApplication";
    
    /**
     * Key start() passes to startExt without encoding; it becomes the main license key for that
     * start.
     */
    public static final String SYS_ADMIN_KEY = "385843347927596f";
    /**
     * Main key for which no separate ITAS license is acquired: at event 5 onMain marks the
     * application started directly.
     */
    public static final String ITAS_KEY      = "-2ef23382cbd86b5d";
    public static final String ITAS_LICENSE_NAME = "ITAS";
    
    /**
     * Property read at event 0 and registered by startMkv with default ITAS_LICENSE_NAME.
     */
    private static final String LICENSE_SETTING_NAME = "comptype";
    
    
    /**
     * Shared by all instances; set by startMkv or onMain event 0, kept by event 0 when already
     * set, and cleared by stop.
     */
    private static String MAIN_LICENSE_USED = null;
    
    /**
     * Shared by all instances; every access synchronizes on the set itself.
     */
    private static final Set<MkvApplicationListener> appListeners = new HashSet<>();
    
    private final MkvInit mkvInit;
    
    /**
     * Renewed by each start; counted down by the first setApplicationStarted call after it.
     */
    private CountDownLatch latch;
    
    /**
     * Becomes true at the first completion signal of a start, success or failure; stop and a
     * failed startMkv reset it.
     */
    private boolean applicationStarted;
    
    /**
     * Starts with zero permits, so tryAcquire in oneShotWaitForIdle blocks until notifyIdle
     * releases one.
     */
    private final Semaphore semaphore;
    private final ILogger logger;
    
    /**
     * Set by notifyIdle and never cleared in this class, so once idle has been seen, later waits
     * on this instance are skipped.
     */
    private boolean isPublishIdleAlreadyReceived;
    /**
     * Empty by default, which disables the idle wait.
     */
    private String waitCompName;
    /**
     * Set by setApplicationStarted; non-null means the start failed, and startMkv rethrows it.
     */
    private Exception startupException = null;

    public MkvApplication(MkvInit mkvInit) {
        this(new IonBotLogFactory().createLogger(), mkvInit);
    }
    
    public MkvApplication(ILogger logger, MkvInit mkvInit) {
        this.logger = logger;
        
        this.mkvInit = mkvInit;
        
        this.applicationStarted = false;
        this.isPublishIdleAlreadyReceived=false;
        this.waitCompName="";
        this.startupException = null;
        
        this.semaphore=new Semaphore(0);
        // startMkv replaces this latch on every start; this one only keeps the field non-null
        // beforehand.
        this.latch=new CountDownLatch(1);
    }
    
    @Override
    public void start(){
        this.startExt(SYS_ADMIN_KEY, false);
    }
    
    /**
     * Only a non-null licence with encrypt true is encoded; otherwise the value reaches startMkv
     * as given, and null leaves the shared main key as it is.
     */
    public void startExt(String licence, boolean encrypt){
        this.startMkv(
                licence!=null && encrypt ? genLicenseKeyFrom(licence) : licence
            );
    }
    
    @Override
    public boolean isStarted() {
        return this.applicationStarted;
    }
    
    @Override
    public void stop() {
        
        // Listeners hear STOPPING before the engine stops.
        this.notifyApplicationListeners(MkvApplicationEvent.APPLICATION_STOPPING);
        Mkv.getInstance().stop();
        
        this.applicationStarted = false;
        this.startupException = null;
        
        // Clearing the shared key makes the next event 0 read the license property again, unless
        // startMkv is given a key.
        MAIN_LICENSE_USED = null;
    }
    
    public void addApplicationListener(MkvApplicationListener lner)
    {
        if (null == lner)
            throw new NullPointerException();
        synchronized (appListeners)
        {
            appListeners.add(lner);
        }
    }
    
    public void removeApplicationListener(MkvApplicationListener lner)
    {
        if (null == lner)
            throw new NullPointerException();
        synchronized (appListeners)
        {
            appListeners.remove(lner);
        }
    }
    
    void notifyApplicationListeners(MkvApplicationEvent evt)
    {
        MkvApplicationListener[] clonedListeners;
        
        synchronized (appListeners)
        {
            // Copying under the lock lets listeners add or remove listeners from inside a callback
            // and keeps the lock out of listener code; each Throwable is logged so one failing
            // listener does not stop the rest.
            clonedListeners = new MkvApplicationListener[appListeners.size()];
            appListeners.toArray(clonedListeners);
        }
        
        for (int lc=0; lc < clonedListeners.length; lc++)
        {
            try {
                clonedListeners[lc].onApplicationEvent(evt);
            } catch(Throwable t) {
                logger.low()
                        .key(LOGGER_KEY)
                        .action("Exception caught from application layer")
                        .token("Listener", clonedListeners[lc])
                        .throwable(t)
                        .end();
            }
        }
    }
    
    public Mkv getMkv() {
        // getInstance returns null before the engine exists, and both getters turn that into
        // IllegalStateException; getIMkv wraps the same instance in a new MkvImpl on each call.
        Mkv mkv = Mkv.getInstance();
        if(mkv == null){
            throw new IllegalStateException("Application not started!");
        }
        return mkv;
    }
    
    public IMkv getIMkv() {
        Mkv mkv = Mkv.getInstance();
        if(mkv == null){
            throw new IllegalStateException("Application not started!");
        }else{
            return  new MkvImpl(mkv);
        }
    }
    
    public void connect(String component, String connType) throws MkvException {
        
        logger.key(LOGGER_KEY)
            .action("Connecting to")
            .token("Component", component)
            .end();
        
        // connType is matched case-insensitively: "in" and "out" pick those directions, and any
        // other text, "inout" included, gives INOUT; a null connType throws NullPointerException.
        if(connType.toLowerCase().compareTo("in")==0){
            Mkv.getInstance().getPlatform().createClient(component, MkvConnectionDir.IN);
        }else if(connType.toLowerCase().compareTo("out")==0){
            Mkv.getInstance().getPlatform().createClient(component, MkvConnectionDir.OUT);
        }else{
            Mkv.getInstance().getPlatform().createClient(component, MkvConnectionDir.INOUT);
        }
    }
    
    public void disconnect(String component)
    {
        logger.key(LOGGER_KEY)
                .action("Disconnecting from")
                .token("Component", component)
                .end();
        
        Mkv.getInstance().getPlatform().deleteClient(component);
    }

    public String getWaitCompName() {return waitCompName;}
    
    public void notifyIdle()
    {
        // If idle arrives before startMkv starts waiting, the flag makes oneShotWaitForIdle skip
        // the wait; otherwise the released permit ends it.
        semaphore.release();
        isPublishIdleAlreadyReceived=true;
    }

    @Override
    public void setComponentNameForWaitForIdle(String compName) {
        waitCompName = compName;
    }
    
    @Override
    public void onLicenseAcquireFailed(MkvLicenseEvent mkvLicenseEvent, String error)   {
        logger.low()
                .key("ITAS License Management")
                .action("Failed to acquire the ITAS license!")
                .token("Error", error)
                .end();
        
        try {
            Mkv.getInstance().getPlatform().sysMessage(
                    100, 
                    "ITAS License Management: Failed to acquire the ITAS license! Error received {" + error + "}"
                );
        } catch (Exception e) {
            logger.low().key(LOGGER_KEY).action("Exception on sending SysMessage")
                        .token("Exception", e.toString()).throwable(e).end();
        }
        
        // Passing the exception unblocks startMkv, which then stops the engine and throws;
        // sysMessage failures above are only logged so this step still runs.
        this.setApplicationStarted(
                new IllegalStateException(
                        "ITAS License Management: Failed to acquire the ITAS license! Error received {" + error + "}"
                    )
            );
    }
    
    @Override
    public void onLicenseAcquired(MkvLicenseEvent mkvLicenseEvent) {
        logger.low()
                .key("ITAS License Management")
                .action("ITAS license acquired successfully!")
                .end();
        
        try {
            Mkv.getInstance().getPlatform().sysMessage(
                    300, 
                    "ITAS License Management: ITAS license acquired successfully!"
                );
        } catch (Exception e) {
            logger.low().key(LOGGER_KEY).action("Exception on sending SysMessage")
                        .token("Exception", e.toString()).throwable(e).end();
        }
        
        // Completes the start; a later event-2 signal in the same start is then ignored.
        this.setApplicationStarted();
    }
    
    @Override
    public void onLicenseLost(MkvLicenseEvent mkvLicenseEvent) {
        this.logger.low().key(LOGGER_KEY).action("ITAS License Management: Lost the ITAS license").end();
    }
    
    
    @Override
    public void onComponent(MkvComponent comp, boolean start) {
    }
    
    @Override
    public void onConnect(String component, boolean start) {
    }
    
    @Override
    public void onMain(final MkvPlatformEvent event) {
        // Events 2 and 5 can both complete the start, and whichever reaches setApplicationStarted
        // first wins; other values are ignored.
        switch(event.intValue())
        {
            case 0:{
                // choose the component type before the engine goes on
                if (MAIN_LICENSE_USED == null) {
                    String mainLicence = Mkv.getInstance().getProperties().getProperty(LICENSE_SETTING_NAME);
                    
                    // Example: with start(), MAIN_LICENSE_USED already holds SYS_ADMIN_KEY and
                    // this block is skipped; after stop, with the property unset or equal to
                    // "ITAS", ITAS_KEY is used, while any other value is encoded through
                    // genLicenseKeyFrom.
                    if (mainLicence != null && !ITAS_LICENSE_NAME.equals(mainLicence)) {
                        MAIN_LICENSE_USED = genLicenseKeyFrom(mainLicence);
                    }
                    else {
                        MAIN_LICENSE_USED = ITAS_KEY;
                    }
                }
                
                Mkv.setComponentType(MAIN_LICENSE_USED);
                break;
            }
            case 2: {
                this.setApplicationStarted();
                break;
            }
            case 5: {
                // With any main key other than ITAS_KEY, one ITAS license is requested and the
                // start completes in onLicenseAcquired or onLicenseAcquireFailed, unless event 2
                // completes it first.
                if (ITAS_KEY.equals(MAIN_LICENSE_USED)) {
                    setApplicationStarted();
                }
                else {
                    logger.low().key("ITAS License Management").action("Starting ITAS license acquisition").end();
                    
                    MkvLicenseManager licences = Mkv.getInstance().getLicenseManager();
                    licences.setLicenseListener(this);
                    licences.acquireLicenses(ITAS_LICENSE_NAME, 1);
                }
                break;
            }
        }
    }

    private void startMkv(String licenceKey) {
        
        try {
            // A fresh latch per start, so an earlier countdown cannot release this wait.
            this.latch = new CountDownLatch(1);
            this.notifyApplicationListeners(MkvApplicationEvent.APPLICATION_STARTING);
            
            MkvQoS qos=new MkvQoS();
            
            setIonBotListeners(qos);
            
            // An explicit key overrides the shared one before the engine starts, so event 0 keeps
            // it.
            if(licenceKey!=null) MAIN_LICENSE_USED = licenceKey;

            List<String> argsList = getMkvArgs();
            qos.setArgs(argsList.toArray(new String[argsList.size()]));
            
            Mkv.start(qos);
            
            //Register the custom variables required by the oms
            Map<String, String> customVars = mkvInit.getAllCustomVar();
            // Custom variables become string properties with empty defaults, registered after
            // Mkv.start has run.
            for(int i=0; i < customVars.size(); i++){
                String varName = (String) customVars.keySet().toArray()[i];
                Mkv.getInstance().getProperties().registerProperty(
                    new MkvStringProperty(varName, "",""));
            }
            
            //Register property used to specify the main license that we need
            Mkv.getInstance().getProperties().registerProperty(
                    new MkvStringProperty(
                            LICENSE_SETTING_NAME,
                            ITAS_LICENSE_NAME,
                            "Main license that should be used by Ionbot to register on Platform"
                        )
                );
            
            // Runs before the latch wait; a timeout here only prints a message and does not fail
            // the start.
            oneShotWaitForIdle();
            
            // Has no time limit: it returns once setApplicationStarted counts down, or throws
            // InterruptedException, which the catch below reports as a start failure.
            latch.await();
            
            if(startupException != null)
            {
                logger.low().key(LOGGER_KEY)
                        .action("Failed to start the Mkv engine!")
                        .throwable(startupException)
                        .end();
                throw startupException;
            }
            LogFactory.init();
            
        } catch(Exception e) {
            // Every failure, the rethrown startupException included, stops the engine and resets
            // the flag, so the caller sees one IllegalStateException wrapping the cause.
            Mkv.getInstance().stop();
            this.applicationStarted = false;
            logger.low()
                    .key(LOGGER_KEY)
                    .action("Failed to start the Mkv engine!")
                    .throwable(e)
                    .end();
            throw new IllegalStateException("Error: failed to Start the Mkv engine!", e);
        }
    }

    private List<String> getMkvArgs() {
        List<String> argsList = new ArrayList<String>();
        
        //Add the custom variables required by the oms
        Set<Map.Entry<String,String>> entrySet = mkvInit.getAllCustomVar().entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            // Each entry yields a flag and its value; for example {env=test} gives ["-env",
            // "test"].
            argsList.add("-" + entry.getKey());
            argsList.add(entry.getValue());
        }
        return argsList;
    }

    private void setApplicationStarted(Exception e){
        // Only the first call after a start counts: it records the exception, releases startMkv,
        // and fires STARTED or START_FAILED once. It marks the application started even on
        // failure; startMkv's catch then resets the flag.
        if(this.applicationStarted)
            return;
        this.applicationStarted = true;
        this.startupException = e;
        this.latch.countDown();
        this.notifyApplicationListeners(
                (startupException == null) ?
                        MkvApplicationEvent.APPLICATION_STARTED
                        : MkvApplicationEvent.APPLICATION_START_FAILED
            );
    }
    
    private void setApplicationStarted() {
        this.setApplicationStarted(null);
    }
    
    private void setIonBotListeners(MkvQoS qos) {
      // Installs this object for platform events and a new MkvPubListener, bound to this
      // application, for idle events; runs on each start.
      qos.setPlatformListeners(new MkvPlatformListener[] {this});
      MkvPublishListener publistener = new MkvPubListener(this);
      qos.setPublishListeners(new MkvPublishListener[] {publistener});
    }
    
    private void oneShotWaitForIdle()
    {
        if(!waitCompName.isEmpty())
        {
            boolean releasedBeforeTimeout = false;
            
            // 1000 * 60 * 4 = 240000 ms, four minutes.
            long time = 1000 * 60 * 4;
            if(!isPublishIdleAlreadyReceived)
            {
                System.out.println(String.format("(-->) Waiting on semaphore " +
                        "(timeout %d milliseconds) (Permits %d) (%s) for " +
                        "component (%s)", time, semaphore.availablePermits(), 
                        Thread.currentThread().getName(), waitCompName));

                long start = System.currentTimeMillis();
                try {
                    //Need to have someone in the OMS that can call the "release" method when IDLE arrives                    
                    releasedBeforeTimeout = semaphore.tryAcquire(time, TimeUnit.MILLISECONDS);  
                } catch (InterruptedException e) {
                    // Restores the thread's interrupt flag and falls through to the timed-out
                    // message; latch.await in startMkv will then throw InterruptedException.
                    Thread.currentThread().interrupt();
                }      
                long elapsed = System.currentTimeMillis()-start;
                if (!releasedBeforeTimeout) 
                    System.out.println(String.format("Semaphore timed out after %d ms " +
                            "(%s) for component (%s)", elapsed, 
                            Thread.currentThread().getName(), waitCompName));
                else
                    System.out.println(String.format("Semaphore acquired after %d ms " +
                            "(%s) for component (%s)", elapsed, 
                            Thread.currentThread().getName(), waitCompName));
            }
        }
    }

    private String genLicenseKeyFrom(String licence) {
        // getBytes uses the platform default charset; BigInteger reads the result as two's
        // complement, so the hex text is signed and may start with "-".
        byte[] encrypted = Dea.dea_comptype(licence.getBytes(), true);
        return new BigInteger(encrypted).toString(16);
    }
}
