/*
 * Reports process metrics when nothing can be measured: memory, CPU time and its delta are zero,
 * the name is a placeholder and the pid is -1, while uptime counts from class loading.
 */
package com.selvolix.utils.stats;

public class FallbackProcessMetrics implements ProcessMetrics {
    private static final long startTime = System.currentTimeMillis();
    public FallbackProcessMetrics() {
    }

    @Override
    public long getTotalMemory() {
        return 0L;
    }
    
    @Override
    public long getUptime() {
        return System.currentTimeMillis() - startTime;
    }
    
    @Override
    public long getCpuTime() {
        return 0L;
    }
    
    
    @Override
    public long getCpuTimeDelta() {
        return 0L;
    }
    
    @Override
    public String getName() {
        return "n.a.";
    }
    
    
    @Override
    public long getPid() {
        return -1;
    }
}
