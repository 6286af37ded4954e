/*
 * Watches JVM memory after garbage collections and raises memory alerts to the platform. The
 * constructor reads amber and red percentage levels and the GCTRACE mode. It then registers a
 * listener on the MemoryMXBean, sets a 1-byte collection usage threshold on every eligible pool,
 * and records each pool and collector in two maps. On each notification the listener polls every
 * collector, traces those whose count changed, which feeds CustomStats. For old-generation
 * collectors whose pool usage changed, it compares heap use against the levels. release detaches
 * the listener and clears the platform and log references.
 */
package com.selvolix.utils.management;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvLog;
import com.selvolix.mkv.MkvProperties;
import com.selvolix.mkv.exceptions.MkvException;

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

public class JVMMonitor {
    /**
     * Keys identify old collectors and values name the pool each collects; the listener uses the
     * value to find the pool checked for alerts.
     */
    final static HashMap<String,String> oldgc;
    static {
        oldgc = new HashMap<String,String> ();
        /*
         * Known old generation collector names mapped to their memory pools.
         */
        oldgc.put ("G1 Old Generation","G1 Old Gen");
        oldgc.put ("MarkSweepCompact","Tenured Gen");
        oldgc.put ("PS MarkSweep","PS Old Gen");                            // parallel gc
        oldgc.put ("ConcurrentMarkSweep","CMS Old Gen");                    // cms
        oldgc.put ("Garbage collection optimized for short pausetimes Old Collector","Old Space");
        oldgc.put ("Garbage collection optimized for throughput Old Collector","Old Space");
        oldgc.put ("Garbage collection optimized for deterministic pausetimes Old Collector","Old Space");
    }

    /*
     * set to true if com.sun.management.GarbageCollectorMXBean is unsupported or its usage failed
     */
    static boolean disable_sunext = false;

    /**
     * Set once from GCTRACE: "old" traces only old collectors, "none" traces nothing, any other
     * value traces all.
     */
    private final boolean tracegc;

    private final boolean traceonlyold;

    /**
     * Pools that support collection usage thresholds, keyed by name; filled at registration and
     * read by the listener and by the standard trace.
     */
    ConcurrentHashMap<String,MPInfo> threshold_count = new ConcurrentHashMap<String,MPInfo> ();

    /**
     * Every collector by name with its last seen count, used to detect which collectors ran since
     * the previous notification.
     */
    ConcurrentHashMap<String,GCInfo> gc_count = new ConcurrentHashMap<String,GCInfo> ();

    private Mkv mkv;

    private MkvLog log;

    /**
     * Percent of maximum heap in use at or above which an alert is red; WARN_LEVEL is the amber
     * level, and both are overwritten from properties in the constructor.
     */
    private int ERR_LEVEL = 90;

    private int WARN_LEVEL = 80;

    private final MemoryPoolObserver notification_listener = new MemoryPoolObserver();

    private final CustomStats customStats;

    public JVMMonitor (Mkv mkv) {
        this.mkv = mkv;
        this.log = mkv.getLogManager().getLogFile("PSH");

        MkvProperties prop = mkv.getProperties();

        // Created first so that traces logged during registration can already feed collection
        // figures into the statistics table.
        customStats = new CustomStats(mkv);

        WARN_LEVEL = prop.getIntProperty("MEMORYALERT.AMBER");
        ERR_LEVEL = prop.getIntProperty("MEMORYALERT.RED");
        String filter = prop.getProperty("GCTRACE");

        // With amber above red every alert would already be red, so the pair falls back to 80 and
        // 90.
        if (WARN_LEVEL > ERR_LEVEL) {
            log ("MkvRuntime::Error Amber ("+WARN_LEVEL+") is greater than Red ("+ERR_LEVEL+") threshold. They have been reverted to default values (80 90)");
            WARN_LEVEL = 80;
            ERR_LEVEL = 90;
        }

        if (filter.equals ("old")) {
            tracegc = true;
            traceonlyold = true;
        } else if (filter.equals ("none")) {
            tracegc = false;
            traceonlyold = false;
        } else {
            tracegc = true;
            traceonlyold = false;
        }

        // Runs last because notifications can arrive as soon as the listener is added, and the
        // handler needs the levels, trace flags and customStats set above.
        registerHeapObservers();
    }

    private void log (String message) {
        if (log != null)
            log.add(message);
    }

    private void log (String message, Throwable t) {
        if (log != null)
            log.add(message, t);
    }

    /**
     * Unlike the other log helpers, this one looks the log up afresh and always prints the stack
     * trace to stderr, even with no log available.
     */
    private void log (Throwable e) {
        if (mkv != null) {
            MkvLog log = mkv.getLogManager().getLogFile("PSH");
            if (log != null)
                log.add("MkvRuntime", e);
        }
        e.printStackTrace();
    }

    private void registerHeapObservers () {
        /*
         * Register listener on the MemoryMXBean to be notified of memory usage.
         * There are two options available:
         * UsageThreshold is based on the used value of the memory pool after 
         * an object reachability analysis while the CollectionUsageThreshold is
         * based on the used value after a garbage collection occurs.
         * At the moment we are interested in garbage cycles only.
         */
        MemoryMXBean mbean = ManagementFactory.getMemoryMXBean();
        if (mbean != null) {
            NotificationEmitter emitter = (NotificationEmitter)mbean;
            // Added with no filter or handback, so every notification from the bean reaches
            // MemoryPoolObserver, which reads nothing from it.
            emitter.addNotificationListener(notification_listener, null, null);
            log ("MkvRuntime registered to MemoryMXBean");
        }

        /*
         * Track every memory pool supporting a CollectionUsageThreshold, note
         * whether an Old Generation pool exists, and set the threshold to the
         * minimum possible value.
         */

        boolean oldgenfound = false;
        boolean oldgcfound = false;

        for (MemoryPoolMXBean poolBean : ManagementFactory.getMemoryPoolMXBeans()) {
            // skip invalid pools and pools without collection usage threshold support
            if (!poolBean.isValid() || !poolBean.isCollectionUsageThresholdSupported())
                continue;

            // Each pool has its own try so a failure is printed and the loop continues; with the
            // threshold at 1 byte, any collection leaving data in the pool crosses it and raises a
            // notification.
            try {
                if (oldgc.containsValue(poolBean.getName()))
                    oldgenfound = true;

                /*
                 * Keep track of Memory Pools of interest.
                 */
                this.threshold_count.put(poolBean.getName(), new MPInfo(poolBean));
                /*
                 * The minimum possible value that can be set as threshold is 1 
                 * byte.
                 */
                poolBean.setCollectionUsageThreshold(1);

                log("MkvRuntime::CollectionUsageThreshold MemoryPool {" +
                    poolBean.getName()+"} Threshold {" +
                    poolBean.getCollectionUsageThreshold()+"}");

                traceMPinfo (poolBean);
            } catch(Throwable t) {
                t.printStackTrace();
            }
        }

        for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
            if (oldgc.containsKey(bean.getName()))
                oldgcfound = true;

            // The GCInfo snapshot sets the baseline count, so the listener only traces collectors
            // that ran after this point.
            this.gc_count.put(bean.getName(), new GCInfo(bean));

            // Logged for every collector whatever GCTRACE says; the extended path also passes any
            // positive last duration to customStats.
            traceGCinfo (bean, oldgc.containsKey(bean.getName()));
        }

        // Alerts need both an old collector listed in oldgc and a tracked pool named in its
        // values; if either is absent nothing triggers them.
        if (!oldgenfound || !oldgcfound)
            log ("MkvRuntime::ERROR Old GC/Memory Pool not found. Memory alerts will not work.");
    }

    /**
     * Only the extended path reports durations to CustomStats; disable_sunext is static, so once
     * it is set every monitor takes the standard path from then on.
     */
    public void traceGCinfo (GarbageCollectorMXBean bean, boolean isOldGC) {
        /*
         * Use the extended com.sun.management bean when available, otherwise
         * fall back to the standard GC information.
         */
        if (!disable_sunext)
            try {
                if (bean instanceof com.sun.management.GarbageCollectorMXBean) {
                    com.sun.management.GarbageCollectorMXBean sunbean = (com.sun.management.GarbageCollectorMXBean)bean;
                    StringBuilder gcinfo = new StringBuilder();

                    gcinfo.append("MkvRuntime::GCInfoExt GC {").append(bean.getName()).append("} CollectionCount {").append(bean.getCollectionCount()).append("} CollectionTime {").append(bean.getCollectionTime());
                    long duration = 0;
                    // getLastGcInfo is null when no collection information is available yet; then
                    // no duration or per-pool detail is added.
                    if (sunbean.getLastGcInfo() != null) {
                        duration = sunbean.getLastGcInfo().getDuration();
                        gcinfo.append("} StartTime {").append(sunbean.getLastGcInfo().getStartTime()).append("} Duration {").append(duration);
                    }
                    gcinfo.append("}");

                    long recoveredKBs = 0;

                    if (sunbean.getLastGcInfo() != null)
                        for (String mpname : sunbean.getMemoryPoolNames()) {
                            MemoryUsage mu_after = sunbean.getLastGcInfo().getMemoryUsageAfterGc().get(mpname);
                            MemoryUsage mu_before = sunbean.getLastGcInfo().getMemoryUsageBeforeGc().get(mpname);

                            if (mu_after == null || mu_before == null)
                                continue;
                            
                            // Bytes freed per pool are turned into KB before summing, e.g.
                            // 10485760 used before and 2097152 after adds 8192 KB; a pool that
                            // grew adds a negative amount.
                            recoveredKBs += (mu_before.getUsed() - mu_after.getUsed()) / 1024;

                            gcinfo.append(" MemoryPool {").append(mpname).
                                append("} Committed {").append(mu_before.getCommitted()/1024).append(' ').append(mu_after.getCommitted()/1024).
                                append("} Init {").append(mu_before.getInit()/1024).append(' ').append(mu_after.getInit()/1024).
                                append("} Max {").append(mu_before.getMax()/1024).append(' ').append(mu_after.getMax()/1024).
                                append("} Used {").append(mu_before.getUsed()/1024).append(' ').append(mu_after.getUsed()/1024).
                                append("}");

                        }

                    // Collections without a positive duration are logged but not counted in the
                    // statistics.
                    if (duration > 0) {
                        customStats.updateGCStats(isOldGC, duration, recoveredKBs);
                    }

                    log(gcinfo.toString());
                    // Returns so the standard trace below is not logged as well.
                    return;
                } else {
                    log("MkvRuntime com.sun.management.GarbageCollectorMXBean unsupported: "+bean.getClass());
                    disable_sunext = true;
                }
            } catch(Throwable t) {
                log("MkvRuntime::GCInfoExt failure {"+t.getMessage()+"} switching to MkvRuntime::GCInfo", t);
                disable_sunext = true;
            }

        /*
         * Here with com.sun.management.GarbageCollectorMXBean not available
         */
        {
            StringBuilder gcinfo = new StringBuilder();

            gcinfo.append("MkvRuntime::GCInfo GC {").append(bean.getName()).append("} CollectionCount {").append(bean.getCollectionCount()).append("} CollectionTime {").append(bean.getCollectionTime()).append("}");
            for (String mpname : bean.getMemoryPoolNames()) {
                // Only pools tracked at registration are described; other pools the collector
                // manages are left out.
                MPInfo mpinfo = this.threshold_count.get (mpname);
                if (mpinfo == null)
                    continue;

                MemoryPoolMXBean pool = mpinfo.getBean();
                // For each field the pool's last collection usage is logged first and its current
                // usage second.
                MemoryUsage mu_before = pool.getCollectionUsage();
                MemoryUsage mu_after = pool.getUsage();

                if (mu_before == null || mu_after == null)
                    continue;

                gcinfo.append(" MemoryPool {").append(mpname).
                    append("} CollectionUsageCount {").append(pool.getCollectionUsageThresholdCount()).
                    append("} Committed {").append(mu_before.getCommitted()/1024).append(' ').append(mu_after.getCommitted()/1024).
                    append("} Init {").append(mu_before.getInit()/1024).append(' ').append(mu_after.getInit()/1024).
                    append("} Max {").append(mu_before.getMax()/1024).append(' ').append(mu_after.getMax()/1024).
                    append("} Used {").append(mu_before.getUsed()/1024).append(' ').append(mu_after.getUsed()/1024).
                    append("}");
            }
            log(gcinfo.toString());
        }
    }

    public void traceMPinfo (MemoryPoolMXBean pool) {
        // The fields are only added when the pool has a collection usage to report.
        MemoryUsage now_mu = pool.getCollectionUsage();
        StringBuilder gcinfo = new StringBuilder();
        gcinfo.append("MkvRuntime::MemoryUsage MemoryPool {").append(pool.getName()).append("} CollectionUsageCount {").append(pool.getCollectionUsageThresholdCount()).append('}');
        if (now_mu != null) {
            gcinfo.append(" Committed {").append(now_mu.getCommitted()/1024).
                append("} Init {").append(now_mu.getInit()/1024).
                append("} Max {").append(now_mu.getMax()/1024).
                append("} Used {").append(now_mu.getUsed()/1024).append('}');
        }

        log(gcinfo.toString());
    }

    /*
     * Memory Alerts implementation based on the MemoryMXBean observer having a listener
     * with methods to handle the notification.
     */
    class MemoryPoolObserver implements NotificationListener {

        final NumberFormat pct_format = new DecimalFormat ("#.##");

        /**
         * True while an amber or red alert stands; the compareAndSet below sends the recovery
         * message only once per alert episode.
         */
        final AtomicBoolean alert_level = new AtomicBoolean(false);

        /*
         * One can query the MemoryMXBean to find out
         * the Memory Alert status being aware that
         * Green Status = UsageThreshold == false 
         *             && CollectionUsageThreshold == false
         *        AMBER/RED = UsageThreshold == true 
         *                 || CollectionUsageThreshold == true
         */       
        public void handleNotification(Notification notification, Object handback) {

            // Every collector is polled and only those whose count changed since the last poll go
            // on, so a collection is handled once even if several notifications arrive.
            for(GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
                GCInfo gcinfo = JVMMonitor.this.gc_count.get (bean.getName());
                if (gcinfo == null || !gcinfo.updateCollectionCount(bean.getCollectionCount()))
                    continue;

                String oldpool = JVMMonitor.oldgc.get (bean.getName());

                // Traced when tracing is on and either all collectors are traced or this one is
                // listed in oldgc.
                if (JVMMonitor.this.tracegc && (!JVMMonitor.this.traceonlyold || oldpool != null))
                    traceGCinfo (bean, oldpool != null);

                if (oldpool == null)
                    continue;

                MPInfo mpinfo = JVMMonitor.this.threshold_count.get(oldpool);
                // MPInfo returns true only when the pool's threshold count and its collection
                // usage both changed since its previous check, which filters repeat notifications
                // for one collection.
                if (mpinfo == null || !mpinfo.updateCollectionUsage(mpinfo.getBean()))
                    continue;

                mpinfo.getBean().getCollectionUsage();

                Runtime rtime = Runtime.getRuntime();
                // Uses whole-heap use from Runtime in KB, not the pool's figure: 800000 KB used of
                // a 1000000 KB maximum gives 80.0%, which meets an amber level of 80 and, being
                // below a red level of 90, sends 200.
                long MemSize = (rtime.totalMemory() - rtime.freeMemory())/1024;
                double MemPct = 100.0 * (double)MemSize / (double)(rtime.maxMemory()/1024);

                // Each qualifying old collection at or above amber sends the alert again; repeats
                // are not suppressed.
                if (MemPct >= WARN_LEVEL) {
                    alert_level.set(true);

                    String message = "Memory Info: Memory Low. "+
                        "Mem Usage {"+MemSize+"} Mem% {"+pct_format.format(MemPct)+
                        "}. Consider increasing JVM memory";

                    /*
                     * Notify the platform with the memory alert status.
                     */
                    sysMessage ((MemPct >= ERR_LEVEL) ? 100 : 200, message);
                                
                    log("MkvRuntime::"+message);
                } else if (alert_level.compareAndSet(true, false)) {

                    String message = "Memory Info: Memory OK. "+
                        "Mem Usage {"+MemSize+"} Mem% {"+pct_format.format(MemPct)+"}";

                    // Sent only on the way out of an alert, since compareAndSet succeeds only when
                    // the flag was true.
                    sysMessage (300, message);
                                
                    log ("MkvRuntime::"+message);
                }
            }
        }

        /**
         * Skipped after release has cleared mkv; a platform MkvException does not propagate into
         * the notification handler.
         */
        private void sysMessage (int sysErrorCode, String alert) {
            if (mkv != null)
                try {
                    mkv.getPlatform().sysMessage(sysErrorCode, alert);
                } catch (MkvException ignore) {
                }
        }
    }

    public void release () {
        MemoryMXBean mbean = ManagementFactory.getMemoryMXBean();
        if (mbean != null) {
            /*
             * Remove MemoryMXBean listener if registered.
             */
            NotificationEmitter emitter = (NotificationEmitter)mbean;
            try {
                // A listener that is not registered, e.g. on a second release, is ignored.
                emitter.removeNotificationListener(notification_listener);
            } catch (ListenerNotFoundException ignore) {}
        }
        // After these are cleared, log and sysMessage do nothing for any notification still being
        // handled.
        mkv = null;
        log = null;
    }
}
