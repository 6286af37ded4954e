/*
 * Builds process statistics from the standard management beans, and approximates process CPU time
 * by summing the CPU time of all live threads. The constructor gets machine memory and the pid
 * from the native helper. Then it checks that thread CPU time is truly per thread, and throws
 * IOException if it is not, so the factory can try another source. Last, it primes getDeltaCpuTime
 * so that a caller's first call reports the change since construction.
 */
package com.selvolix.utils.stat;

import com.selvolix.jni.NativeInfo;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;

public class MkvStatistics15 implements MkvStatistics
{
    private final RuntimeMXBean rtime =  ManagementFactory.getRuntimeMXBean();
    private final ThreadMXBean t = ManagementFactory.getThreadMXBean();

    private long globalMemory;
    /**
     * Stays -1 when both the native lookup and the runtime-name parse fail.
     */
    private long pid = -1;
    private String processName;
    private long lastCpuTime;
    /**
     * Set only after the per-thread check passes; while false, getCpuTime reports 0.
     */
    boolean hasTimings = false;
    
    /**
     * Records the CPU time of its own thread so the constructor can compare it with the
     * constructing thread's readings.
     */
    class CPUTimeTest extends Thread
    {
        long sampledTime;
        
        public void run()
        {
            synchronized (this) 
            {
                sampledTime = t.getCurrentThreadCpuTime();
            }
        }

        public synchronized final long getSampledTime()
        {
            return sampledTime;
        }
    }

    public MkvStatistics15() throws IOException
    {
        try 
        {
            this.globalMemory = NativeInfo.machineTotalMemory();
        }
        catch(Throwable t1)
        {
            // ignore
        }
        
        try{
            this.pid = NativeInfo.getPID(); 
        }
        catch(Throwable t1)
        {
            try
            {
                // The runtime name usually has the form pid@host, so "4321@box" yields 4321. A
                // name that does not parse leaves pid at -1.
                this.pid = Integer.parseInt(rtime.getName().split("@")[0]);
            }
            catch (Throwable t2)
            {
                // ignore
            }
        }
       
        // 
        // CPU Timings not supported on several platforms:
        // if the CPU time sampled in another thread lies within this
        // thread's CPU time, it is not really per-thread.
        //
     
        if(t.isThreadCpuTimeSupported())
        {
            boolean wasEnabled = t.isThreadCpuTimeEnabled();
            if (!wasEnabled)
                t.setThreadCpuTimeEnabled(true);
            
            long before = t.getCurrentThreadCpuTime();
            CPUTimeTest trun = new CPUTimeTest(); 
            trun.start();
    
            try
            {
                trun.join();
            }
            catch(InterruptedException ie)
            {
                //ignore
            }
            
            long after = t.getCurrentThreadCpuTime();
            
            // If the other thread's reading falls between this thread's before and after readings,
            // the counter is evidently shared rather than per thread. For example, before 10 ms,
            // sample 12 ms and after 12 ms is rejected. Timing is switched back off only if it was
            // off on entry.
            if (trun.getSampledTime() >= before && trun.getSampledTime() <= after)
            {
                if (!wasEnabled)
                    t.setThreadCpuTimeEnabled(false);
                
                throw new IOException("Unsupported CPUTime");
            }
            
            this.hasTimings = true;
        }
        
        this.processName = this.rtime.getName();
        // Sets lastCpuTime as the baseline for the first external getDeltaCpuTime call.
        this.getDeltaCpuTime();
    }
    
    public long getGlobalMemory()
    {
        return this.globalMemory;
    }
    
    public long getUpTime()
    {
        return this.rtime.getUptime();
    }

    /**
     * delta is the correction added so the total never decreases when threads end and their time
     * drops out of the sum; last_delta is the last total returned.
     */
    private long delta;
    private long last_delta;
    
    public long getCpuTime()
    {
        if (!hasTimings) return 0;

        long res = delta;
        long[] ids = this.t.getAllThreadIds();
        for (int i = 0 ; i < ids.length ; i ++)
        {
            long id = ids[i];
            // Threads that have ended report -1 from getThreadCpuTime, which lowers the raw sum;
            // the clamp below absorbs that drop.
            if (id > 0)
                res += this.t.getThreadCpuTime(id);
        }

        // Example: the last total was 500, threads exit, and the raw sum falls to 300. delta grows
        // by 200 and 500 is returned; a later raw sum of 350 then reports 550.
        if (res < last_delta)
        {
            delta += (last_delta - res);
            res = last_delta;
        }
        
        last_delta = res;
        return res;
    }

    /**
     * Returns the growth since the previous call, or since construction on the first external
     * call.
     */
    public long getDeltaCpuTime()
    {
        long last = this.lastCpuTime;
        this.lastCpuTime = this.getCpuTime();
        return this.lastCpuTime - last;
    }
    
    public String getProcessName()
    {
        return this.processName;
    }
    
    public long getPID() 
    {
        return this.pid;
    }
}
