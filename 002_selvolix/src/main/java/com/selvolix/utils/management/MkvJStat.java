/*
 * Reads the two garbage-collector time counters of a running JVM, chosen by process id, through
 * the jvmstat monitoring API, and converts them to milliseconds. The constructor attaches to the
 * target VM once and keeps both collector monitors and the tick frequency. Each getter then reads
 * the live counter value.
 */
package com.selvolix.utils.management;

import java.net.URISyntaxException;

import sun.jvmstat.monitor.Monitor;
import sun.jvmstat.monitor.MonitorException;
import sun.jvmstat.monitor.MonitoredHost;
import sun.jvmstat.monitor.MonitoredVm;
import sun.jvmstat.monitor.VmIdentifier;

class MkvJStat
{
    private final Monitor mEdenTime;
    private final Monitor moldTime;
    private final double frequency;
    
    MkvJStat(long pid) throws MonitorException, URISyntaxException
    {
        VmIdentifier vmId = new VmIdentifier(String.valueOf(pid));
        MonitoredHost monitoredHost = MonitoredHost.getMonitoredHost(vmId);
        MonitoredVm monitoredVm = monitoredHost.getMonitoredVm(vmId);

        mEdenTime = monitoredVm.findByName("sun.gc.collector.0.time");
        moldTime  = monitoredVm.findByName("sun.gc.collector.1.time");
        frequency =  ((Long) monitoredVm.findByName("sun.os.hrt.frequency").getValue()).longValue();
    }
    
    public Long getEdenGenTime() 
    {  
        // The division is done in double because frequency is a double, and the cast then
        // truncates. For example, 2,500,000 ticks at a frequency of 1,000,000,000 gives 2.5, which
        // is returned as 2 ms.
        return (long) ((Long) mEdenTime.getValue() * 1000 / frequency); 
    }

    public Long getOldGenTime()
    {
        return (long) ((Long) moldTime.getValue() * 1000 / frequency);
    }
}
