/*
 * Computes process CPU time as the sum of the ThreadMXBean's per-thread CPU times. An offset keeps
 * that total from decreasing. The constructor enables thread CPU timing if needed and then checks
 * that the timing is really per thread. If a sampler thread's own CPU time lies within this
 * thread's before and after readings, it restores the previous setting and throws IOException.
 * When thread CPU time is unsupported, construction still succeeds but every CPU reading is 0.
 */
package com.selvolix.utils.stats;

import com.selvolix.jni.NativeInfo;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;

public class ThreadCpuMetrics implements ProcessMetrics {
	class ThreadCpuSampler extends Thread {
		long cpuTime;

		@Override
		public void run() {
			synchronized (this) {
				cpuTime = threadBean.getCurrentThreadCpuTime();
			}
		}

		public final synchronized long getCpuTime() {
			return cpuTime;
		}
	}
    
	private final RuntimeMXBean runtimeBean = ManagementFactory
			.getRuntimeMXBean();
	private final ThreadMXBean threadBean = ManagementFactory
			.getThreadMXBean();

    /**
     * Stays 0 when NativeInfo cannot supply the machine memory.
     */
    private long totalMemory;
	private long pid = -1;
	private String name;
	private long lastTotalCpuTime;
	boolean cpuTimeSupported = false;
	private long accumulatedCpuTime;
	private long lastCpuTime;
	
	public ThreadCpuMetrics() throws IOException {
        try {
            totalMemory = NativeInfo.machineTotalMemory();
        }
        catch(Throwable t) {
            // noop
        }
        try {
            pid = NativeInfo.getPID();
        }
        catch(Throwable t) {
            try {
                pid = Integer.parseInt(runtimeBean.getName().split("@")[0]);
            }
            catch (Throwable t1) {
                // noop
            }
        }
		if (!threadBean.isThreadCpuTimeSupported()) {
			// noop
		}
		else {
			boolean wasEnabled = threadBean.isThreadCpuTimeEnabled();
			if (wasEnabled == false) {
				threadBean.setThreadCpuTimeEnabled(true);
			}
			long before = threadBean.getCurrentThreadCpuTime();
                    
			ThreadCpuSampler trun = new ThreadCpuSampler();
			trun.start();
			try {
				trun.join();
			}
			catch (InterruptedException e) {
			}
            long after = threadBean.getCurrentThreadCpuTime();
            // another thread's CPU time falling within this thread's range means the times are not per thread
			if (trun.getCpuTime() >= before && trun.getCpuTime() <= after) {
				if (wasEnabled == false) {
					threadBean.setThreadCpuTimeEnabled(false);
				}
				throw new IOException("Unsupported CPUTime");
			}
            else {
                cpuTimeSupported = true;
            }
		}
		name = runtimeBean.getName();
        // warmup the delta procedure
        getCpuTimeDelta();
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
		if(!cpuTimeSupported) {
			return 0L;
		}
		long res = accumulatedCpuTime;
		long[] ids = threadBean.getAllThreadIds();
		for (int i=0 ; i<ids.length; i++) {
			long id = ids[i];
			// Only positive thread ids are summed. A thread that has ended is no longer listed, so
			// its time leaves the sum.
			if (id > 0)
			{
				res += threadBean.getThreadCpuTime(id);
			}
		}
        // defend from backtime elapsed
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
