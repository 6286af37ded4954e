package com.selvolix.utils.stats;

/**
 * Provides the metrics for the current java process. The implementation may
 * differ depending on the Java Virtual Machine version.
 */
public interface ProcessMetrics {
	/**
	 * @return the total amount of <i>physical</i> memory (RAM) available in the
	 *         system, expressed in bytes
	 */
	public long getTotalMemory();
	/**
	 * @return the uptime of this process
	 */
	public long getUptime();
	/**
	 * @return the amount of <i>CPU</i> time used by this process which is
	 *         defined as a sum of all CPU times in all threads of the process.
	 *         The result is expressed in nanoseconds
	 */
	public long getCpuTime();
	/**
	 * @return the difference between the CPU time collected now and the CPU
	 *         time collected at the previous invocation. Useful when a
	 *         component wants to show the CPU time used since the last
	 *         invocation.
	 */
	public long getCpuTimeDelta();
	/**
	 * @return the name of this process. The format of this info depends on the
	 *         real implementation of this interface
	 */
	public String getName();
	/**
	 * @return the OS pid of the current process. If the information it is not
	 *         available -1 is returned
	 */
	public long getPid();
}
