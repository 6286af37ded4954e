package com.selvolix.registry;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.enums.MkvConnectionDir;
import com.selvolix.utils.MkvDate;
import com.selvolix.utils.ConnectionDirs;

/**
 * Manage connection statistics.
 * ConnectionStats is a RecordBase so it can be published by a broadcast
 */
public class ConnectionStats extends RecordBase {
    /**
     * connType is always stored from this side's point of view. freq only seeds lastRange, and
     * reset later replaces it with the statime property.
     */
    public ConnectionStats(Mkv mkv, String _component, boolean _isMine, boolean _isApi, MkvConnectionDir _connType,
            String _status, String _type, boolean isCluster, int freq) {
        super(mkv);
        component = _component;
        mine = _isMine;
        api = _isApi;

        // A null direction is reported as UNKNOWN rather than failing.
        if (_connType != null) {
            if (_isMine) {
                connType = _connType.toString();
            } else {
                // The direction is reversed when the component opened the connection, so it reads
                // the same as for a locally requested one.
                connType = ConnectionDirs.reverse(_connType).toString();
            }
        } else {
            connType = MkvConnectionDir.UNKNOWN.toString();
        }

        status = _status;
        type = _type;
        rtDelay = 0L;
        // Kept as 1/0 because it is serialized with putInt as "IsCluster".
        this.isCluster = (isCluster ? 1 : 0);
        lastRange = freq;
        ultraLowLatency = false;
        sslEnabled = false;
        tlsVersion = "";
    }

    /**
     * Reset the stats counters
     */
    public final synchronized void reset() {
        // Clears the delay figures, the peak and lastStats only. totalStats, the message counters
        // and the byte counts keep accumulating across ranges.
        clientDelay = 0;
        rtDelayMsg = 0;
        rtDelayPeek = 0;
        rtDelayPeekTime = 0;
        nBlocks = 0;
        totalDelay = 0;
        rtDelay = 0;
        // Makes the next updatePeak replace the old peak instead of comparing with it.
        firstSample = true;
        lastStats.reset();
        // After any reset the range length comes from this property, not from the constructor
        // argument.
        lastRange = mkv.getProperties().getIntProperty("statime");
    }

    /**
     * Updates the report times and serializes all the counters
     * into the binary array that will be sent through the broadcast.
     * @return byte[]
     */
    public final synchronized byte[] serialize() {
        // Both times take the same instant, so TStamp and ReportTime of one report always match.
        statTime = reportTime = MkvDate.getLocaltime();
        // Discards the previous report's bytes, so the array holds exactly one report.
        out.reset();

        // Names and order form the broadcast layout. Every string written here, including
        // tlsVersion, must be non-null because putString calls length() on it.
        putString("ComponentName", component);
        putBoolean("IsMine", mine);
        putBoolean("IsApi", api);
        putString("ConnType", connType);
        putString("Status", status);
        putString("Type", type);
        // Rendered as digit pairs by putTimeEncoded, not converted as a clock time.
        putTimeEncoded("RtDelay", rtDelay);
        putInt("IsCluster", isCluster);

        putUnsignedInt("StatLast.SUPin", lastStats.supIn);
        putUnsignedInt("StatLast.SUPout", lastStats.supOut);
        putUnsignedInt("StatLast.SUBin", lastStats.subIn);
        putUnsignedInt("StatLast.SUBout", lastStats.subOut);
        putUnsignedInt("StatLast.FCin", lastStats.fcIn);
        putUnsignedInt("StatLast.FCout", lastStats.fcOut);
        putUnsignedInt("StatLast.TRin", lastStats.trIn);
        putUnsignedInt("StatLast.TRout", lastStats.trOut);
        putUnsignedInt("StatLast.PUBin", lastStats.pubIn);
        putUnsignedInt("StatLast.PUBout", lastStats.pubOut);
        putUnsignedInt("StatLast.CHAINin", lastStats.chainIn);
        putUnsignedInt("StatLast.CHAINout", lastStats.chainOut);

        putUnsignedInt("StatTotal.SUPin", totalStats.supIn);
        putUnsignedInt("StatTotal.SUPout", totalStats.supOut);
        putUnsignedInt("StatTotal.SUBin", totalStats.subIn);
        putUnsignedInt("StatTotal.SUBout", totalStats.subOut);
        putUnsignedInt("StatTotal.FCin", totalStats.fcIn);
        putUnsignedInt("StatTotal.FCout", totalStats.fcOut);
        putUnsignedInt("StatTotal.TRin", totalStats.trIn);
        putUnsignedInt("StatTotal.TRout", totalStats.trOut);
        putUnsignedInt("StatTotal.PUBin", totalStats.pubIn);
        putUnsignedInt("StatTotal.PUBout", totalStats.pubOut);
        putUnsignedInt("StatTotal.CHAINin", totalStats.chainIn);
        putUnsignedInt("StatTotal.CHAINout", totalStats.chainOut);

        putUnsignedInt("LastRange", lastRange);
        putTimeOfDay("TStamp", statTime);
        putTimeEncoded("RtDelayPeek", rtDelayPeek);
        putFormattedTime("RtDelayPeekTime", rtDelayPeekTime);
        putUnsignedInt("RtDelayMsg", rtDelayMsg);
        putDouble("Bin", bytesIn);
        putDouble("Bout", bytesOut);
        putUnsignedInt("SubRecIn", subRecIn);
        putUnsignedInt("SubRecOut", subRecOut);
        putUnsignedInt("MsgRecSnpRecv", msgRecSnpRecv);
        putUnsignedInt("MsgRecSnpSent", msgRecSnpSent);
        putUnsignedInt("MsgRecDisc", msgRecDisc);
        putFormattedTime("ReportTime", reportTime);
        putUnsignedInt("MsgRecSus", msgRecSus);
        putUnsignedInt("PeakMsgRecQueued", peakMsgRecQueued);
        putBoolean("SSLEnabled", sslEnabled);
        putString("TLSVersion", tlsVersion);
        return out.toByteArray();
    }

    /**
     * @return Returns the lastStats.
     */
    public final StatCounters getLastStats() {
        return lastStats;
    }

    /**
     * @return Returns the totalStats.
     */
    public final StatCounters getTotalStats() {
        return totalStats;
    }

    /**
     * @return Returns the bytesIn.
     */
    public final double getBytesIn() {
        return bytesIn;
    }

    /**
     * @return Returns the bytesOut.
     */
    public final double getBytesOut() {
        return bytesOut;
    }

    /**
     * @param bytes The bytesIn to set.
     */
    public final void setBytesIn(double bytes) {
        // Replaces the value instead of adding to it, and reset does not clear it.
        bytesIn = bytes;
    }

    /**
     * @param bytes The bytesOut to set.
     */
    public final void setBytesOut(double bytes) {
        bytesOut = bytes;
    }

    /*
     * Return true if the connection is set up to work in
     * ultra low latency
     */
    public final boolean isUltraLowLatency() {
        return ultraLowLatency;
    }

    /**
     * @param ultraLowLatencyInUsed The ultraLowLatency to set.
     */
    public final void setUltraLowLatency(boolean ultraLowLatencyInUsed) {
        ultraLowLatency = ultraLowLatencyInUsed;
    }
    
    public final long getTotalDelay() {
        return totalDelay;
    }

    /**
     * @return Returns the component name.
     */
    public final String getComponentName() {
        return component;
    }

    /**
     * @return Returns the connection type.
     */
    public final String getConnType() {
        return connType;
    }

    /**
     * @return Returns true for an API connection.
     */
    public final boolean isApi() {
        return api;
    }

    /**
     * @return Returns 1 for a cluster connection, 0 otherwise.
     */
    public final int getIsCluster() {
        return isCluster;
    }

    /**
     * @return Returns true if this connection was requested locally.
     */
    public final boolean isMine() {
        return mine;
    }
    
    /**
     * @return Returns true if this connection has SSL enabled.
     */
    public final boolean isSslEnabled() {
    	return sslEnabled;
    }
    
    /**
     * @param sslEnabled The sslEnabled flag to set.
     */
    public final void setSslEnabled(boolean sslEnabled) {
    	this.sslEnabled = sslEnabled;
    }
    
    /**
     * @param tlsVersion The tlsVersion to set.
     */
    public final void setTlsVersion(String tlsVersion) {
    	this.tlsVersion = tlsVersion;
    }

    /**
     * @return Returns the last range time frame length.
     */
    public final long getLastRange() {
        return lastRange;
    }

    /**
     * @return Returns the number of registry messages received and discarded for this connection.
     */
    public final long getMsgRecDisc() {
        return msgRecDisc;
    }

    /**
     * @return Returns the number of registry snapshot messages received for this connection.
     */
    public final long getMsgRecSnpRecv() {
        return msgRecSnpRecv;
    }

    /**
     * @return Returns the number of registry snapshot messages sent for this connection.
     */
    public final long getMsgRecSnpSent() {
        return msgRecSnpSent;
    }

    /**
     * @return Returns the number of registry messages suspended for this connection.
     */
    public final long getMsgRecSus() {
        return msgRecSus;
    }

    /**
     *  Return the peak number of messages (queued/suspended) for this connection. 
     *  @return Returns the queued messages peak quantity.
     */
    public final long getPeakMsgRecQueued() {
        return peakMsgRecQueued;
    }

    /**
     *  Update the peak number of messages (queued/suspended) for this connection. 
     */
    public final void updatePeak(int sample) {
        // The first sample after construction or reset always becomes the peak, even when lower
        // than the old one. Later samples can only raise it.
        if (firstSample) {
            firstSample = false;
            peakMsgRecQueued = sample;
        } else {
            if (peakMsgRecQueued < sample) {
                peakMsgRecQueued = sample;
            }
        }
    }

    /**
     * @return Returns the time of last full statistics report in java timestamp format.
     */
    public final long getReportTime() {
        return reportTime;
    }

    /**
     * @return Returns the status.
     */
    public final String getStatus() {
        return status;
    }

    /**
     * @return Returns the number of registry subscription records going in.
     */
    public final long getSubRecIn() {
        return subRecIn;
    }

    /**
     * @return Returns the number of registry subscription records going out.
     */
    public final long getSubRecOut() {
        return subRecOut;
    }

    /**
     * @return Returns the time of the last status update in java timestamp format.
     */
    public final long getStatTime() {
        return statTime;
    }

    /**
     * @return Returns the type.
     */
    public final String getType() {
        return type;
    }

    /**
     * Increase the number of subscription records going in
     */
    public final void incSubRecIn() {
        subRecIn++;
    }

    /**
     * Increase the number of subscription records going out
     */
    public final void incSubRecOut() {
        subRecOut++;
    }

    /**
     * Decrease the number of subscription records going in
     */
    public final void decSubRecIn() {
        // Nothing stops the count from going below zero, so each decrement must follow a matching
        // increment.
        subRecIn--;
    }

    /**
     * Decrease the number of subscription records going out
     */
    public final void decSubRecOut() {
        subRecOut--;
    }

    /**
     * Increase the number of snapshot messages received
     */
    public final void incMsgRecSnpRecv() {
        msgRecSnpRecv++;
    }

    /**
     * Increase the number of snapshot messages sent
     */
    public final void incMsgRecSnpSent() {
        msgRecSnpSent++;
    }

    /**
     * Increase the number of discarded messages
     */
    public final void incMsgRecDisc() {
        msgRecDisc++;
    }

    /**
     * Increase the number of suspended messages
     */
    public final void incMsgRecSus() {
        msgRecSus++;
    }

    public final int getClientDelay() {
        return clientDelay;
    }

    public final void addClientDelay(int us) {
        // The sum only goes back to zero in reset.
        clientDelay += us;
    }

    /**
     * @return Returns the total RtDelay divided by the number of messages received.
     */
    public final long getRtDelay() {
        return rtDelay;
    }

    /**
     * @return Returns the rtDelayMsg.
     */
    public final long getRtDelayMsg() {
        return rtDelayMsg;
    }

    /**
     * @return Returns the maximum time spent between sent and received messages.
     */
    public final long getRtDelayPeek() {
        return rtDelayPeek;
    }

    /**
     * @return Returns the time when the peak of maximum round trip delay was received.
     */
    public final String getRtDelayPeekTimeString() {
        // rtDelayPeekTime is 0 until the first new peak is recorded, and again after reset.
        return MkvDate.formatTime(rtDelayPeekTime);
    }

    /**
     * @return Returns the Timestamp of the last status update.
     */
    public final String getStatTimeString() {
        return MkvDate.formatTime(statTime);
    }

    /**
     * @return Returns the number of blocks when the delay peak happened.
     */
    public final int getNBlocks() {
        return nBlocks;
    }

    /**
     * Register a received message and its round trip delay, updating
     * the peak and the average delay.
     * @param delay the delay measured for the message.
     * @return true if the delay is a new peak.
     */
    public final synchronized boolean recordDelay(int delay, int nBlocks) {
        boolean res = false;
        // Incremented before the division below, so the divisor is never zero.
        rtDelayMsg++;
        // Only a strictly greater delay is a new peak, so a tie keeps the earlier time and block
        // count.
        if (delay > rtDelayPeek) {
            rtDelayPeek = delay;
            rtDelayPeekTime = MkvDate.getLocaltime();
            this.nBlocks = nBlocks;
            res = true;
        }
        totalDelay += delay;
        // Integer average over all messages since reset. Example: delays 30, 50, 40 give 120 / 3 =
        // 40 and a peak of 50.
        rtDelay = totalDelay / rtDelayMsg;
        return res;
    }

    /**
     * the counters for this connections in the last reporting time frame
     */
    StatCounters lastStats = new StatCounters();

    /**
     * the total counters
     */
    StatCounters totalStats = new StatCounters();

    /**
     * the name of the component of which this class holds info
     */
    public String component;

    /**
     * true if this connection has been requested locally,
     * false if the connection has been received from the
     * component itself.
     */
    public boolean mine;

    /**
     * true for an API connection
     */
    public boolean api;

    /**
     * A string indicating the connection direction
     */
    public String connType;

    /**
     * the connection status
     */
    public String status;

    /**
     * the connection type
     */
    public String type;

    /**
     * average measured roundtrip time
     */
    public long rtDelay;

    /**
     * 1 if the connection is a cluster connection, 0 if it's standard
     */
    public int isCluster;

    /**
     * length of the last reporting time frame
     */
    public int lastRange;

    /**
     * time of the last statistics update
     */
    public long statTime = MkvDate.getLocaltime();

    /**
     * the peak round trip delay in the last range
     */
    private long rtDelayPeek;

    /**
     * the time when delay peak has been received
     */
    private long rtDelayPeekTime;

    /**
     * the number of messages received
     */
    private int rtDelayMsg;

    /**
     * the accumulated client delay
     */
    private int clientDelay;

    /**
     * number of bytes received from this component in last reporting timeframe
     */
    private double bytesIn;

    /**
     * number of bytes sent to this component in last reporting timeframe
     */
    private double bytesOut;

    /**
     * number of registry subscription records going in
     */
    private int subRecIn;

    /**
     * number of registry subscription records going out
     */
    private int subRecOut;

    /**
     * registry messages received in snapshot mode
     */
    private int msgRecSnpRecv;

    /**
     * registry messages sent from in snapshot mode
     */
    private int msgRecSnpSent;

    /**
     * registry messages received and discarded
     */
    private int msgRecDisc;

    /**
     * time of the last report
     */
    private long reportTime;

    /**
     * registry messages received and suspended
     */
    private int msgRecSus;

    /**
     * the peak of messages in queue or suspended
     */
    private int peakMsgRecQueued;

    /**
     * true until the first peak sample is recorded
     */
    private boolean firstSample = true;

    /**
     * total roundtrip delay
     */
    private int totalDelay;

    /**
     * number of blocks when the delay peak happened
     */
    private int nBlocks;

    /**
     * true if the connection is set to work with very low latency
     */
    private boolean ultraLowLatency;
    
    /**
     * true if the connection is over ssl
     */
    private boolean sslEnabled;
    
    /**
     * When sslEnabled is true this contains the 
     * TLS version adopted by the connection
     */
    private String tlsVersion;
    
}
