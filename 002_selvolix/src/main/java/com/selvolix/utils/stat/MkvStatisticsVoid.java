/*
 * Last-resort source that reports nothing useful: zeros, "n.a." and a pid of -1. Only uptime is
 * real, measured from when this class was initialized.
 */
package com.selvolix.utils.stat;

public class MkvStatisticsVoid implements MkvStatistics
{
    private static final long startime = System.currentTimeMillis();

    public long getGlobalMemory()
    {
        return 0;
    }
    
    public long getUpTime()
    {
        return System.currentTimeMillis() - startime;
    }

    public long getCpuTime()
    {
        return 0;
    }

    public long getDeltaCpuTime()
    {
        return 0;
    }
    
    public String getProcessName()
    {
        return "n.a.";
    }
    
    public long getPID()
    {
        // -1 matches the unknown-pid value used by the other sources.
        return -1;
    }
}
