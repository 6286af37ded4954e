/*
 * Gets process statistics from the extended operating-system bean, reached through a proxy on the
 * platform MBean server, which reports whole-process CPU time and physical memory directly. The
 * constructor finds the pid in the same way as the other sources. It then checks the process CPU
 * counter from a helper thread and throws IOException if the check fails, so the factory falls
 * back. getDeltaCpuTime keeps its own baseline in last_delta.
 */
package com.selvolix.utils.stat;

import com.selvolix.jni.NativeInfo;
import com.sun.management.OperatingSystemMXBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

import javax.management.MBeanServerConnection;

public class MkvStatistics15sunext implements MkvStatistics
{
    private final RuntimeMXBean rtime =  ManagementFactory.getRuntimeMXBean();
    private final OperatingSystemMXBean sunOperatingSystemMXBean;

    private final long globalMemory;
    private long pid = -1;
    
    class CPUTimeTest extends Thread
    {
        long sampledTime;
        
        public void run()
        {
            synchronized (this) 
            {
                sampledTime = sunOperatingSystemMXBean.getProcessCpuTime();
            }
        }

        public synchronized final long getSampledTime()
        {
            return sampledTime;
        }
    }

    /**
     * Package-private, so within this package it is created through the factory's fallback chain.
     */
    MkvStatistics15sunext() throws IOException
    {
        try{
            this.pid = NativeInfo.getPID(); 
        }
        catch(Throwable t1)
        {
            try
            {
                this.pid = Integer.parseInt(rtime.getName().split("@")[0]);
            }
            catch (Throwable t2)
            {
              // ignore this
            }
        }
       
        MBeanServerConnection server = ManagementFactory.getPlatformMBeanServer();
        sunOperatingSystemMXBean = ManagementFactory.newPlatformMXBeanProxy(server, 
                ManagementFactory.OPERATING_SYSTEM_MXBEAN_NAME, OperatingSystemMXBean.class);
        
        this.globalMemory = sunOperatingSystemMXBean.getTotalPhysicalMemorySize();
       
        // the process CPU time sampled in another thread must lie between the two samples taken here
        long before = sunOperatingSystemMXBean.getProcessCpuTime();
        CPUTimeTest trun = new CPUTimeTest(); 
        trun.start();
        try{
            trun.join();
        }
        catch(InterruptedException ie)
        {
            //ignore
        }
        long after = sunOperatingSystemMXBean.getProcessCpuTime();
        // A process-wide counter read by the helper thread must fall inside this thread's
        // before-to-after window. For example, before 40 ms, sample 41 ms and after 42 ms is
        // accepted.
        if (trun.getSampledTime() >= before && trun.getSampledTime() <= after)
        {
            return ;
        }
        
        throw new IOException("Unsupported CPUTime");
    }
    
    public long getGlobalMemory()
    {
        return this.globalMemory;
    }
    
    public long getUpTime()
    {
        return this.rtime.getUptime();
    }

    public long getCpuTime()
    {
        return sunOperatingSystemMXBean.getProcessCpuTime();
    }

    /**
     * A value of zero means no baseline yet.
     */
    private long last_delta;

    public long getDeltaCpuTime()
    {
        // The first call stores the current reading and returns 0. Later calls return the
        // difference and move the baseline forward: a baseline of 100 and a reading of 130 return
        // 30 and leave 130.
        if (last_delta != 0)
        {
            long res = (getCpuTime() - last_delta);
            last_delta +=res;
            return res;
        }

        last_delta = getCpuTime();
        return 0;
    }
    
    public String getProcessName()
    {
        return this.rtime.getName();
    }
    
    public long getPID() 
    {
        return this.pid;
    }
}
