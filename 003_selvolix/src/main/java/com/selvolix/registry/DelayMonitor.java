package com.selvolix.registry;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvE2ETickData;
import com.selvolix.mkv.MkvTickData;
import com.selvolix.mkv.PrivateMkvProxy;
import com.selvolix.utils.MkvSupplyTimeStamp;

/**
 * Collects end-to-end and round trip delay statistics. Besides the absolute
 * delay it keeps a base delay and reports delays adjusted against it:
 * - the base follows the lowest delay seen
 * - a delay above the base by more than SPIKE_THRESHOLD only moves the base
 *   once it persists for SPIKE_WINDOW, so short spikes leave the base intact
 */
public class DelayMonitor extends RecordBase {
    public static final String DELAY                     = "Delay";
    public static final String DELAY_MIN                 = "DelayMin";
    public static final String DELAY_MAX                 = "DelayMax";
    public static final String DELAY_MAX_TIME            = "DelayMaxTime";
    public static final String DELAY_ADJUSTED            = "DelayAdjusted";
    public static final String RTT_DELAY                 = "RTTDelay";

    
    private final MkvE2ETickData delayTickData;
    private final MkvE2ETickData delayAdjustedTickData;
    private final MkvE2ETickData rttTickData;
    private final MkvSupplyTimeStamp supplyTimeStamp;
    
    String destination;
    String originator;

    double avgAdjustedDelay;
    double avgDelay;
    long lastTStamp;
    int sampleCount;
    int snapshotCount;
    double baseDelay;
    double minDelay;
    double maxAdjustedDelay;
    double maxDelay;
    /**
     * Counts snapshot samples as well as delay samples.
     */
    double updateCount;
    
    /**
     * -1 means no maximum has been recorded yet. reset restores it.
     */
    double maxDelayTime=-1L;
    
    double sumDelay;
    double sumAdjustedDelay;
    
    double avgRoundTrip;
    double roundTripSum;
    double minRoundTrip;
    double maxRoundTrip;
    double maxRoundTripTime;
    int    roundTripCount;
    /**
     * Rises with every round trip and is not cleared by reset.
     */
    double roundTripWeight;

    // Spike detection:
    // - SPIKE_THRESHOLD: delta (ms) above base delay that triggers detection
    // - SPIKE_WINDOW: time (ms) the new base must persist to confirm a spike
    // A sudden delay increase above the threshold starts a spike window.
    // If the delay stays elevated for the full window, it's a new base
    // (not a spike) and baseDelay shifts to the lowest delay seen in the window.
    // If the delay drops back before the window expires, it was a transient
    // spike and baseDelay is preserved.
    static final double SPIKE_THRESHOLD = 10.0; // ms
    static final double SPIKE_WINDOW    = 20000.0; // ms
    double spikeDelay;
    double spikeStartTime;
    boolean firstSample = true;

    // E2E delay computation without an external tstamp: the delay is derived
    // from the local timestamp and the remote MUTS value. When either of them
    // goes backwards (wraparound or counter reset) the computed delay is
    // wrong: the sample is discarded and the state is reset so that the
    // following pairs start a fresh base.
    int lastLocalTs;
    int lastRemoteTs;
    int pendingCount;

    public String getDestination() { return destination; }

    public String getOriginator() { return originator; }

    public double getAvgAdjustedDelay() { return avgAdjustedDelay; }

    public double getAvgDelay() { return avgDelay; }

    public int getSampleCount() { return sampleCount; }

    public int getSnapshotCount() { return snapshotCount; }
    public double getMinDelay() { return minDelay; }

    public double getMaxDelay() { return maxDelay; }

    public double getMaxAdjustedDelay() { return maxAdjustedDelay; }

    public double getBaseDelay() { return baseDelay; }

    public double getUpdateCount() { return updateCount; }

    public double getMaxDelayTime() { return maxDelayTime; }

    public double getAvgRoundTrip() { return avgRoundTrip; }

    public int getRoundTripCount() { return roundTripCount; }

    public double getMinRoundTrip() { return minRoundTrip; }

    public double getMaxRoundTrip() { return maxRoundTrip; }

    public double getRoundTripWeight() { return roundTripWeight; }

    public double getMaxRoundTripTime() { return maxRoundTripTime; }

    /**
     * Create an empty monitor.
     * @param originator
     * @param mkv
     */
    public DelayMonitor(String originator, Mkv mkv) {
        // Without mkv the destination is _self.
        this(
            mkv != null ? mkv.getProperties().getComponentName() : "_self", 
            originator, mkv, 
            PrivateMkvProxy.getMkvSupplyTimeStamp(mkv));
    }

    /**
     * Create an empty monitor.
     * @param destination
     * @param originator
     * @param mkv
     */
    public DelayMonitor(String destination, String originator, Mkv mkv) {
        this(destination, originator, mkv, PrivateMkvProxy.getMkvSupplyTimeStamp(mkv));
    }


    /**
     * Without mkv, precision is 0 and the three tick series are not registered with a collector.
     */
    DelayMonitor(String destination, String originator, Mkv mkv, MkvSupplyTimeStamp tsGen) {
        super(mkv);
        this.destination = destination;
        this.originator = originator;
        this.supplyTimeStamp = tsGen;
        int precision = (mkv != null ? mkv.getProperties().getIntProperty(MkvTickData.PRECISION_SETTING) : 0);
        delayTickData = new MkvE2ETickData(DELAY, originator, destination, precision);
        delayAdjustedTickData = new MkvE2ETickData(DELAY_ADJUSTED, originator, destination, precision);
        rttTickData = new MkvE2ETickData(RTT_DELAY, originator, destination, precision);
        if (mkv != null) {
            mkv.getTickDataCollector().register(delayTickData);
            mkv.getTickDataCollector().register(delayAdjustedTickData);
            mkv.getTickDataCollector().register(rttTickData);
        }
    }


    public boolean hasSamples() {
        return sampleCount + snapshotCount > 0 || roundTripCount > 0;
    }

    /**
     * Updates sum and count of delays
     * @param originator
     * @param lastTStamp
     * @param lastTStampExt
     * @param currentTime
     * @param isSnapshot
     */
    public void recordSample(String originator, long lastTStamp, double lastTStampExt, double currentTime, boolean isSnapshot) {
        recordSample(originator, lastTStamp, lastTStampExt, currentTime, isSnapshot, true);
    }

    /**
     * Snapshots only raise updateCount and snapshotCount and never change delay figures. A
     * lastTStampExt of zero selects the path that derives the delay from lastTStamp and the MUTS
     * value of currentTime.
     */
    public void recordSample(String originator, long lastTStamp, double lastTStampExt, double currentTime, boolean isSnapshot, boolean reportTickData) {
        updateCount++;
        if (isSnapshot) {
            snapshotCount++;
            return;
        }

        double delayAbsolute;
        if (lastTStampExt == 0d) {
            // Keeps the last nine decimal digits, which always fit an int: 12345678901 gives
            // 345678901.
            int localTs = (int)(lastTStamp % 1000000000L);
            int remoteTs = supplyTimeStamp.fromMUTS(currentTime);

            // Detect a local or remote decrease:
            // these indicate a wraparound or counter reset
            boolean invalid = (localTs < lastLocalTs || remoteTs < lastRemoteTs);

            // The first pair is compared against zero, so it is rejected only when a value is
            // negative.
            if (invalid) {
                resetOnInvalid();
                return;
            }

            double lhs = supplyTimeStamp.toMUTS(localTs);
            // currentTime modulo the MUTS period, keeping its fraction
            double rhs = ((long)currentTime % (supplyTimeStamp.precisionDivisor() * 1000000L)) + (currentTime - (long)currentTime);
            delayAbsolute = rhs - lhs;
            lastLocalTs = localTs;
            lastRemoteTs = remoteTs;
        } else {
            delayAbsolute = (currentTime - lastTStampExt);
        }


        // Track min independently
        if (delayAbsolute < minDelay || sampleCount == 0) {
            minDelay = delayAbsolute;
        }

        if (firstSample) {
            // first delay sample, can be a spike, starting point
            maxDelay = delayAbsolute;
            baseDelay = delayAbsolute;
            sumDelay = 0;
            maxDelayTime = currentTime;
            maxAdjustedDelay = maxDelay - baseDelay;
            firstSample = false;
        } else {
            // Reset running stats when the previous period had no valid
            // samples (sampleCount == 0): max follows the current delay and
            // the sum restarts; baseDelay is kept.
            if (sampleCount == 0) {
                maxDelay = delayAbsolute;
                maxDelayTime = currentTime;
                maxAdjustedDelay = maxDelay - baseDelay;
                sumDelay = 0;
            }

            // A lower delay becomes the base at once, with no window. An open spike window stays
            // open.
            if (delayAbsolute < baseDelay) {
                baseDelay = delayAbsolute;
            } else {
                if (delayAbsolute > baseDelay + SPIKE_THRESHOLD) {
                    // spikeStartTime 0 means no window is open, so a window started at time 0
                    // looks closed.
                    if (spikeStartTime == 0) {
                        spikeStartTime = currentTime;
                        spikeDelay = delayAbsolute;
                    } else {
                        if (delayAbsolute < spikeDelay) {
                            spikeDelay = delayAbsolute;
                        }
                        // Example: base 5 and delays 18, 16 and 17 at 100 s, 110 s and 120 s move
                        // the base to 16, so the last sample adjusts to 1.
                        if (currentTime - spikeStartTime >= SPIKE_WINDOW) {
                            baseDelay = spikeDelay;
                            spikeStartTime = 0;
                            spikeDelay = 0;
                        }
                    }
                } else {
                    // A delay back within the threshold closes the window and keeps the base.
                    spikeStartTime = 0;
                    spikeDelay = 0;
                }

                // The maximum is checked only when the delay is not below the base.
                // maxAdjustedDelay uses the base as it stands at that moment.
                if (delayAbsolute > maxDelay) {
                    maxDelay = delayAbsolute;
                    maxDelayTime = currentTime;
                    maxAdjustedDelay = delayAbsolute - baseDelay;
                }
            }
        }

        // Uses the base after this sample's update, so a sample that lowers the base adjusts to 0.
        double delayAdjusted = delayAbsolute - baseDelay;

        sampleCount++;
        sumDelay += delayAbsolute;
        sumAdjustedDelay += delayAdjusted;

        if (reportTickData) {
            delayTickData.add(delayAbsolute);
            delayAdjustedTickData.add(delayAdjusted);
        }
    }

    /**
     * Records a measure of round trip delay
     * @param originator
     * @param delay
     * @param currentTime
     */
    public void recordRoundTrip(String originator, double delay, double currentTime) {
        recordRoundTrip(originator, delay, currentTime, true);
    }

    /**
     * The first sample of a period sets min, max and the sum, so reset does not need to clear
     * roundTripSum.
     */
    public void recordRoundTrip(String originator, double delay, double currentTime, boolean reportTickData) {
        if (roundTripCount == 0) {
            minRoundTrip = delay;
            maxRoundTrip = delay;
            maxRoundTripTime = currentTime;
            roundTripSum = 0d;
        }
        if (delay < minRoundTrip) {
            minRoundTrip = delay;
        } else if (delay > maxRoundTrip) {
            maxRoundTrip = delay;
            maxRoundTripTime = currentTime;
        }

        ++roundTripCount;
        ++roundTripWeight;
        roundTripSum += delay;

        if (reportTickData) {
            rttTickData.add(delay);
        }
    }

    public void recordDelay(String originator, long lastTStamp) {
        recordSample(originator, lastTStamp, 0d, Mkv.currentTimeMillis(), false);
    }

    public void recordExtDelay(String originator, double lastTStamp) {
        recordSample(originator, 0L, lastTStamp, Mkv.currentTimeMillis(), false);
    }

    public void recordSampleExt(String originator, long lastTStamp, double lastTStampExt) {
        recordSample(originator, lastTStamp, lastTStampExt, Mkv.currentTimeMillis(), false);
    }

    public void recordScaledDelay(String originator, long lastTStamp) {
        // Ticks to milliseconds: 250 with a precisionDivisor of 10 gives 25000.0.
        recordSample(originator, 0L, lastTStamp * 1000.0 / (double)supplyTimeStamp.precisionDivisor(), Mkv.currentTimeMillis(), false);
    }

    /**
     * Unlike recordRoundTripTicks and recordDelayTicks, this entry point does not add to the tick
     * data.
     */
    public void recordRoundTripMillis(String originator, double delay) {
        recordRoundTrip(originator, delay, Mkv.milliTime(), false);
    }

    public void recordRoundTripTicks(String originator, int delay) {
        recordRoundTrip(originator, delay, Mkv.milliTime());
    }

    public void recordDelayTicks(String originator, int delay) {
        // Same tick conversion, but the result is recorded as a round trip.
        recordRoundTrip(originator, delay * 1000.0 / (double)supplyTimeStamp.precisionDivisor(), Mkv.milliTime());
    }

    /**
     * Clears the period figures but keeps baseDelay, firstSample, the spike window and the last
     * timestamps. This lets the base and the decrease check carry into the next period.
     */
    public void reset() {
        avgAdjustedDelay = 0d;
        avgDelay = 0d;
        lastTStamp = 0;
        sampleCount = 0;
        snapshotCount = 0;
        maxAdjustedDelay = 0d;
        maxDelay = 0d;
        maxDelayTime = -1d;
        minDelay = 0d;

        sumDelay = 0d;
        sumAdjustedDelay = 0d;

        avgRoundTrip = 0d;
        minRoundTrip = 0d;
        maxRoundTrip = 0d;
        maxRoundTripTime = -1d;
        roundTripCount = 0;
    }

    /**
     * Also drops the base, the spike window and the last timestamps, so the next sample starts
     * over as a first sample.
     */
    private void resetOnInvalid() {
        avgAdjustedDelay = 0d;
        avgDelay = 0d;
        lastTStamp = 0;
        sampleCount = 0;
        snapshotCount = 0;
        maxAdjustedDelay = 0d;
        maxDelay = 0d;
        maxDelayTime = -1d;
        minDelay = 0d;

        sumDelay = 0d;
        sumAdjustedDelay = 0d;

        // allow first sample to be detected as a spike / new base
        lastLocalTs = 0;
        lastRemoteTs = 0;
        baseDelay = 0d;
        spikeDelay = 0d;
        spikeStartTime = 0d;
        firstSample = true;
    }

    /**
     * Averages change only here, so call this before reading them. Empty periods give 0 instead of
     * dividing by zero.
     */
    public void computeAverages() {
        if (sampleCount > 0) {
            avgAdjustedDelay = sumAdjustedDelay / (double)sampleCount;
            avgDelay = sumDelay / (double)sampleCount;
        } else {
            avgAdjustedDelay = 0d;
            avgDelay = 0d;
        }
        if (roundTripCount > 0) {
            avgRoundTrip = roundTripSum / (double)roundTripCount;
        } else {
            avgRoundTrip = 0d;
        }
    }
}
