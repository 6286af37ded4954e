/*
 * Watches JVM garbage collections and heap usage through the platform management beans, writes
 * trace lines to the PSH log and raises platform memory alerts. The constructor reads the amber
 * and red percentages and the GCTRACE filter and creates CustomStats. It then calls
 * registerHeapObservers, which subscribes MemoryPoolObserver to the MemoryMXBean, sets a one-byte
 * collection usage threshold on each valid pool that supports one, and records an MPInfo per such
 * pool and a GCInfo per collector. On each notification the observer rescans all collectors. For a
 * collector whose count changed it may trace through traceGCinfo, which also feeds durations into
 * CustomStats; for an old-generation collector it checks the mapped old pool and compares
 * whole-heap usage with the thresholds. release undoes the subscription and clears mkv and log.
 */
package com.selvolix.utils.management;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvLog;
import com.selvolix.mkv.MkvPlatform;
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

public class JVMMonitor 
{
    private Mkv mkv;
    private MkvLog log;
    /**
     * These defaults are replaced in the constructor by MEMORYALERT.RED and MEMORYALERT.AMBER, and
     * are restored only when amber exceeds red.
     */
    private int ERR_LEVEL=90;
    private int WARN_LEVEL=80;
    /**
     * Derived from GCTRACE: "old" traces only old-generation collectors, "none" traces nothing,
     * and any other value traces all collectors.
     */
    private final boolean tracegc;
    private final boolean traceonlyold;

    // Old-generation collector name -> old-generation memory pool name
    final static HashMap<String,String> oldgc = new HashMap<String,String>();
    /**
     * The map is read both ways: keys identify old-generation collectors, values identify their
     * pools, and three collector names share the pool name Old Space.
     */
    static
    {
        oldgc.put("G1 Old Generation", "G1 Old Gen");
	oldgc.put("MarkSweepCompact","Tenured Gen");
	oldgc.put("PS MarkSweep","PS Old Gen");
	oldgc.put("ConcurrentMarkSweep","CMS Old Gen");
        oldgc.put("Garbage collection optimized for short pausetimes Old Collector", "Old Space");
        oldgc.put("Garbage collection optimized for throughput Old Collector", "Old Space");
        oldgc.put("Garbage collection optimized for deterministic pausetimes Old Collector", "Old Space");
    }
    /**
     * Static, so once any monitor finds the extended bean unusable, every later traceGCinfo call
     * in the JVM uses the basic format.
     */
    static boolean disable_sunext=false;

    /**
     * Maps pool name to MPInfo and is filled only for valid pools that support a collection usage
     * threshold. Both the basic trace path and the observer look pools up here, so other pools are
     * never traced or checked.
     */
    ConcurrentHashMap<String,MPInfo> threshold_count = new ConcurrentHashMap<String,MPInfo>();
    /**
     * Maps collector name to GCInfo, with one entry per collector seen at registration; the
     * observer ignores any collector missing here.
     */
    ConcurrentHashMap<String,GCInfo> gc_count = new ConcurrentHashMap<String,GCInfo>();
    private final MemoryPoolObserver notification_listener = new MemoryPoolObserver();
    private final CustomStats       customStats;

    public JVMMonitor(Mkv mkv)
    {
        this.mkv = mkv;
        this.log = mkv.getLogManager().getLogFile("PSH");
        MkvProperties prop = mkv.getProperties();
        // customStats must exist before registerHeapObservers runs, because the startup
        // traceGCinfo calls there forward durations to it.
        customStats = new CustomStats(mkv);
        WARN_LEVEL = prop.getIntProperty("MEMORYALERT.AMBER");
        ERR_LEVEL = prop.getIntProperty("MEMORYALERT.RED");
        String filter = prop.getProperty("GCTRACE");
        // Equal values pass; amber 95 with red 90 is reverted to 80 and 90.
        if ( WARN_LEVEL>ERR_LEVEL )
        {
            log("MkvRuntime::Error Amber ("+WARN_LEVEL+") is greater than Red ("+ERR_LEVEL+") threshold. They have been reverted to default values (80 90)");
            WARN_LEVEL=80;
            ERR_LEVEL=90;
        }

        if ( filter.equals("old") )
        {
            tracegc=true;
            traceonlyold=true;
        }
        else if ( filter.equals("none") )
        {
            tracegc=false;
            traceonlyold=false;
        }
        else
        {
            tracegc=true;
            traceonlyold=false;
        }

        registerHeapObservers();            

    }

    private void log(String message)
    {
        if ( log!=null )
            log.add(message);
    }
    private void log(String message, Throwable t)
    {
        if ( log!=null )
            log.add(message,t);
    }
    /**
     * Looks the PSH log up again instead of using the field, and prints the stack trace to
     * standard error even when mkv is null.
     */
    private void log(Throwable e)
    {
        if ( mkv!=null )
        {
            MkvLog log = mkv.getLogManager().getLogFile("PSH");
            if ( log!=null )
                log.add("MkvRuntime",e);
        }
        e.printStackTrace();
    }

    private void registerHeapObservers() 
    {

        boolean oldgenfound = false;
        boolean oldgcfound = false;
            
        MemoryMXBean mbean = ManagementFactory.getMemoryMXBean();
        if (mbean != null)
        {
            // The platform MemoryMXBean implements NotificationEmitter, so the cast holds; a null
            // filter delivers every notification type to the observer.
            NotificationEmitter emitter = (NotificationEmitter) mbean;
            emitter.addNotificationListener(this.notification_listener, null, null);
            log("MkvRuntime registered to MemoryMXBean");
        }

            
        for (final MemoryPoolMXBean poolBean : ManagementFactory.getMemoryPoolMXBeans()) 
        {
            if (poolBean.isValid() && poolBean.isCollectionUsageThresholdSupported()) 
            {
                try
                {
                    if ( oldgc.containsValue(poolBean.getName()) ) 
                        oldgenfound = true;
                    // The pool is recorded before its threshold is set, so a pool whose setter
                    // throws still appears in threshold_count.
                    threshold_count.put(poolBean.getName(),new MPInfo(poolBean));
                    // A one-byte threshold is exceeded by any collection that leaves data in the
                    // pool, so the notifications act as a per-collection wake-up for the observer
                    // rather than as a real limit.
                    poolBean.setCollectionUsageThreshold(1L);
                    log(  "MkvRuntime::CollectionUsageThreshold MemoryPool {" + poolBean.getName() + "} Threshold {" + poolBean.getCollectionUsageThreshold() +"}" );
                    traceMPinfo(poolBean);
                }
                catch ( Throwable t )
                {
                    t.printStackTrace();
                }
          }
       }
       for ( final GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans() )
       {
	   if ( oldgc.containsKey( bean.getName() ) )
           {
               oldgcfound = true;
           }
           // Every collector is recorded and traced once at startup; isOldGC is true only for
           // names among the oldgc keys.
           gc_count.put( bean.getName(), new GCInfo(bean) );
           traceGCinfo( bean, oldgc.containsKey( bean.getName() ) );
       }
       // Alerts need both an old collector and an old pool named in the map; without either, the
       // observer never reaches the memory check.
       if ( !oldgenfound || !oldgcfound )
           log( "MkvRuntime::ERROR Old GC/Memory Pool not found. Memory alerts will not work." );
    }

    /**
     * Tries the extended bean first and returns after logging it; if the bean is of another type
     * or anything throws, disable_sunext is set and the basic line below is built. Only the
     * extended path passes durations above zero to CustomStats. So with the basic format, or with
     * GCTRACE none outside the startup trace, CustomStats receives no collection counts.
     */
    public void traceGCinfo(GarbageCollectorMXBean bean,boolean isOldGC) 
    {

        // TRY extended info
        if ( !disable_sunext )
        try 
        {
            if ( bean instanceof com.sun.management.GarbageCollectorMXBean )
            {
                final com.sun.management.GarbageCollectorMXBean sunbean = (com.sun.management.GarbageCollectorMXBean) bean;
                StringBuilder gcinfo = new StringBuilder();
                gcinfo.append("MkvRuntime::GCInfoExt GC {");
                gcinfo.append(bean.getName());
                gcinfo.append("} CollectionCount {");
                gcinfo.append(bean.getCollectionCount());
                gcinfo.append("} CollectionTime {");
                gcinfo.append(bean.getCollectionTime());
                // Last-collection details are absent until the collector has run once; in that
                // case the line stops after CollectionTime.
                if ( sunbean.getLastGcInfo() != null )
                {
                    long duration = sunbean.getLastGcInfo().getDuration();
                    if(duration > 0)
			customStats.updateGCStats(isOldGC, duration);
                    gcinfo.append("} StartTime {");
                    gcinfo.append(sunbean.getLastGcInfo().getStartTime());
                    gcinfo.append("} Duration {");
                    gcinfo.append(duration);
                }
                gcinfo.append("}");
                if(sunbean.getLastGcInfo() != null)
                    for(String mpname:sunbean.getMemoryPoolNames())
                    {
                        // A pool's before and after figures are logged in kilobytes only when both
                        // maps hold that pool.
                        MemoryUsage mu_after = sunbean.getLastGcInfo().getMemoryUsageAfterGc().get(mpname);
                        MemoryUsage mu_before = sunbean.getLastGcInfo().getMemoryUsageBeforeGc().get(mpname);
                        if(mu_after!=null && mu_before!=null)
                        {
                            gcinfo.append(" MemoryPool {");
                            gcinfo.append(mpname);
                            gcinfo.append("} Committed {");
                            gcinfo.append(mu_before.getCommitted() / 1024L );
                            gcinfo.append(' ');
                            gcinfo.append(mu_after.getCommitted() / 1024L );
                            gcinfo.append("} Init {");
                            gcinfo.append(mu_before.getInit() / 1024L );
                            gcinfo.append(' ');
                            gcinfo.append(mu_after.getInit() / 1024L );
                            gcinfo.append("} Max {");
                            gcinfo.append(mu_before.getMax() / 1024L );
                            gcinfo.append(' ');
                            gcinfo.append(mu_after.getMax() / 1024L );
                            gcinfo.append("} Used {");
                            gcinfo.append(mu_before.getUsed() / 1024L);
                            gcinfo.append(' ');
                            gcinfo.append(mu_after.getUsed() / 1024L);
                            gcinfo.append("}");
                        }
                    }
                log(gcinfo.toString());
                return;
            }
            else
            {
              log("MkvRuntime com.sun.management.GarbageCollectorMXBean unsupported: "+bean.getClass() );
              disable_sunext=true;
            }
        }
        catch ( Throwable t )
        {
           log("MkvRuntime::GCInfoExt failure {"+t.getMessage()+"} switching to MkvRuntime::GCInfo",t);
           disable_sunext=true;
        }


        StringBuilder gcinfo = new StringBuilder();
        gcinfo.append("MkvRuntime::GCInfo GC {");
        gcinfo.append(bean.getName());
        gcinfo.append("} CollectionCount {");
        gcinfo.append(bean.getCollectionCount());
        gcinfo.append("} CollectionTime {");
        gcinfo.append(bean.getCollectionTime());
        gcinfo.append("}");
        // With no per-collection snapshot, the basic path pairs each pool's collection usage with
        // its current usage, and only for pools registered in threshold_count.
        for(String mpname:bean.getMemoryPoolNames())
        {
          MPInfo mpinfo = threshold_count.get(mpname);
          if ( mpinfo != null )
          {
            final MemoryPoolMXBean pool = mpinfo.getBean();
            final MemoryUsage mu_before = pool.getCollectionUsage();
            final MemoryUsage mu_after = pool.getUsage();
            if(mu_before!=null && mu_after!=null)
            {
                gcinfo.append(" MemoryPool {");
                gcinfo.append(mpname);
                gcinfo.append("} CollectionUsageCount {");
                gcinfo.append(pool.getCollectionUsageThresholdCount());
                gcinfo.append("} Committed {");
                gcinfo.append(mu_before.getCommitted() / 1024L );
                gcinfo.append(' ');
                gcinfo.append(mu_after.getCommitted() / 1024L );
                gcinfo.append("} Init {");
                gcinfo.append(mu_before.getInit() / 1024L );
                gcinfo.append(' ');
                gcinfo.append(mu_after.getInit() / 1024L );
                gcinfo.append("} Max {");
                gcinfo.append(mu_before.getMax() / 1024L );
                gcinfo.append(' ');
                gcinfo.append(mu_after.getMax() / 1024L );
                gcinfo.append("} Used {");
                gcinfo.append(mu_before.getUsed() / 1024L);
                gcinfo.append(' ');
                gcinfo.append(mu_after.getUsed() / 1024L);
                gcinfo.append("}");
            }
          }
        }
        log(gcinfo.toString());
    }

    /**
     * Called once per registered pool at startup; when getCollectionUsage returns null, the line
     * carries only the pool name and the threshold count.
     */
    public void traceMPinfo(MemoryPoolMXBean pool) 
    {
        final MemoryUsage now_mu = pool.getCollectionUsage();
        final long usage_count = pool.getCollectionUsageThresholdCount();
        StringBuilder gcinfo = new StringBuilder();

        gcinfo.append("MkvRuntime::MemoryUsage MemoryPool {");
        gcinfo.append(pool.getName());
        gcinfo.append("} CollectionUsageCount {");
        gcinfo.append(usage_count);
        gcinfo.append('}');
        if ( now_mu != null )
        {
            gcinfo.append(" Committed {");
            gcinfo.append(now_mu.getCommitted()/1024L);
            gcinfo.append("} Init {");
            gcinfo.append(now_mu.getInit()/1024L);
            gcinfo.append("} Max {");
            gcinfo.append(now_mu.getMax()/1024L);
            gcinfo.append("} Used {");
            gcinfo.append(now_mu.getUsed()/ 1024L);
            gcinfo.append('}');
        }
        log(gcinfo.toString());
    }

    /**
     * Ignores the notification's contents and uses it only as a trigger to poll every collector's
     * count.
     */
    class MemoryPoolObserver implements NotificationListener 
    {
        final NumberFormat pct_format = new DecimalFormat("#.##");
        /**
         * True while the last memory check was at or above amber, so the Memory OK message is sent
         * once per recovery rather than after every calm collection.
         */
        final AtomicBoolean alert_level = new AtomicBoolean(false);

        @Override
        public void handleNotification(Notification notification, Object handback) 
        {

            for ( final GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans() )
            {
                final GCInfo   gcinfo = gc_count.get(bean.getName());
                // Collectors not recorded at registration are skipped, as are those whose
                // GCInfo.updateCollectionCount returns false.
                if (gcinfo!=null && gcinfo.updateCollectionCount(bean.getCollectionCount()))
                {
                    final String oldpool = oldgc.get(bean.getName());
                    // An old collector is traced when GCTRACE is old or all; other collectors are
                    // traced only under all.
                    if ( tracegc && (!traceonlyold || oldpool!=null) )
                        traceGCinfo( bean, oldpool!=null );
                    if (oldpool!=null)
                    {
                        final MPInfo mpinfo = threshold_count.get(oldpool);
                        if (mpinfo != null)
                        {
                            // The heap check runs only when the old pool's
                            // MPInfo.updateCollectionUsage returns true.
                            if (mpinfo.updateCollectionUsage(mpinfo.getBean())) 
                            {
                                mpinfo.getBean().getCollectionUsage();
                                final Runtime rtime = Runtime.getRuntime();
                                // The percentage uses whole-heap Runtime figures, not just the old
                                // pool. With 1,000,000 KB total, 150,000 KB free and a 1,000,000
                                // KB max, MemSize is 850,000 and MemPct is 85, which sends a
                                // warning at amber 80 and red 90; at 92 the code becomes
                                // SYS_ERROR_code.
                                final long MemSize = (rtime.totalMemory() - rtime.freeMemory()) / 1024L;
                                final double MemPct = 100.0 * MemSize / (rtime.maxMemory() / 1024L);
                                if (MemPct >= WARN_LEVEL) 
                                {
                                    alert_level.set(true);
                                    String message = "Memory Info: Memory Low. Mem Usage {" + MemSize + "} Mem% {" + pct_format.format(MemPct) + "}. Consider increasing JVM memory";
                                    sysMessage(MemPct >= ERR_LEVEL ? MkvPlatform.SYS_ERROR_code : MkvPlatform.SYS_WARNING_code, message);
                                    log("MkvRuntime::" + message);
                                }
                                else if ( alert_level.compareAndSet(true, false) )
                                {
                                    String message = "Memory Info: Memory OK. Mem Usage {" + MemSize + "} Mem% {" + pct_format.format(MemPct) + "}";
                                    sysMessage(MkvPlatform.SYS_MESSAGE_code, message);
                                    log("MkvRuntime::" + message);
                                }
                            }
                        }
                    }
                }
            }
        }

	/**
	 * Does nothing once release has cleared mkv, and swallows an MkvException from the platform so
	 * a failed alert cannot stop notification handling.
	 */
	private void sysMessage(int sysErrorCode, String alert) {
            if (mkv != null)
            {
                try {
                    mkv.getPlatform().sysMessage(sysErrorCode,alert);
                } catch (MkvException e) {
                }
            }
	}
    }

    /**
     * A second call finds no listener and the exception is ignored, so repeated release is
     * harmless; clearing mkv and log then turns later log and sysMessage calls into no-ops.
     */
    public void release()
    {

        final MemoryMXBean mbean = ManagementFactory.getMemoryMXBean();
        if (mbean != null)
        {
            final NotificationEmitter emitter = (NotificationEmitter) mbean;
            try {
                 emitter.removeNotificationListener(this.notification_listener);
            } catch (ListenerNotFoundException ex) {
            }
        }
        mkv = null;
        log = null;
    }
}
