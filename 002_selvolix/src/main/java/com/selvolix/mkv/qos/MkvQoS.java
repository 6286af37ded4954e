package com.selvolix.mkv.qos;

import com.selvolix.mkv.GlobalEventListenerFactory;
import com.selvolix.mkv.MkvLog;
import com.selvolix.mkv.events.MkvPlatformListener;
import com.selvolix.mkv.events.MkvPublishListener;
import com.selvolix.mkv.events.MkvTransactionListener;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.applet.Applet;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ThreadFactory;

/**
 * This bean collects all custom attributes in the configuration of a MKV
 * component.
 */
@Keep
@KeepPublicClassMemberNames
public class MkvQoS {

    private ThreadGroup threadgroup = null;

    private Applet applet = null;

    private MkvLog log = null;

    /**
     * Starts empty and is never reassigned, so it is never null.
     */
    private ArrayList<GlobalEventListenerFactory> gEvtListnerFactoryList = new ArrayList<>();

    /**
     * Arguments given to the component
     */
    private String[] args = null;

    /**
     * Name of the component
     */
    private String component = null;

    /**
     * Version of the component
     */
    private int version = 16777216;

    /**
     * array of hosts for the connections of the component.
     */
    private String[] hosts = null;

    /**
     * array of ports for the connections of the component.
     */
    private int[] ports = null;

    private MkvPlatformListener[] platform_lners = null;

    private MkvPublishListener[] publish_lners = null;

    private MkvTransactionListener[] transaction_lners = null;

    /**
     * Auto-registration, the shutdown hook, routing on request, load-init and memory-threshold
     * checks all start enabled.
     */
    private boolean autoRegister = true;

    private boolean autoShutdownHook = true;

    private boolean routingOnRequest = true;

    private boolean loadInit = true;

    private boolean checkMemoryThresholds = true;

    private Map<ThreadScope, ThreadFactory> thread_factories;

    /**
     * Keys for setThreadFactories, one factory per kind of thread.
     */
    public enum ThreadScope {
	DEFAULT, CONNECTIVITY, TIMER, LOG, STAT
    };

    /**
     * Sets custom thread factories per thread scope.
     */
    public void setThreadFactories(Map<ThreadScope, ThreadFactory> thread_factories) {
	// The map is stored and later returned by reference, not copied, and stays null until set.
	this.thread_factories = thread_factories;
    }

    /**
     * @return the custom threads factories.
     */
    public Map<ThreadScope, ThreadFactory> getThreadFactories() {
	return thread_factories;
    }

    /**
     * Sets the args.
     * 
     * @param args
     *            The args to set
     */
    public void setArgs(String[] args) {
	// Copies the array, so later changes by the caller do not show here. A null argument throws
	// NullPointerException from clone().
	this.args = (String[]) args.clone();
    }

    /**
     * Sets the component.
     * 
     * @param component
     *            The component to set
     */
    public void setComponentName(String component) {
	this.component = component;
    }

    /**
     * Sets the version, packing the parts into one int (one byte each).
     */
    public void setComponentVersion(int major, int minor, int release, int build) {
	// Major, minor and release are masked to 8 bits. For example, 1,2,3,4 packs to 0x01020304 =
	// 16909060, and the default 16777216 is 1<<24, i.e. 1.0.0.0. Build is added without masking,
	// so keep it within 0..255 to stay in the low byte. A major of 128 or more makes the int
	// negative.
	major &= 0xff;
	minor &= 0xff;
	release &= 0xff;
	version = major << 24;
	version += (minor << 16);
	version += (release << 8);
	version += build;
    }

    /**
     * Sets the threadgroup.
     * 
     * @param threadgroup
     *            The threadgroup to set
     */
    public void setThreadgroup(ThreadGroup threadgroup) {
	this.threadgroup = threadgroup;
    }

    /**
     * Returns the applet.
     * 
     * @return Applet
     */
    public Applet getApplet() {
	return applet;
    }

    /**
     * Sets the applet.
     * 
     * @param applet
     *            The applet to set
     */
    public void setApplet(Applet applet) {
	this.applet = applet;
    }

    /**
     * Sets the hosts.
     * 
     * @param hosts
     *            The hosts to set
     */
    public void setHosts(String[] hosts) {
	// Same copy rule as setArgs.
	this.hosts = (String[]) hosts.clone();
    }

    /**
     * Sets the ports.
     * 
     * @param ports
     *            The ports to set
     */
    public void setPorts(int[] ports) {
	// Same copy rule as setArgs.
	this.ports = (int[]) ports.clone();
    }

    /**
     * Sets the platform_lners.
     * 
     * @param lners
     *            The platform_lners to set
     */
    public void setPlatformListeners(MkvPlatformListener[] lners) {
	// The copy is shallow: the array is new, but the listener objects are shared with the caller.
	this.platform_lners = (MkvPlatformListener[]) lners.clone();
    }

    /**
     * Sets the publish_lners.
     * 
     * @param lners
     *            The publish_lners to set
     */
    public void setPublishListeners(MkvPublishListener[] lners) {
	this.publish_lners = (MkvPublishListener[]) lners.clone();
    }

    /**
     * Sets the transaction_lners.
     * 
     * @param lners
     *            The transaction_lners to set
     */
    public void setTransactionListeners(MkvTransactionListener[] lners) {
	this.transaction_lners = (MkvTransactionListener[]) lners.clone();
    }

    /**
     * Sets the log.
     * 
     * @param log
     *            The log to set
     */
    public void setLog(MkvLog log) {
	this.log = log;
    }

    public void addGlobalEventListenerFactory(GlobalEventListenerFactory gEvtListnerFactory) {
	// Null factories are dropped without notice, so this method never adds null to the list.
	if (gEvtListnerFactory != null)
	    this.gEvtListnerFactoryList.add(gEvtListnerFactory);
    }

    /**
     * Sets the autoRegister.
     * 
     * @param autoRegister
     *            The autoRegister to set
     */
    public void setAutoRegister(boolean autoRegister) {
	this.autoRegister = autoRegister;
    }

    public void setLoadInit(boolean loadInit) {
	this.loadInit = loadInit;
    }

    /**
     * Sets the autoShutdownHook.
     * 
     * @param autoShutdownHook
     *            The autoShutdownHook to set
     */
    public void setAutoShutdownHook(boolean autoShutdownHook) {
	this.autoShutdownHook = autoShutdownHook;
    }

    /**
     * Sets the routingOnRequest.
     * 
     * @param routingOnRequest
     *            The routingOnRequest to set
     */
    public void setRoutingOnRequest(boolean routingOnRequest) {
	this.routingOnRequest = routingOnRequest;
    }

    /**
     * Sets the checkMemoryThresholds.
     * 
     * @param checkMemoryThresholds
     *            The checkMemoryThresholds to set
     */
    public void setCheckMemoryThresholds(boolean checkMemoryThresholds) {
	this.checkMemoryThresholds = checkMemoryThresholds;
    }

    /**
     * Returns the args.
     * 
     * @return String[]
     */
    public String[] getArgs() {
	// Each call returns a fresh copy, so callers cannot alter the stored array. An unset array
	// stays null.
	if (args == null) {
	    return null;
	}
	return (String[]) args.clone();
    }

    /**
     * Returns the component.
     * 
     * @return String
     */
    public String getComponentName() {
	return component;
    }

    /**
     * Returns the hosts.
     * 
     * @return String[] if hosts==null, null will be returned
     */
    public String[] getHosts() {
	if (hosts == null) {
	    return null;
	}
	return (String[]) hosts.clone();
    }

    /**
     * Returns the ports.
     * 
     * @return int[] if ports==null, null will be returned
     */
    public int[] getPorts() {
	if (ports == null) {
	    return null;
	}
	return (int[]) ports.clone();
    }

    /**
     * Returns the threadgroup.
     * 
     * @return ThreadGroup
     */
    public ThreadGroup getThreadgroup() {
	return threadgroup;
    }

    /**
     * Returns the version.
     * 
     * @return int
     */
    public int getComponentVersion() {
	return version;
    }

    /**
     * Returns the platform_lners.
     * 
     * @return MkvPlatformListener[] if lners==null, null will be returned
     */
    public MkvPlatformListener[] getPlatformListeners() {
	if (platform_lners == null) {
	    return null;
	}
	return (MkvPlatformListener[]) platform_lners.clone();
    }

    /**
     * Returns the publish_lners.
     * 
     * @return MkvPublishListener[] if lners==null, null will be returned
     */
    public MkvPublishListener[] getPublishListeners() {
	if (publish_lners == null) {
	    return null;
	}
	return (MkvPublishListener[]) publish_lners.clone();
    }

    /**
     * Returns the transaction_lners.
     * 
     * @return MkvTransactionListener[] if lners==null, null will be returned
     */
    public MkvTransactionListener[] getTransactionListeners() {
	if (transaction_lners == null) {
	    return null;
	}
	return (MkvTransactionListener[]) transaction_lners.clone();
    }

    /**
     * Returns the log.
     * 
     * @return MkvLog
     */
    public MkvLog getLog() {
	return log;
    }

    public ArrayList<GlobalEventListenerFactory> getGlobalEventListnerFactory() {
	// Returns the live list, not a copy; anything added through it skips the null check in
	// addGlobalEventListenerFactory.
	return this.gEvtListnerFactoryList;
    }

    /**
     * Returns the autoRegister.
     * 
     * @return boolean
     */
    public boolean isAutoRegister() {
	return autoRegister;
    }

    /**
     * Returns the autoShutdownHook.
     * 
     * @return boolean
     */
    public boolean isAutoShutdownHook() {
	return autoShutdownHook;
    }

    /**
     * Returns the routingOnRequest.
     * 
     * @return boolean
     */
    public boolean isRoutingOnRequest() {
	return routingOnRequest;
    }

    /**
     * @return boolean if checkMemoryThresholds
     */
    public boolean isCheckMemoryThresholds() {
	return checkMemoryThresholds;
    }

    /**
     * @return boolean if loadInit
     */
    public boolean isLoadInit() {
	return loadInit;
    }

}
