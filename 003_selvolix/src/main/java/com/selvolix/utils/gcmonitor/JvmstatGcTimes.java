package com.selvolix.utils.gcmonitor;

import java.net.URISyntaxException;

import sun.jvmstat.monitor.Monitor;
import sun.jvmstat.monitor.MonitorException;
import sun.jvmstat.monitor.MonitoredHost;
import sun.jvmstat.monitor.MonitoredVm;
import sun.jvmstat.monitor.VmIdentifier;

/**
 * Class which can collect GC times from a target using Jvmstat.
 */
class JvmstatGcTimes {

    private final Monitor collector0Time;
    private final Monitor collector1Time;
    private final double hrtFrequency;

    /**
     * Constructor.
     * @param pid the process id whose statistics need to be tracked.
     * @throws URISyntaxException Thrown when the PID does not form a valid VM identifier.
     * @throws MonitorException Thrown when the requested process can't be found.
     */
    @SuppressWarnings("restriction")
    JvmstatGcTimes(final long pid) throws MonitorException, URISyntaxException {
        // Attaches through jvmstat to the process with this pid; the counters are read live on
        // each call.
        final VmIdentifier vmId = new VmIdentifier(String.valueOf(pid));
        final MonitoredHost monitoredHost = MonitoredHost.getMonitoredHost(vmId);
        final MonitoredVm monitoredVm = monitoredHost.getMonitoredVm(vmId);
        this.collector0Time = monitoredVm.findByName("sun.gc.collector.0.time");
        this.collector1Time = monitoredVm.findByName("sun.gc.collector.1.time");
        // Ticks per second of the high-resolution counter that the collector time counters use.
        this.hrtFrequency = (Long) monitoredVm.findByName("sun.os.hrt.frequency").getValue();
    }

    /**
     * Calculates and returns the time of collector0 in milliseconds.
     * @return Monitor time for collector0 in milliseconds.
     */
    @SuppressWarnings("restriction")
    public Long collector0Millis() {
        // Ticks times 1000 divided by ticks per second, truncated: 2,500,000 ticks at
        // 1,000,000,000 Hz gives 2 ms. The long product overflows past about 9.2e15 ticks.
        return (long) ((Long) collector0Time.getValue() * 1000L / hrtFrequency);
    }

    /**
     * Calculates and returns the time of collector1 in milliseconds.
     * @return Monitor time for collector1 in milliseconds.
     */
    @SuppressWarnings("restriction")
    public Long collector1Millis() {
        return (long) ((Long) collector1Time.getValue() * 1000L / hrtFrequency);
    }
}
