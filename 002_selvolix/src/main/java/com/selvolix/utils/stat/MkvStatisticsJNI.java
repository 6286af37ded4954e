/*
 * Takes memory, pid and CPU time from the native helper. The constructor lets native failures
 * propagate, so the factory drops to the void source. It also primes the delta baseline.
 */
package com.selvolix.utils.stat;

import com.selvolix.jni.NativeInfo;

public class MkvStatisticsJNI implements MkvStatistics
{
    /**
     * Set when this class is initialized, so uptime counts from that moment rather than from JVM
     * start.
     */
    private static final long startime = System.currentTimeMillis();
    private long globalMemory; 
    private long pid;
    private String processName = "n.a.";

    private long lastCpuTime;
    
    public MkvStatisticsJNI()
    {   
        this.globalMemory = NativeInfo.machineTotalMemory();
        this.pid = NativeInfo.getPID();
        this.getDeltaCpuTime();
    }
    
    public long getGlobalMemory()
    {
        return this.globalMemory;
    }
    
    public long getUpTime()
    {
        return System.currentTimeMillis() - startime;
    }

    // keeps the reported CPU time from ever going backwards
    
    private long delta;
    private long last_delta;
    
    public long getCpuTime()
    {
        long res = delta;
        res += NativeInfo.cpuTime();        
    
        // Same clamp as the per-thread source: if the native call reports 900 after 1000 was
        // returned, delta grows by 100 and 1000 is returned.
        if (res < last_delta)
        {
            delta += (last_delta - res);
            res = last_delta;
        }
        
        last_delta = res;
        return res;
    }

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
