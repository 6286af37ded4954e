/*
 * Reads machine memory, pid and process CPU time through NativeInfo, and keeps the reported CPU
 * time from going backwards by adding any drop to an accumulated offset. The constructor takes a
 * first delta, so the next getCpuTimeDelta call measures from construction rather than from zero.
 */
package com.selvolix.utils.stats;

import com.selvolix.jni.NativeInfo;

public class NativeProcessMetrics implements ProcessMetrics {
    private static final long startTime = System.currentTimeMillis();
    private long totalMemory = NativeInfo.machineTotalMemory();
	private long pid = NativeInfo.getPID();
	private String name = "n.a.";

	private long lastTotalCpuTime;
    private long accumulatedCpuTime;
	private long lastCpuTime;
	
	public NativeProcessMetrics() {
		super();
        // warmup the delta procedure
        getCpuTimeDelta();
	}
	@Override
	public long getTotalMemory() {
		return totalMemory;
	}
	@Override
	public long getUptime() {
		return System.currentTimeMillis() - startTime;
	}
	@Override
	public long getCpuTime() {
		long res = accumulatedCpuTime;
        res += NativeInfo.cpuTime();
        // defend from backtime
		if ( res < lastCpuTime) {
			accumulatedCpuTime += lastCpuTime - res;
			res = lastCpuTime;
		}
        lastCpuTime = res;
		return res; 
	}
    
	@Override
	public long getCpuTimeDelta() {
		final long last = lastTotalCpuTime;
		lastTotalCpuTime = getCpuTime();
		return lastTotalCpuTime - last;
	}
    
	@Override
	public String getName() {
		return name;
	}
	@Override
	public long getPid() {
		return pid;
	}
}
