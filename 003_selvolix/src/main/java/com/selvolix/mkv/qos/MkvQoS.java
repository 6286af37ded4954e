/*
 * A mutable set of startup settings for a Mkv component: identity, hosts and ports, listeners,
 * thread factories and group, logging, feature flags and bootstrap data. Setters store values and
 * getters read them back. Arrays are copied on the way in and out, while the listener factory
 * list, the thread factory map and other objects are shared by reference. Setting names in the
 * default-override and link maps are upper-cased on write and on read, so lookups ignore case;
 * MkvQoSSettings reaches those package-private lookups, and the property classes use an override
 * in place of their own default.
 */
package com.selvolix.mkv.qos;

import com.selvolix.mkv.GlobalEventListenerFactory;
import com.selvolix.mkv.MkvLog;
import com.selvolix.mkv.RecordListener;
import com.selvolix.mkv.events.MkvPlatformListener;
import com.selvolix.mkv.events.MkvPublishListener;
import com.selvolix.mkv.events.MkvTransactionListener;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.applet.Applet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadFactory;

@Keep
@KeepPublicClassMemberNames
public class MkvQoS {

  /**
   *
   * Each one these enumeration values identifies a category of threads inside the Mkv API.
   * For each category a custom thread factory can be provided.
   * The supported thread categories are:
   * DEFAULT - The default thread factory category
   * CONNECTIVITY - Custom thread factory for connectivity related threads
   * TIMER - Custom thread factory for timer thread
   * LOG - Custom thread factory for logging threads
   * STAT - Custom thread factory for threads with statistics related services
   */
  public enum ThreadCategory {

    DEFAULT,
    CONNECTIVITY,
    TIMER,
    LOG,
    STAT;

    /**
     * values() gives the constants in declaration order; the clone hands back a separate array.
     */
    public static ThreadCategory[] copyValues() {
      return values().clone();
    }

    /**
     * Needs the exact, case-sensitive constant name: an unknown name throws
     * IllegalArgumentException and null throws NullPointerException, both from Enum.valueOf.
     */
    public static ThreadCategory byName(String name) {
      return Enum.valueOf(ThreadCategory.class, name);
    }

  }
  private ThreadGroup threadGroup = null;
  private Applet applet = null;
  private MkvLog log = null;
  private ArrayList<GlobalEventListenerFactory> globalEventListenerFactories = new ArrayList<GlobalEventListenerFactory>();
  private String[] args = null;
  private String componentName = null;
  /**
   * The packed version 0x01000000, that is major 1 with medium, minor and patch 0, in the layout
   * that setComponentVersion uses.
   */
  private int componentVersion = 1 << 24;
  private String[] hosts = null;
  private int[] ports = null;
  private MkvPlatformListener[] platformListeners = null;
  private MkvPublishListener[] publishListeners = null;
  private MkvTransactionListener[] transactionListeners = null;
  private boolean autoRegister = true;
  private boolean autoShutdownHook = true;
  private boolean routingOnRequest = true;
  private boolean loadInit = true;
  private boolean checkMemoryThresholds = true;
  private boolean publisherUsesDateTimeObjects = false;
  private HashMap<String, String> propertyDefaultOverrides = new HashMap<String, String>();
  private HashMap<String, String> propertyLinks = new HashMap<String, String>();
  /**
   * Null until setThreadFactories is called; the map passed in is kept as is, not copied.
   */
  private Map<ThreadCategory, ThreadFactory> threadFactories;
  public String clusterName;
  public String containerId;
  public RecordListener bootstrapConfigurationListener;

  public MkvQoS() {
  }

  /**
   * Sets the custom ThreadFactory objects, by thread category, that
   * the Mkv API uses to create its threads.
   */
  public void setThreadFactories(Map<ThreadCategory, ThreadFactory> thread_factories) {
    threadFactories = thread_factories;
  }

  public Map<ThreadCategory, ThreadFactory> getThreadFactories() {
    return threadFactories;
  }

  public void setArgs(String[] args) {
    // Copies the array so later changes by the caller do not reach this object; the copy is
    // shallow, and a null argument throws NullPointerException from clone. setHosts, setPorts and
    // the three listener setters do the same.
    this.args = args.clone();
  }

  public void setComponentName(String component) {
    this.componentName = component;
  }

  public void setComponentVersion(int maj, int med, int min, int patch) {
    // Major, medium and minor each keep their low 8 bits, in bytes 3, 2 and 1; patch is added
    // unmasked. Example: (1, 2, 3, 4) gives 0x01020304 = 16909060. Patch 256 carries into the
    // minor byte, so (1, 2, 3, 256) equals (1, 2, 4, 0). A major of 128 or higher sets the sign
    // bit, and the result is negative.
    this.componentVersion = (((maj & 0xff) << 24) + ((med & 0xff) << 16)
        + ((min & 0xff) << 8) + patch);
  }

  public void setThreadgroup(ThreadGroup threadgroup) {
    this.threadGroup = threadgroup;
  }

  public Applet getApplet() {
    return applet;
  }

  public void setApplet(Applet applet) {
    this.applet = applet;
  }

  public void setHosts(String[] hosts) {
    this.hosts = hosts.clone();
  }

  public void setPorts(int[] ports) {
    this.ports = ports.clone();
  }

  public void setPlatformListeners(MkvPlatformListener[] lners) {
    this.platformListeners = lners.clone();
  }

  public void setPublishListeners(MkvPublishListener[] lners) {
    this.publishListeners = lners.clone();
  }

  public void setTransactionListeners(MkvTransactionListener[] lners) {
    this.transactionListeners = lners.clone();
  }

  public void setLog(MkvLog log) {
    this.log = log;
  }

  public void addGlobalEventListenerFactory(GlobalEventListenerFactory factory) {
    // Null factories are dropped; duplicates are kept, and the list keeps insertion order.
    if (factory != null) {
      this.globalEventListenerFactories.add(factory);
    }
  }

  public void setAutoRegister(boolean autoRegister) {
    this.autoRegister = autoRegister;
  }

  public void setLoadInit(boolean autoLoadInit) {
    this.loadInit = autoLoadInit;
  }

  public void setAutoShutdownHook(boolean autoShutdownHook) {
    this.autoShutdownHook = autoShutdownHook;
  }

  public void setRoutingOnRequest(boolean routingOnRequest) {
    this.routingOnRequest = routingOnRequest;
  }

  public void setCheckMemoryThresholds(boolean checkMemoryThresholds) {
    this.checkMemoryThresholds = checkMemoryThresholds;
  }

  public void setPublisherUsesDateTimeObjects(boolean flag) {
    publisherUsesDateTimeObjects = flag;
  }

  public String[] getArgs() {
    // An unset array comes back as null; otherwise each call returns a new copy.
    if (args == null) {
      return null;
    }
    return args.clone();
  }

  public String getComponentName() {
    return componentName;
  }

  public String[] getHosts() {
    if (hosts == null) {
      return null;
    }
    return hosts.clone();
  }

  public int[] getPorts() {
    if (ports == null) {
      return null;
    }
    return ports.clone();
  }

  public ThreadGroup getThreadgroup() {
    return threadGroup;
  }

  public int getComponentVersion() {
    return componentVersion;
  }

  public MkvPlatformListener[] getPlatformListeners() {
    if (platformListeners == null) {
      return null;
    }
    return platformListeners.clone();
  }

  public MkvPublishListener[] getPublishListeners() {
    if (publishListeners == null) {
      return null;
    }
    return publishListeners.clone();
  }

  public MkvTransactionListener[] getTransactionListeners() {
    if (transactionListeners == null) {
      return null;
    }
    return transactionListeners.clone();
  }

  public MkvLog getLog() {
    return log;
  }

  public ArrayList<GlobalEventListenerFactory> getGlobalEventListnerFactory() {
    // Returns the internal list itself, so additions or removals by the caller change this QoS.
    return globalEventListenerFactories;
  }

  public boolean isAutoRegister() {
    return autoRegister;
  }

  public boolean isAutoShutdownHook() {
    return autoShutdownHook;
  }

  public boolean isRoutingOnRequest() {
    return routingOnRequest;
  }

  public boolean isCheckMemoryThresholds() {
    return checkMemoryThresholds;
  }

  public boolean isLoadInit() {
    return loadInit;
  }

  public boolean getPublisherUsesDateTimeObjects() {
    return publisherUsesDateTimeObjects;
  }

  /**
   * Permits to specify a new default for a setting.
   *
   * @param settingName the setting name, case insensitive
   * @param newDefault the new default value
   */
  public void overridePropertyDefaultValue(String settingName, String newDefault) {
    // The key is upper-cased and the value kept as given, so a later call for the same name in any
    // case replaces the earlier one; "abc" and "ABC" share one entry.
    this.propertyDefaultOverrides.put(settingName.toUpperCase(), newDefault);
  }

  public void overridePropertyDefaultValue(String settingName, int newDefault) {
    // Stored as decimal text, so 42 and "42" give the same override.
    this.propertyDefaultOverrides.put(settingName.toUpperCase(), Integer.toString(newDefault));
  }

  String getOverriddenPropertyDefault(String settingName) {
    // Upper-cases the query to match the stored keys; returns null when there is no override.
    return propertyDefaultOverrides.get(settingName.toUpperCase());
  }

  Set<String> getOverriddenPropertyNames() {
    // A live view of the map's upper-case keys, not a copy.
    return propertyDefaultOverrides.keySet();
  }

  /**
   * Permits to link a setting to a referenced setting.
   *
   * @param settingName the setting name, case insensitive
   * @param referencedSettingName the referenced setting name
   */
  public void linkPropertyValues(String settingName, String referencedSettingName) {
    // Only the key is upper-cased; the referenced name is stored, and later returned, in its
    // original case.
    propertyLinks.put(settingName.toUpperCase(), referencedSettingName);
  }

  String getLinkedPropertyName(String settingName) {
    return propertyLinks.get(settingName.toUpperCase());
  }

  Set<String> getLinkedPropertyNames() {
    return propertyLinks.keySet();
  }

  public void bootstrapSettings(String clusterName, String myContainerId, RecordListener confRecordListener) {
    // Sets all three public bootstrap fields together; they can also be written directly.
    this.clusterName = clusterName;
    this.containerId = myContainerId;
    bootstrapConfigurationListener = confRecordListener;
  }
}
