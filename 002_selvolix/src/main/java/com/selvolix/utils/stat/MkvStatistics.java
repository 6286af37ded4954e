/*
 * Common contract for a process statistics source: memory, uptime, CPU time, process name and id.
 */
package com.selvolix.utils.stat;

public interface MkvStatistics
{
    public long getGlobalMemory() ;
    public long getUpTime();
    public long getCpuTime();
    public long getDeltaCpuTime();
    public String getProcessName() ;
    public long getPID();
}
