package com.selvolix.robotframework.iontesterbot.keywords;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvFunction;
import com.selvolix.mkv.MkvPlatform;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.helper.MkvSupplyFactory;
import com.selvolix.robotframework.ionbotlibrary.keywords.IonBotRepository;
import com.selvolix.robotframework.iontesterbot.application.FCallExecutor;
import com.selvolix.robotframework.iontesterbot.application.FCallMonitor;
import com.selvolix.robotframework.iontesterbot.application.IontesterResult;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.robotframework.javalib.annotation.RobotKeyword;
import org.robotframework.javalib.annotation.RobotKeywords;

/**
 * Robot Framework Library Robot Keywords IONTester
 * implements all functions available by IONTester by means
 * of generic function
 * 
 * This library is built upon IonBotLibrary library.
 * The main method added by this library is "ITCmdExec(command)" which represents the "generic" function
 * needed to be able to exploit IONTester, using directly Robot Framework.
 * It also provides keywords to manage the component lifecycle:
 * StartDMComponent, StopDMComponent, ConnectComponent, DisconnectComponent.
 * 
 * The MKV parameters are read from the mkv.jinit file in the working directory.
 */
@RobotKeywords
public class IonTesterBot {
    public static final String ROBOT_LIBRARY_VERSION = "0.0.6";
    /**
     * GLOBAL makes Robot Framework keep one instance for the whole run, so the semaphore, flag and
     * monitor below are shared by every test.
     */
    public static final String ROBOT_LIBRARY_SCOPE = "GLOBAL";

    private final static Logger LOGGER = Logger.getLogger(IonTesterBot.class);

    private static final String MKV_INIT_FILE_NAME = "mkv.jinit";

    // IonBotLibrary class : 
    //   allow to start an application, to connect to an MKV instance
    //   provide capability of making mkv fcall toward mkv function
    private IonBotRepository application;
	
	
	//mkv bot parameters to start IonTesterBot
	private String componentName;
	private String cshost;
	private String csport;
	private String user;
	private String pwd;
	private String listen;
    private String debug;
    private String logLevel;
    private String itcompname = "";
    private String itsourcename = "";
    /**
     * Only 1 lets startingEngine start the MKV main loop and wait for the IONTester function; any
     * other value skips both.
     */
    private int startengine = 0;
    /**
     * When 1, keyword calls and errors are also printed to both stdout and stderr.
     */
    private int lowLevelDebug = 0;
    // generic option used to identify the Type of interaction to perform:
    // when 0 the bot waits for the IONTester component to become idle
    private int itdirectconnect = 1;

    // Semaphore :
    // released when the IONTester function appears inside the MKV world
    // or when the maximum number of checks has been reached
    private final Semaphore semaphore;
    
    // Flag :
    // set once the IONTester function has been found (or the checks gave up),
    // so that there is no need to wait on the semaphore
    private boolean isITCmdExecAlreadyReceived = false;
    
    // variable used to delay "monitoring" process
    // the process check if the component appear or not
    private int delay = 0;
    /**
     * The first check runs after delay ms and then every period ms, so ITMAXRETRY checks at 1000
     * ms give up after about 120 s, well inside the 4-minute semaphore timeout.
     */
    private int period = 1000;

    // maximum number of retry to use in order to verify that the component does not appear
    private final static int ITMAXRETRY = 120;
    
    // number of check done for the component verify
    private int numberOfRun = 0;
    
    /**
     * Set by startingEngine only when mkv.jinit is found in the working directory.
     */
    private FCallMonitor _fcallMonitor = null;

    private final static String ION_TESTER_FUNCTION_ID = "ITCmdExec";
    
    /**
     * Built as <source>_ITCmdExec, e.g. source tester1 gives tester1_ITCmdExec; stays empty when
     * no source is given.
     */
    private String _fully_qualified_iontester_function_name = "";

    /**
     * Maps Out, In and InOut, case ignored, to the codes 1, 2 and 3 written to
     * SYS_C_CONNECTION.Type; an empty or other value is logged and throws a plain Exception.
     */
    private int getConnTypeCode(String connType) throws Exception{
    	if (connType.isEmpty() == false) {
    		if (connType.compareToIgnoreCase("Out")==0)
    			return 1;
    		else if (connType.compareToIgnoreCase("In")==0)
    			return 2;
    		else if (connType.compareToIgnoreCase("InOut")==0)
    			return 3;
    		else {
    			{
					LOGGER.info("Wrong Connection Type "+connType);
					throw new Exception();
				}
    		}
    	}
    	else {
    		LOGGER.info("Empty Connection Type");
			throw new Exception();
    	}
    }

    /**
     * Wait on semaphore until the IONTester function has been found
     * (or the checks gave up) or the timeout expires.
     * No wait is done if the function has already been found.
     */
    private void OneShotWaitForIonTester() {
    	
    	boolean res = false;
    	// 4 minutes = 240000 ms, longer than the timer needs to give up, so the timer's release
    	// normally ends the wait first.
    	long time = 4 * 60 * 1000;
    	
		// After the function was found or the checks gave up, the one permit has already been
		// released and there is nothing to wait for.
		if (false == isITCmdExecAlreadyReceived) {
			LOGGER.info(String.format("(-->) Waiting on semaphore (timeout %d milliseconds) (Permits %d) (%s) for function  (%s)"
											, time
											, semaphore.availablePermits()
											, Thread.currentThread().getName()
											, ION_TESTER_FUNCTION_ID)); 
			long start = System.currentTimeMillis();
			try {
				// A timeout does not fail the constructor: startingEngine looks the function up
				// again, and makeFCall does so once more on first use.
				res = semaphore.tryAcquire(time, TimeUnit.MILLISECONDS); 
			} catch (InterruptedException e) {
				res = true;
			}
			long elapsed = System.currentTimeMillis() - start;  
			
			if (false == res) {
				LOGGER.info(String.format("Semaphore timed out after %d ms (%s) for function (%s)", elapsed, Thread.currentThread().getName(), ION_TESTER_FUNCTION_ID));
			} else {
				LOGGER.info(String.format("Semaphore acquired after %d ms (%s) for function (%s)", elapsed, Thread.currentThread().getName(), ION_TESTER_FUNCTION_ID));
			}
		}    	
	}

	/**
	 * Returns at once: the checks run on a new Timer thread, and the timer is cancelled as soon as
	 * isComponentAvailable reports true. OneShotWaitForIonTester does the blocking.
	 */
	private void WaitForIonTester(String compName) {
    	// Create a new Timer
        final Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
           @Override
           public void run() {
            //call task after delay and run until in period
    			if (isComponentAvailable( compName))
    			{
    				LOGGER.info("WaitForIonTester releasing semaphore");
    				timer.cancel();
    			}
           }
        }, delay, period);
	}
	
    /**
     * Runs once per timer tick. Returns true and releases one permit when the component and its
     * IONTester function are both present, or when ITMAXRETRY checks have been made; false means
     * check again on the next tick.
     */
    private synchronized boolean isComponentAvailable(String compName) {
    	Mkv mkvInstance = Mkv.getInstance();
    	
    	// Counted before the Mkv null check, so the retry limit also ends the polling when MKV
    	// never comes up.
    	numberOfRun++;
    	LOGGER.info("Checking component " + compName);
		if (null != mkvInstance) {
            // Get Platform Information
            MkvPlatform mkvPlatform = mkvInstance.getPlatform();
        	
            //check if component is available
            if (null != mkvPlatform.getComponent(compName)) {

            	MkvFunction iontesterFunction = null;
            	// The component can be registered before its function is published, so both must
            	// be present before the semaphore is released.
            	iontesterFunction = Mkv.getInstance().getPublishManager().getMkvFunction(_fully_qualified_iontester_function_name);
            	
    			if (null != iontesterFunction) {

    				LOGGER.info("Component " + mkvPlatform.getComponent(compName).getName() + " is available");
    				semaphore.release();
    				isITCmdExecAlreadyReceived = true;
    				
    				_fcallMonitor.setIonTesterFunction(iontesterFunction);

    				return true;
    			} else {
    				LOGGER.info("Component " + compName + " not available for " + numberOfRun + " times");
    			}
            }  
    	}	
		// After 120 checks the permit is released anyway, so the waiting thread does not sit out
		// the full timeout; the function may still be missing at this point.
		if (ITMAXRETRY <= numberOfRun) {
			LOGGER.info("Component " + compName + " not available for " + numberOfRun + " times");
			semaphore.release();
			isITCmdExecAlreadyReceived = true;
			return true;
		}		
        return false;
    }

    private boolean fileExists(String fileName) {
	    File f = new File(fileName);
	    if(!f.exists()) { 
	      System.err.println("unable to find " + fileName);
	      return false;
	    }
		return true;
		}

 	/**
 	 * Reads key=value lines; keys are trimmed and compared ignoring case, unknown keys are
 	 * ignored, and the value is the text between the first and the next '='. Any exception, such
 	 * as a non-numeric integer value or a known key without '=', stops reading and is only
 	 * printed, so keys read before it keep their values.
 	 */
 	private void readfile(String fileName) {
		 //Read File Line By Line
		 try (FileInputStream fstream = new FileInputStream(fileName)) {
	 	 DataInputStream in = new DataInputStream(fstream);
	 	 BufferedReader br = new BufferedReader(new InputStreamReader(in));
	 		String strLine;
	   	 while ((strLine = br.readLine()) != null){
	   		 String[] splitted = strLine.split("=");
	   		 if (splitted[0].trim().compareToIgnoreCase("mkv.component")==0)
	   			 this.componentName=splitted[1].trim();
	   		 else if (splitted[0].trim().compareToIgnoreCase("mkv.cshost")==0)
	   			 this.cshost=splitted[1].trim();
	   		 else if (splitted[0].trim().compareToIgnoreCase("mkv.csport")==0)
	   			 this.csport=splitted[1].trim();
	   		 else if (splitted[0].trim().compareToIgnoreCase("mkv.user")==0)
	   			 this.user=splitted[1].trim();
	   		 else if (splitted[0].trim().compareToIgnoreCase("mkv.pwd")==0)
	   			 this.pwd=splitted[1].trim();
	   		 else if (splitted[0].trim().compareToIgnoreCase("mkv.listen")==0)
	   			 this.listen=splitted[1].trim();
	   		 else if (splitted[0].trim().compareToIgnoreCase("mkv.debug")==0)
	   			 this.debug=splitted[1].trim();
	   		 else if (splitted[0].trim().compareToIgnoreCase("mkv.log_threshold")==0)
	   			 this.logLevel=splitted[1].trim();
	   		 else if (splitted[0].trim().compareToIgnoreCase("mkv.itcompname")==0) 
	   		 {
	   			 this.itcompname=splitted[1].trim();
	   			 System.out.println("itcompname: " + this.itcompname);
	   		 }
	   		 else if (splitted[0].trim().compareToIgnoreCase("mkv.startengine")==0)
	   		 {
	   			 this.startengine=Integer.parseInt(splitted[1].trim());
	   			 System.out.println("startengine: " + this.startengine);
	   		 }
	   		 else if (splitted[0].trim().compareToIgnoreCase("mkv.itdirectconnect")==0)
	   		 {
	   			 this.itdirectconnect=Integer.parseInt(splitted[1].trim());
	   			 System.out.println("itdirectconnect: " + this.itdirectconnect);
	   		 }
	   		 else if (splitted[0].trim().compareToIgnoreCase("mkv.lowleveldebug")==0)
	   		 {
	   			 this.lowLevelDebug=Integer.parseInt(splitted[1].trim());
	   			 System.out.println("lowLevelDebug: " + this.lowLevelDebug);
	   		 }			
	   	 }
 	  in.close();
   }catch (Exception e){//Catch exception if any
		  System.out.println("Error: " + e.getMessage());
	   }
   }

	/**
	 * Reads mkv.jinit, configures IonBotRepository and, when startengine is 1, starts the MKV main
	 * loop. With waitingITFunction it also blocks until the IONTester function appears. Nothing is
	 * done when mkv.jinit is missing.
	 */
	private void startingEngine(String iontester_source, boolean waitingITFunction){
	    System.out.println("Starting IonBotRepository");

		if (!iontester_source.isEmpty())
		{
		    // Building correct iontester function name 
		    System.out.println("Starting IonBotRepository with "+iontester_source);
		    itsourcename = iontester_source; 
		    _fully_qualified_iontester_function_name =  itsourcename + "_" + ION_TESTER_FUNCTION_ID;
		}
		if (fileExists(MKV_INIT_FILE_NAME))
		{
			System.out.println("readfile");
		 	readfile(MKV_INIT_FILE_NAME);
		 	// Initialize application
		 	this.application = new IonBotRepository();
	    
		 	// Map MKV init parameters to application
		 	this.application.mkvinitSetComponentName(componentName);
		 	this.application.mkvinitSetHost(cshost);
		 	this.application.mkvinitSetPort(csport);
		 	this.application.mkvinitSetUser(user);
	    
		 	this.application.mkvinitSetPassword(pwd);
		 	this.application.mkvinitSetLogLevel(logLevel);
		 	this.application.mkvinitSetListenPort(listen);

			// The component polled for availability defaults to the source name when
			// mkv.itcompname is not set.
			if (itcompname.isEmpty())
				itcompname=iontester_source;
				
			_fcallMonitor = new FCallMonitor(_fully_qualified_iontester_function_name);
			
			// Start applications main loop
			MkvFunction iontesterFunction = null;
			
			// With itdirectconnect 0, the start first waits for the IONTester component to become
			// idle and only then the bot polls for its function.
			if(waitingITFunction && itdirectconnect == 0){
				this.application.waitForIdle(itcompname);
			}
			// The main loop is started at most once per JVM; Mkv.getInstance() is non-null once it
			// has been started.
			if (Mkv.getInstance() == null && startengine==1)
			{
				IonBotRepository.applicationStart();
			}
			else
	    	{
			  LOGGER.info("IonBotRepository : Main loop already started");
	  	      System.out.println("IonBotRepository : Main loop already started");
	    	}
			
	        if (startengine == 1 && waitingITFunction)
	        {
	        	// The timer must be scheduled before blocking, because only its task releases the
	        	// semaphore.
	        	WaitForIonTester( itcompname );	
									
	        	// Wait until the component we are connecting to is really present
	        	// and its IONTester function is available.
	        	OneShotWaitForIonTester();
	        }
	        
	        if (waitingITFunction && startengine==1)
	        {
				// The wait may have timed out or given up, so the function is looked up again and
				// is set on the monitor only if it is present.
				iontesterFunction = Mkv.getInstance().getPublishManager().getMkvFunction(_fully_qualified_iontester_function_name);
				if (null != iontesterFunction) {
					_fcallMonitor.setIonTesterFunction(iontesterFunction);
				}
	        }
		}
	 }
    public IonTesterBot() {
        LOGGER.info("Starting IonBotRepository");
        
        // No initial permits, so tryAcquire blocks until isComponentAvailable releases one.
        semaphore = new Semaphore(0);
        
        // With no source the function name stays empty and no wait is done.
        startingEngine("", false);
    }

    public IonTesterBot(String iontester_source) {
        LOGGER.info("Starting IonBotRepository with "+iontester_source);
        
        semaphore = new Semaphore(0);
        
        startingEngine(iontester_source, true);
    }    

	// this constructor is used in case an Iontesterbot has to literally start the (external) IONTester
	// Here "iontester_source" is the name of the external component to start
	   public IonTesterBot(String iontester_source, String startIONTester) throws Exception{
			// The pauses of 5 s after startup and after enabling the component give it time to
			// come up. No wait for the function happens here; makeFCall looks it up on first use.
			long safetyDelay = 5000;
		    LOGGER.info("Starting IonBotRepository with "+iontester_source);
		    semaphore = new Semaphore(0);
		    		    
		    startingEngine(iontester_source, false);
		    	
			Thread.sleep(safetyDelay);
						    
		    // Only the string true, case ignored, enables the component; any other value leaves it
		    // untouched.
		    if (startIONTester.compareToIgnoreCase("true") == 0)
		    {
			    StartDMComponent(iontester_source);
				Thread.sleep(safetyDelay);
			}
	   }
	   
	// Same as IonTesterBot(<source>, <startIONTester>), followed by a ConnectComponent call
	// that sets up an InOut connection between the source component and compDest.
	   public IonTesterBot(String iontester_source, String startIONTester, String compDest) throws Exception{
			long safetyDelay = 5000;
		    LOGGER.info("Starting IonBotRepository with "+iontester_source+ " and trying to connect to " + compDest);
		    semaphore = new Semaphore(0);
		    		    
		    startingEngine(iontester_source, false);    	
			Thread.sleep(safetyDelay);
						    
		    if (startIONTester.compareToIgnoreCase("true") == 0)
		    {
			    StartDMComponent(iontester_source);
				Thread.sleep(safetyDelay);
			}
		    // ConnectComponent only logs a failing daemon FCall, so construction still succeeds if
		    // the connection was not created.
		    ConnectComponent(iontester_source, compDest, "InOut");
	   }

    //
    // ROBOT FRAMEWORK KEYWORDS (PUBLIC METHODS OR FUNCTIONS)
    //    

	/**
	 * If necessary, verifies whether FCall on IONTester Function is possible.  
	 * If so, performs FCall on IonTester function and returns main results to caller.
	 * 
	 * @param iontester_args - parameters to pass in FCall on IonTester function
	 * @return IontesterResult Object (result message, result code, flag if errors occurred)
	 * @throws Exception : generic error during FCall execution
	 */
	public IontesterResult makeFCall(String iontester_args) throws Exception {
		MkvFunction iontesterFunction = null;
		// On the first call after a start without waiting, the method pauses 5 s to let the
		// function appear and then looks it up once. A missing function throws
		// UnsupportedOperationException.
		if (!_fcallMonitor.isIonTesterFunctionFound()) {
			
			long safetyDelay = 5000;
		   	Thread.sleep(safetyDelay);

			iontesterFunction = Mkv.getInstance().getPublishManager().getMkvFunction(_fully_qualified_iontester_function_name);
			if (null == iontesterFunction) {
				throw new UnsupportedOperationException("makeFCall not allowed. IONTester function {" + _fully_qualified_iontester_function_name + "} not found");
			}
			_fcallMonitor.setIonTesterFunction(iontesterFunction);
		}	
		return _fcallMonitor.makeFCall(iontester_args);		
	}
	
	    
    /**
	 * Performs FCall on IONTester Function and returns its result.  
	 * If necessary, verifies whether FCall on IONTester Function is possible.  
	 * 
     * @param cmd : command to send to IONTester: any command is accepted even partial ones
     *
     * @return returns command result
     * 
     * @throws Exception : generic error during FCall to IONTester function,
     *                     FCallFailureException if the command was not successful
     */
	@RobotKeyword
    public IontesterResult ITCmdExec(String cmd) throws Exception{
        IontesterResult result = null;
        
        LOGGER.info("ITCmdExec called : {" + cmd + "}");
        if (lowLevelDebug ==1){
        	System.err.println("ITCmdExec called : {" + cmd + "}");
        	System.out.println("ITCmdExec called : {" + cmd + "}");
        }
    	result = makeFCall(cmd);
    	
        //
        // Print result in console & register with return status
        System.out.println("RobotInterface ITCmdExec Result: " + result.get_resultCode() + ":" + result.get_resultMsg());
        
        // An unsuccessful result becomes an FCallFailureException that carries the IONTester
        // message and fails the keyword.
        if (!result.isSuccessfull()) {
            System.out.println("RobotInterface ITCmdExec Failure Exception");
            throw new FCallFailureException(result.get_resultMsg());
        }

        LOGGER.info("ITCmdExec called ok : {" + cmd + "}");
        if (lowLevelDebug ==1){
        	System.err.println("ITCmdExec called ok : {" + cmd + "}");
        	System.out.println("ITCmdExec called ok : {" + cmd + "}");
        }

        return result;
    }    

    @RobotKeyword
    public IontesterResult ITCmdExec(String iontester_src, String cmd) throws Exception{
        IontesterResult result = null;
        MkvFunction iontesterFunction = null;

        String _local_fully_qualified_iontester_function_name =  iontester_src + "_" + ION_TESTER_FUNCTION_ID;
        
		iontesterFunction = Mkv.getInstance().getPublishManager().getMkvFunction(_local_fully_qualified_iontester_function_name);
		if (null == iontesterFunction) {
			throw new UnsupportedOperationException("ITCmdExec not allowed. IONTester function {" + _local_fully_qualified_iontester_function_name + "} not found");
		}
		
        LOGGER.info("ITCmdExec called : {" + cmd + "}");
        if (lowLevelDebug ==1){
     	   System.out.println("ITCmdExec called : {" + cmd + "}");
     	   System.err.println("ITCmdExec called : {" + cmd + "}");
        }
    	result = new FCallExecutor().execute(iontesterFunction, cmd);
        //
        // Print result in console & register with return status
        System.out.println("RobotInterface ITCmdExec Result: " + result.get_resultCode() + ":" + result.get_resultMsg());
        
        if (!result.isSuccessfull()) {
            System.out.println("RobotInterface ITCmdExec Failure Exception");
            throw new FCallFailureException(result.get_resultMsg());
        }

        LOGGER.info("ITCmdExec called : {" + cmd + "}");
        if (lowLevelDebug ==1){
     	   System.err.println("ITCmdExec called : {" + cmd + "}");
     	   System.out.println("ITCmdExec called : {" + cmd + "}");
        }
        return result;
    }

    /**
     * 
     * @param component_name_tostart: it is the component
     *        in any circumstance it starts it and then sets to 1 (started)
     *
     * PRECONDITIONS:None
     * POSTCONDITIONS:None 
     * INIT:
     *     IONTester "source" : it is the component we need to start (without machineid) in case of not started
     *                          e.g. tester1
     *     
     * 
     * @throws Exception : generic error in case of errors starting application
     */
	@RobotKeyword
	public synchronized void StartDMComponent(String component_name_tostart) throws Exception{
		// Components are started by setting Enabled to 1 in their SYS_C_COMP row through the
		// __SYSTEM_<daemon>.TableRwt function of the daemon MKV last registered with, e.g. daemon
		// d1 gives __SYSTEM_d1.TableRwt.
		String daemonName = Mkv.getInstance().getLastRegistrationDaemon();
		String fun_name = "__SYSTEM_" + daemonName + ".TableRwt";
		MkvFunction daemonFunction = Mkv.getInstance().getPublishManager().getMkvFunction(fun_name);
		FCallExecutor fcexec = new FCallExecutor();
		MkvSupply args = 
			MkvSupplyFactory.create(new Object[] { 
				"SYS_C_COMP", 
					"Component", component_name_tostart,
					"Enabled", "1",
					"UpdatedBy", componentName });
		IontesterResult daemonFcallRes = fcexec.execute(daemonFunction, args);
	    // Only an error result throws; the exception has no message and the detail goes to the
	    // log.
	    if (daemonFcallRes.isError()) {
	    	LOGGER.info("StartDMComponent: Error");
	        if (this.lowLevelDebug ==1){
	        	System.err.println("StartDMComponent: Error");
	        	System.out.println("StartDMComponent: Error");
	        }
			throw new Exception();
	    }
	}

    /**
     * 
     * @param component_name_tostart: it is the component
     *        in any circumstance it stops it and then sets to 0 (stopped)
     *
     * PRECONDITIONS:None
     * POSTCONDITIONS:None 
     * INIT:
     *     IONTester "source" : it is the component we need to stop 
     *                               
     * 
     * @throws Exception : generic error in case of errors stopping application
     */
	@RobotKeyword
	public synchronized void StopDMComponent(String component_name_tostart) throws Exception{
		// Same daemon call as StartDMComponent, but with Enabled set to 0 to stop the component.
		String daemonName = Mkv.getInstance().getLastRegistrationDaemon();
		String fun_name = "__SYSTEM_" + daemonName + ".TableRwt";
		MkvFunction daemonFunction = Mkv.getInstance().getPublishManager().getMkvFunction(fun_name);
		FCallExecutor fcexec = new FCallExecutor();
		MkvSupply args = 
			MkvSupplyFactory.create(new Object[] { 
				"SYS_C_COMP", 
					"Component", component_name_tostart,
					"Enabled", "0",
					"UpdatedBy", componentName });
		IontesterResult daemonFcallRes = fcexec.execute(daemonFunction, args);
	    if (daemonFcallRes.isError()) {
	    	LOGGER.info("StopDMComponent: Error");
	        if (this.lowLevelDebug ==1){
	        	System.err.println("StopDMComponent: Error");
	        	System.out.println("StopDMComponent: Error");
	        }
			throw new Exception();
	    }
	}    

    /**
     * 
     * @param compOwner: name of first component ("owner" means the component we command to connect)
     * @param compDest: name of second component
     * @param connType: second argument can be Out (first->second), In (second->first), InOut both ways connection
     *                  check this field is valid, otherwise return an error
     *
     * PRECONDITIONS:None
     * POSTCONDITIONS:None 
     * 
     * 
     * @throws Exception : in case of an empty or invalid connection type
     */
	@RobotKeyword
	public synchronized void ConnectComponent(String compOwner, String compDest, String connType) throws Exception{
		String daemonName = Mkv.getInstance().getLastRegistrationDaemon();
		// TableAdd inserts a SYS_C_CONNECTION row. The type is validated before any FCall, so a
		// bad type throws, while FCall failures below are only logged.
		String fun_name = "__SYSTEM_" + daemonName + ".TableAdd";
		MkvFunction daemonFunction = Mkv.getInstance().getPublishManager().getMkvFunction(fun_name);
		int _connType = getConnTypeCode(connType);
		FCallExecutor fcexec = new FCallExecutor();
		MkvSupply args = 
			MkvSupplyFactory.create(new Object[] { 
				"SYS_C_CONNECTION", 
					"Owner", compOwner,
					"ComponentName", compDest,
					"Type", _connType,
					"IsApi","0",
					"UpdatedBy", componentName });
		try{
			fcexec.execute(daemonFunction, args);
		}
		catch (Exception e) {
			e.printStackTrace();
			LOGGER.info("ConnectComponent: Error");
	        if (this.lowLevelDebug ==1){
	        	System.err.println("ConnectComponent: Error");
	        	System.out.println("ConnectComponent: Error");
	        }
		}		
	}

	@RobotKeyword
	public synchronized void DisconnectComponent(String compOwner, String compDest){
		// TableDel removes the SYS_C_CONNECTION row matched by Owner and ComponentName, so no Type
		// is sent; failures are only logged, as in ConnectComponent.
		String daemonName = Mkv.getInstance().getLastRegistrationDaemon();
		String fun_name = "__SYSTEM_" + daemonName + ".TableDel";
		MkvFunction daemonFunction = Mkv.getInstance().getPublishManager().getMkvFunction(fun_name);
		FCallExecutor fcexec = new FCallExecutor();
		MkvSupply args = 
			MkvSupplyFactory.create(new Object[] { 
				"SYS_C_CONNECTION", 
					"Owner", compOwner,
					"ComponentName", compDest,
					"UpdatedBy", componentName });
		try{
			fcexec.execute(daemonFunction, args);
		}
		catch (Exception e) {
			e.printStackTrace();
			LOGGER.info("DisconnectComponent: Error");
	        if (this.lowLevelDebug ==1){
	        	System.err.println("DisconnectComponent: Error");
	        	System.out.println("DisconnectComponent: Error");
	        }
		}		
	}	
}
