/*
 * Watches garbage collection through the platform management beans and writes what it sees to the
 * "PSH" log. The constructor reads the GCTRACE property and then calls registerMonitors. That
 * method adds a listener to the MemoryMXBean, sets a collection usage threshold of 1 on each pool
 * that supports one, and stores a tracker for each pool and each collector. On every notification
 * the listener checks all collectors for a changed collection count. It logs those that pass the
 * GCTRACE filter, and for old-generation collectors it refreshes the old pool's tracker and
 * publishes a major collection. stop() removes the listener, clears DeadlockMonitor's
 * active-thread map and drops the Mkv and log references, so later logging does nothing.
 */
package com.selvolix.utils.gcmonitor;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvLog;
import com.selvolix.mkv.MkvProperties;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;

public class GcMonitor {
  /**
   * Keys identify old-generation collectors and values identify their pools. registerMonitors
   * looks up both sides, and the listener maps a collector to the pool whose tracker it refreshes.
   */
  static final HashMap<String, String> oldGenPoolNames = new HashMap<String, String>();

  static {
    // maps each old generation collector to the memory pool it collects
    oldGenPoolNames.put("G1 Old Generation", "G1 Old Gen"); // G1
    oldGenPoolNames.put("MarkSweepCompact", "Tenured Gen"); // Serial GC
    oldGenPoolNames.put("PS MarkSweep", "PS Old Gen"); // Parallel GC
    oldGenPoolNames.put("ConcurrentMarkSweep", "CMS Old Gen"); // CMS
    // these collectors all share the "Old Space" pool
    oldGenPoolNames.put("Garbage collection optimized for short pausetimes Old Collector", "Old Space");
    oldGenPoolNames.put("Garbage collection optimized for throughput Old Collector", "Old Space");
    oldGenPoolNames.put("Garbage collection optimized for deterministic pausetimes Old Collector", "Old Space");
  }

  /**
   * Static, so it is shared by every GcMonitor in the process. Once it is set, logGcInfo uses only
   * the basic format from then on.
   */
  static boolean extendedInfoDisabled = false;

  /**
   * GCTRACE "old" gives enabled and oldGenOnly; "none" gives neither; any other value gives
   * enabled only. These flags gate logging in the listener and nothing else.
   */
  private final boolean enabled;
  private final boolean oldGenOnly;

  /**
   * Filled only in registerMonitors, keyed by pool name. Only pools that support a collection
   * usage threshold are present, so the basic log format leaves out any other pool.
   */
  ConcurrentHashMap<String, PoolUsageTracker> poolInfos = new ConcurrentHashMap<String, PoolUsageTracker>();

  ConcurrentHashMap<String, CollectorTracker> gcInfos = new ConcurrentHashMap<String, CollectorTracker>();

  private Mkv mkv;
  private MkvLog log;

  /**
   * Kept as one instance so that stop() removes the same object that registerMonitors added.
   */
  private final GcListener listener = new GcListener();
  private final GcStatsPublisher recorder;

  public GcMonitor(Mkv mkv) {
    this.mkv = mkv;
    // May be null; log() and logWithError skip writing in that case.
    this.log = mkv.getLogManager().getLogFile("PSH");
    MkvProperties prop = mkv.getProperties();
    recorder = new GcStatsPublisher(mkv);

    String filter = prop.getProperty("GCTRACE");
    if (filter.equals("old")) {
      this.enabled = true;
      this.oldGenOnly = true;
    } else if (filter.equals("none")) {
      this.enabled = false;
      this.oldGenOnly = false;
    } else {
      this.enabled = true;
      this.oldGenOnly = false;
    }

    // Runs last, after enabled and oldGenOnly are set, because the listener reads them once it is
    // registered.
    registerMonitors();

  }

  /**
   * Writes a string to the GC log file.
   */
  private void log(String message) {
    if (this.log != null) {
      this.log.add(message);
    }
  }

  /**
   * Writes a string and an exception to the GC log file.
   */
  private void logWithError(String message, Throwable t) {
    if (this.log != null) {
      this.log.add(message, t);
    }
  }

  /**
   * Writes an exception to the GC log file.
   * 
   * @param e The exception to log.
   */
  private void logException(Throwable e) {
    // Fetches the log file from mkv again rather than using this.log. After stop() mkv is null, so
    // exceptions are no longer logged.
    if (mkv != null) {
      MkvLog log = mkv.getLogManager().getLogFile("PSH");
      if (log != null) {
        log.add("MkvRuntime", e);
      }
    }
  }

  /**
   * Registers monitors for garbage collectors. <br />
   */
  private void registerMonitors() {

    MemoryMXBean mbean = ManagementFactory.getMemoryMXBean();
    if (mbean != null) {
      NotificationEmitter emitter = (NotificationEmitter) mbean;
      // The listener is added before the maps below are filled. A notification that arrives during
      // registration can therefore find no tracker and log "GCInfo not found".
      emitter.addNotificationListener(this.listener, null, null);
      log("MkvRuntime registered to MemoryMXBean");
    }

    boolean oldgenfound = false;
    boolean oldgcfound = false;

    for (final MemoryPoolMXBean poolBean : ManagementFactory.getMemoryPoolMXBeans()) {
      // every pool supporting a collection usage threshold is tracked, not only the heap
      if (poolBean.isValid() && poolBean.isCollectionUsageThresholdSupported()) {
        try {

          // containsValue checks whether this pool is one of the known old-generation pools.
          if (oldGenPoolNames.containsValue(poolBean.getName())) {
            oldgenfound = true;
          }

          poolInfos.put(poolBean.getName(), new PoolUsageTracker(poolBean));

          // A threshold of 1 byte is crossed whenever a collection leaves anything in the pool.
          // The threshold count then rises and the MemoryMXBean sends the notification that drives
          // the listener.
          poolBean.setCollectionUsageThreshold(1);

          this.log("MkvRuntime::CollectionUsageThreshold MemoryPool {" + poolBean.getName() + "} Threshold {"
              + poolBean.getCollectionUsageThreshold() + "}");

          logPoolUsage(poolBean);
        } catch (Throwable t) {
          this.logException(t);
        }
      }
    }

    for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
      if (oldGenPoolNames.containsKey(bean.getName())) {
        oldgcfound = true;
      }
      // Every collector is tracked and its starting state is logged, whatever the GCTRACE filter
      // says.
      gcInfos.put(bean.getName(), new CollectorTracker(bean));

      this.logGcInfo(bean, oldGenPoolNames.containsKey(bean.getName()));
    }

    // Both an old pool and an old collector are needed, so a warning is written when either one is
    // missing.
    if (!oldgenfound || !oldgcfound) {
      this.log("MkvRuntime::ERROR Old GC/Memory Pool not found. Memory alerts will not work.");
    }
  }

  /**
   * Uses the extended format from the com.sun.management bean's last-collection data when it can.
   * Any unsupported bean or failure switches to the basic format, permanently for the whole
   * process. isOldGC is passed on to the recorder.
   */
  public void logGcInfo(GarbageCollectorMXBean bean, boolean isOldGC) {
    if (!GcMonitor.extendedInfoDisabled) {
      try {
        if (bean instanceof com.sun.management.GarbageCollectorMXBean) {
          com.sun.management.GarbageCollectorMXBean sunbean = (com.sun.management.GarbageCollectorMXBean) bean;

          final StringBuilder gcinfo = new StringBuilder();
          gcinfo.append("MkvRuntime::GCInfoExt GC {");
          gcinfo.append(bean.getName());
          gcinfo.append("} CollectionCount {");
          gcinfo.append(bean.getCollectionCount());
          gcinfo.append("} CollectionTime {");
          gcinfo.append(bean.getCollectionTime());

          long duration = 0;

          // getLastGcInfo is null until the collector has run once, and then duration stays 0.
          if (sunbean.getLastGcInfo() != null) {
            duration = sunbean.getLastGcInfo().getDuration();
            gcinfo.append("} StartTime {");
            gcinfo.append(sunbean.getLastGcInfo().getStartTime());
            gcinfo.append("} Duration {");
            gcinfo.append(duration);
          }

          gcinfo.append("}");

          long recoveredKBs = 0l;

          if (sunbean.getLastGcInfo() != null) {
            for (final String mpname : sunbean.getMemoryPoolNames()) {
              MemoryUsage mu_after = sunbean.getLastGcInfo().getMemoryUsageAfterGc().get(mpname);
              MemoryUsage mu_before = sunbean.getLastGcInfo().getMemoryUsageBeforeGc().get(mpname);
              if (mu_after != null && mu_before != null) {
                // Summed over the collector's pools in KiB. For example, 10,485,760 bytes used
                // before and 2,097,152 after adds 8,388,608 / 1024 = 8192. A pool that grows
                // during the collection lowers the sum, which can make it negative.
                recoveredKBs += (mu_before.getUsed() - mu_after.getUsed()) / 1024L;

                gcinfo.append(" MemoryPool {");
                gcinfo.append(mpname);
                gcinfo.append("} Committed {");
                gcinfo.append(mu_before.getCommitted() / 1024);
                gcinfo.append(' ');
                gcinfo.append(mu_after.getCommitted() / 1024);
                gcinfo.append("} Init {");
                gcinfo.append(mu_before.getInit() / 1024);
                gcinfo.append(' ');
                gcinfo.append(mu_after.getInit() / 1024);
                gcinfo.append("} Max {");
                gcinfo.append(mu_before.getMax() / 1024);
                gcinfo.append(' ');
                gcinfo.append(mu_after.getMax() / 1024);
                gcinfo.append("} Used {");
                gcinfo.append(mu_before.getUsed() / 1024);
                gcinfo.append(' ');
                gcinfo.append(mu_after.getUsed() / 1024);
                gcinfo.append("}");
              }
            }
          }

          // Collections with no last-collection data or a duration of 0 ms are not recorded.
          if (duration > 0)
            this.recorder.recordCollection(isOldGC, duration, recoveredKBs);
          this.log(gcinfo.toString());
          // The return skips the basic format after a successful extended log line.
          return;
        } else {
          log("MkvRuntime com.sun.management.GarbageCollectorMXBean unsupported: " + bean.getClass());
          GcMonitor.extendedInfoDisabled = true;
        }
      } catch (Throwable t) {
        logWithError("MkvRuntime::GCInfoExt failure {" + t.getMessage() + "} switching to MkvRuntime::GCInfo", t);
        GcMonitor.extendedInfoDisabled = true;
      }
    }
    // collecting the basic info about the GC
    final StringBuilder gcinfo = new StringBuilder();
    gcinfo.append("MkvRuntime::GCInfo GC {");
    gcinfo.append(bean.getName());
    gcinfo.append("} CollectionCount {");
    gcinfo.append(bean.getCollectionCount());
    gcinfo.append("} CollectionTime {");
    gcinfo.append(bean.getCollectionTime());
    gcinfo.append("}");
    // log the information about the pools handled by the garbage collector
    for (final String mpname : bean.getMemoryPoolNames()) {
      PoolUsageTracker mpinfo = poolInfos.get(mpname);
      if (mpinfo != null) {
        MemoryPoolMXBean pool = mpinfo.getPool();

        MemoryUsage mu_before = pool.getCollectionUsage();
        MemoryUsage mu_after = pool.getUsage();
        if (mu_before != null && mu_after != null) {
          gcinfo.append(" MemoryPool {");
          gcinfo.append(mpname);
          gcinfo.append("} CollectionUsageCount {");
          gcinfo.append(pool.getCollectionUsageThresholdCount());
          gcinfo.append("} Committed {");
          gcinfo.append(mu_before.getCommitted() / 1024);
          gcinfo.append(' ');
          gcinfo.append(mu_after.getCommitted() / 1024);
          gcinfo.append("} Init {");
          gcinfo.append(mu_before.getInit() / 1024);
          gcinfo.append(' ');
          gcinfo.append(mu_after.getInit() / 1024);
          gcinfo.append("} Max {");
          gcinfo.append(mu_before.getMax() / 1024);
          gcinfo.append(' ');
          gcinfo.append(mu_after.getMax() / 1024);
          gcinfo.append("} Used {");
          gcinfo.append(mu_before.getUsed() / 1024);
          gcinfo.append(' ');
          gcinfo.append(mu_after.getUsed() / 1024);
          gcinfo.append("}");
        }
      }
    }
    this.log(gcinfo.toString());
  }

  class GcListener implements NotificationListener {
    final NumberFormat decimalFormat = new DecimalFormat("#.##");

    final AtomicBoolean running = new AtomicBoolean(false);

    @Override
    public void handleNotification(Notification notification, Object handback) {
      // the notification itself is not used; all garbage collectors are polled instead
      for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
        CollectorTracker gcinfo = gcInfos.get(bean.getName());
        // The notification does not say which collector ran, so every collector is polled. Only
        // those for which updateCount returns true with their current count are handled.
        if (gcinfo != null && gcinfo.updateCount((bean.getCollectionCount()))) {
          final String oldpool = GcMonitor.oldGenPoolNames.get(bean.getName());

          // With GCTRACE=old, a young collector fails the second test and is not logged, but it is
          // still handled below.
          if (GcMonitor.this.enabled && (!GcMonitor.this.oldGenOnly || oldpool != null)) {
            GcMonitor.this.logGcInfo(bean, oldpool != null);
          }

          // Old collectors refresh the old pool's tracker and publish a major collection even when
          // logging is disabled. The boolean from checkUsageChanged is ignored; only its update of
          // the stored count and usage matters here.
          if (oldpool != null) {
            PoolUsageTracker mpinfo = poolInfos.get(oldpool);
            if (mpinfo != null) {
              mpinfo.checkUsageChanged(mpinfo.getPool());
            }

            recordCollection(bean);
          } else {
            // Every handled collector outside the old-generation map, such as a young collector,
            // writes this line each time it is handled.
            GcMonitor.this.log("MkvRuntime::MemoryPoolObserver - OldPool not found {" + bean.getName() + "}");
          }
        } else if (gcinfo == null) {
          GcMonitor.this.log("MkvRuntime::MemoryPoolObserver - GCInfo not found {" + bean.getName() + "}");
        }

      }
    }

  }

  /**
   * The listener is removed first, and only then are mkv and log cleared, so that no notification
   * is handled after the references are dropped.
   */
  public void stop() {
    MemoryMXBean mbean = ManagementFactory.getMemoryMXBean();
    if (mbean != null) {
      NotificationEmitter emitter = (NotificationEmitter) mbean;
      try {

        emitter.removeNotificationListener(this.listener);
      } catch (ListenerNotFoundException lnfe) {
        // Listener not found
      }
    }

    // Resetting deadlock monitor
    DeadlockMonitor.reset();

    // With these null, log(), logWithError and logException write nothing from now on.
    this.mkv = null;
    this.log = null;
  }

  public void recordCollection(GarbageCollectorMXBean bean) {
    this.recorder.publishMajorCollection(bean);
  }

  /**
   * Logs the pool's usage after its most recent collection. The usage fields are left out when
   * getCollectionUsage returns null. It is called once per tracked pool during registration, to
   * record the starting state.
   */
  public void logPoolUsage(MemoryPoolMXBean pool) {
    final MemoryUsage now_mu = pool.getCollectionUsage();
    final StringBuilder gcinfo = new StringBuilder();

    gcinfo.append("MkvRuntime::MemoryUsage MemoryPool {");
    gcinfo.append(pool.getName());
    gcinfo.append("} CollectionUsageCount {");
    gcinfo.append(pool.getCollectionUsageThresholdCount());
    gcinfo.append('}');
    if (now_mu != null) {
      gcinfo.append(" Committed {");
      gcinfo.append(now_mu.getCommitted() / 1024);
      gcinfo.append("} Init {");
      gcinfo.append(now_mu.getInit() / 1024);
      gcinfo.append("} Max {");
      gcinfo.append(now_mu.getMax() / 1024);
      gcinfo.append("} Used {");
      gcinfo.append(now_mu.getUsed() / 1024);
      gcinfo.append('}');
    }
    this.log(gcinfo.toString());
  }
}
