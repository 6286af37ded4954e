/*
 * Reports process metrics from the platform OperatingSystemMXBean and RuntimeMXBean. The
 * constructor checks that the bean's CPU time covers the whole process. It reads the value, has a
 * separate thread read it, and then reads it again. It throws IOException unless the other
 * thread's value lies between the two readings. SystemInfo.createStats relies on that exception to
 * fall back to another implementation.
 */
package com.selvolix.utils.stats;

import com.selvolix.jni.NativeInfo;
import com.sun.management.OperatingSystemMXBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

import javax.management.MBeanServerConnection;

public class OsProcessMetrics implements ProcessMetrics {
    /**
     * Takes one process CPU time reading on its own thread; run and getCpuTime both lock the
     * sampler, so the constructor sees the stored value.
     */
    class ProcessCpuSampler extends Thread {
        long cpuTime;
        @Override
        public void run() {
            synchronized(this) {
                cpuTime = osBean.getProcessCpuTime();
            }
        }
        public final synchronized long getCpuTime() {
            return cpuTime;
        }
    }
    private final RuntimeMXBean      runtimeBean  = ManagementFactory.getRuntimeMXBean();
    private final OperatingSystemMXBean osBean;
    private final long                  totalMemory;
    
    private long pid = -1;
    private long lastCpuTime;
    
    OsProcessMetrics() throws IOException {
        // The pid comes from NativeInfo when it works, otherwise from the part of the runtime name
        // before '@'; if both fail it stays -1.
        try {
            pid = NativeInfo.getPID();
        }
        catch (Throwable t) {
            try {
                pid = Integer.parseInt(runtimeBean.getName().split("@")[0]);
            }
            catch (Throwable t1) {
                // noop
            }
        }
        MBeanServerConnection server = ManagementFactory.getPlatformMBeanServer();
        osBean  = ManagementFactory.newPlatformMXBeanProxy(server, "java.lang:type=OperatingSystem", OperatingSystemMXBean.class);
        totalMemory = osBean.getTotalPhysicalMemorySize();
        long before = osBean.getProcessCpuTime();
        ProcessCpuSampler trun = new ProcessCpuSampler();
        trun.start();
        try {
            trun.join();
        }
        catch(InterruptedException e) {}
        long after = osBean.getProcessCpuTime();
        // the process CPU time read by another thread must lie within this thread's readings
        if(trun.getCpuTime() < before ||trun.getCpuTime() > after) {
            throw new IOException("Unsupported CPUTime");
        }
    }
    
    @Override
    public long getTotalMemory() {
        return totalMemory;
    }
    @Override
    public long getUptime() {
        return runtimeBean.getUptime();
    }
    @Override
    public long getCpuTime() {
        return osBean.getProcessCpuTime();
    }
    @Override
    public long getCpuTimeDelta() {
        // The first call only records a baseline and returns 0; later calls return the nanoseconds
        // since the previous call, e.g. 1200 then 1500 gives 300. A stored value of exactly 0
        // counts as no baseline.
        if(lastCpuTime != 0L) {
            long res = getCpuTime() - lastCpuTime;
            lastCpuTime += res;
            return res;
        }
        else {
            lastCpuTime = getCpuTime();
            return 0L;
        }
    }
    
    @Override
    public String getName() {
        return runtimeBean.getName();
    }
    @Override
    public long getPid() {
        return pid;
    }
}
