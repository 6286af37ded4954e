/*
 * Collects one component's activity counters and its memory and CPU samples, and renders them as a
 * brace-delimited text line (describe) or as a binary record written through the inherited put
 * helpers and out stream (encodeReport). The count methods change the counters as events happen,
 * while updateCpuPeak tracks the highest CPU share between its calls. snapshot takes a fresh
 * sample, returns a copy, and stores another copy in previous, so later reports give per-period
 * deltas measured from that point. merge adds another instance's counters, and reset zeroes them
 * without touching previous.
 */
package com.selvolix.registry;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.PrivateMkvProxy;
import com.selvolix.mkv.WriteStatistics;
import com.selvolix.utils.MkvConstants;
import com.selvolix.utils.MkvDate;
import com.selvolix.utils.stats.ProcessMetrics;
import com.selvolix.utils.stats.SystemInfo;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * 
 * Component stats 
 *
 */

public class ComponentStats extends RecordBase implements Cloneable {
    
    private final String componentName;
    /**
     * The process id from the metrics clock, narrowed from long to int.
     */
    private final int pid;
    
    /**
     * Net published-record count: countPublish raises it and countUnpublish lowers it; the Local
     * twin moves only when the local flag is true.
     */
    private int pubCount;
    private int pubLocalCount;
    
    private int subRecCount;
    private int subRecLocalCount;
    private int subFieldCount;
    private int subFieldLocalCount;
    
    /**
     * Supply counters: the record pair moves with countSupply/countUnsupply, while the field pair
     * moves with countPublishFields/countUnpublishFields.
     */
    private int supRecCount;
    private int supRecLocalCount;     
    private int supFieldCount;
    private int supFieldLocalCount;
    
    /**
     * Read from the "statime" property in the constructor and in reset; both reports print the
     * copy held by previous, i.e. the value at the last snapshot.
     */
    private int freq;
    /**
     * Cumulative totals; encodeReport writes both the total and its difference from previous.
     */
    private int chainUpdates;
    private int chainUpdatesApi;
    private int updRecCount;
    private int updRecLocalCount;
    private int updFieldCount;
    private int updFieldLocalCount;
    
    /**
     * Used heap in KiB, and that amount as a percentage of the maximum heap, both set by sample.
     */
    private long memSize;
    private double memPct;
    /**
     * cpuAvg is a percentage over the interval between two sample calls; cpuTime is the scaled
     * cumulative CPU reading from the latest sample.
     */
    private double cpuAvg;
    private long cpuTime;
    private final String pname;
    private long tStamp;
    /**
     * Highest percentage seen by updateCpuPeak since the last snapshot, and the local time it was
     * seen; snapshot zeroes both.
     */
    private double cpuPeak;
    private long cpuPeakTime;
    private int updRecSub;
    private int msgRecSnpRecv;
    private int msgFieldSnpRecv;
    private int msgRecSnpSent;
    private int msgFieldSnpSent;
    private int msgRecRecv;
    private int msgFieldRecv;
    private int msgRecSent;
    private int msgFieldSent;
    private long reportTime;
    
    /**
     * Baseline for delta reporting, replaced by a fresh copy on each snapshot.
     */
    ComponentStats previous;
    
    /**
     * Object.clone copies these references, so every copy shares the same clock, formatter and
     * buffer.
     */
    ProcessMetrics clock = SystemInfo.createStats();
    NumberFormat format = new DecimalFormat("#.##");
    
    public ComponentStats(Mkv mkv) {
        super(mkv);
        componentName = mkv.getProperties().getComponentName();
        
        pname = clock.getName();
        pid = (int) clock.getPid();
        freq = mkv.getProperties().getIntProperty("statime");
        // Cloned after freq is set but before any sample or count, so the first baseline has
        // zeroed counters and a valid freq.
        previous = (ComponentStats) clone();

        long now = System.currentTimeMillis() + 1;
        // With lastCpuTime still 0, sample only records the CPU base and sets cpuAvg to 0;
        // updateCpuPeak likewise only records lastPctTime.
        sample(now);
        updateCpuPeak(now);
    }
    
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            return null;            
        }
    }

    
    /**
     * Adds the 25 activity counters of other into this one; memory, CPU, freq and timestamps stay
     * as they are.
     */
    public synchronized void merge(ComponentStats other) {
        pubCount += other.pubCount;
        pubLocalCount += other.pubLocalCount;
        subRecCount += other.subRecCount;
        subRecLocalCount += other.subRecLocalCount;
        subFieldCount += other.subFieldCount;
        subFieldLocalCount += other.subFieldLocalCount;
        supRecCount += other.supRecCount;
        supRecLocalCount += other.supRecLocalCount;
        supFieldCount += other.supFieldCount;
        supFieldLocalCount += other.supFieldLocalCount;
        chainUpdates += other.chainUpdates;
        chainUpdatesApi += other.chainUpdatesApi;
        updRecCount += other.updRecCount;
        updRecLocalCount += other.updRecLocalCount;
        updFieldCount += other.updFieldCount;
        updFieldLocalCount += other.updFieldLocalCount;
        updRecSub += other.updRecSub;
        msgRecSnpRecv += other.msgRecSnpRecv;
        msgFieldSnpRecv += other.msgFieldSnpRecv;
        msgRecSnpSent += other.msgRecSnpSent;
        msgFieldSnpSent += other.msgFieldSnpSent;
        msgRecRecv += other.msgRecRecv;
        msgFieldRecv += other.msgFieldRecv;
        msgRecSent += other.msgRecSent;
        msgFieldSent += other.msgFieldSent;
    }
    
    /**
     * Zeroes the same 25 counters merged above and rereads freq; previous is left unchanged, so
     * report deltas still subtract its values.
     */
    public synchronized void reset() {
        pubCount=0; pubLocalCount=0;
        subRecCount=0; subRecLocalCount=0; subFieldCount=0; subFieldLocalCount=0;
        supRecCount=0; supRecLocalCount=0; supFieldCount=0; supFieldLocalCount=0;
        chainUpdates=0; chainUpdatesApi=0; 
        updRecCount=0; updRecLocalCount=0; updFieldCount=0; updFieldLocalCount=0;
        updRecSub=0;     
        msgRecSnpRecv=0; msgFieldSnpRecv=0; msgRecSnpSent=0; msgFieldSnpSent=0;
        msgRecRecv=0; msgFieldRecv=0; msgRecSent=0; msgFieldSent=0;  
        freq = mkv.getProperties().getIntProperty("statime");
    }

    /**
     * chainUpdatesApi counts only the local subset of chainUpdates.
     */
    public final void countChainUpdate(boolean local) {
        chainUpdates++;
        if (local) {
            chainUpdatesApi++;
        }
    }

    /**
     * For example, countUpdate(true, 5) adds 1 to both record counters and 5 to both field
     * counters; with local false, only the two totals move.
     */
    public final void countUpdate(boolean local, int updFields) {
        updRecCount++;
        updFieldCount+=updFields;
        if (local) {
            updRecLocalCount++;
            updFieldLocalCount += updFields;
        }
    }
    
    public void countPublish(boolean local) {
        pubCount++;
        if (local) {
            pubLocalCount++;
        }
    }
    public void countUnpublish(boolean local) {
        pubCount--;
        if (local) {
            pubLocalCount--;
        }
    }
    public void countSupply(boolean local) {
        supRecCount++;
        if (local) {
            supRecLocalCount++;
        }
    }
    public void countUnsupply(boolean local) {
        supRecCount--;
        if (local) {
            supRecLocalCount--;
        }
    }

    /**
     * These change the supplied-field counters, not the published-record ones.
     */
    public void countPublishFields(boolean local, int count) {
        supFieldCount += count;
        if (local) {
            supFieldLocalCount += count;
        }
    }

    public void countUnpublishFields(boolean local, int count) {
        supFieldCount -= count;
        if (local) {
            supFieldLocalCount -= count;
        }
    }

    public void countSubscribe(boolean local) {
        subRecCount++;
        if (local) {
            subRecLocalCount++;
        }
    }

    public void countUnsubscribe(boolean local) {
        subRecCount--;
        if (local) {
            subRecLocalCount--;
        }
    }

    public void countSubscribeFields(boolean local, int count) {
        subFieldCount += count;
        if (local) {
            subFieldLocalCount += count;
        }
    }

    public void countUnsubscribeFields(boolean local, int count) {
        subFieldCount -= count;
        if (local) {
            subFieldLocalCount -= count;
        }
    }

    public void countUpdateSub() {
        updRecSub++;
    }

    /**
     * A snapshot message counts in the totals and in the snapshot subtotal: countMsgRecv(3, true)
     * adds 1 and 3 to msgRecRecv/msgFieldRecv and to msgRecSnpRecv/msgFieldSnpRecv.
     */
    public void countMsgRecv(int count,boolean isSnapshot) {
        msgRecRecv++;
        msgFieldRecv += count;
        if (isSnapshot) {
            msgRecSnpRecv++;
            msgFieldSnpRecv += count;
        }
    }

    public void countMsgSent(int count,boolean isSnapshot) {
        msgRecSent++;
        msgFieldSent += count;
        if (isSnapshot) {
            msgRecSnpSent++;
            msgFieldSnpSent += count;
        }
    }


    /**
     * 0 means updateCpuPeak has not yet run, so there is no interval to measure.
     */
    private long lastPctTime = 0L;

    /**
     * Divides the CPU time used since the previous call, scaled down by 1,000,000, by the
     * wall-clock milliseconds between the calls; e.g. 250 over 1000 gives 25.0. Because the test
     * is >=, a tie moves cpuPeakTime to the later time.
     */
    public synchronized void updateCpuPeak(long currentTime) {

        long elapsed = clock.getCpuTimeDelta() / 1000000L;
 
        // The delta is read before this early return, so the first call still consumes it.
        if (lastPctTime == 0L) {
            lastPctTime = currentTime;
            return;
        }
        
        double newpct = (double)(elapsed) / (currentTime - lastPctTime);
        newpct *= 100.0;
        
        if (newpct >= cpuPeak) {
            cpuPeak = newpct;
            cpuPeakTime = MkvDate.getLocaltime(currentTime);
        }
                
        lastPctTime = currentTime;
    }
    
    private long lastCpuTime = 0L;
    
    /**
     * Refreshes memory figures and the average CPU share; e.g. 51200 KiB used of a 204800 KiB
     * maximum gives memPct 25.0.
     */
    synchronized void sample(long currentTime) {
        
        Runtime rtime = Runtime.getRuntime();
        memSize = (rtime.totalMemory() - rtime.freeMemory()) / 1024L;
        memPct = (100.0 * memSize) / (rtime.maxMemory() / 1024L);
        
        long currentTotalCpu = clock.getCpuTime() / 1000000L;
        
        if(lastCpuTime != 0) {
            // Uses the stored cpuTime and lastCpuTime from the previous sample, which is why both
            // are overwritten only afterwards.
            cpuAvg = (double)(currentTotalCpu - cpuTime) / (currentTime - lastCpuTime);
            cpuAvg *= 100.0;
        } else {
            cpuTime = currentTotalCpu;
            cpuAvg = 0;
        }
               
        // When no peak has been recorded since the last snapshot, the peak shows the current
        // average instead of zero.
        if (cpuPeakTime == 0) cpuPeak = cpuAvg;
            
        cpuTime = currentTotalCpu;
        
        // Both timestamps get the same local time, so the report time equals the sample time.
        tStamp =  reportTime = MkvDate.getLocaltime(currentTime);
        lastCpuTime = currentTime;
    }
    
    /**
     * The returned copy is taken before previous is replaced, so its own previous is the old
     * baseline and its reports show the deltas for the period just closed. The object itself then
     * holds a new baseline, so its deltas restart from zero.
     */
    public synchronized ComponentStats snapshot() {
        sample(System.currentTimeMillis());
        
        ComponentStats res = (ComponentStats) clone();
        // Cloned while cpuPeak still holds its value, so the baseline keeps the closed period's
        // peak too.
        previous = (ComponentStats)clone();
        // Cuts the link to the older baseline so copies do not form a growing chain.
        previous.previous=null;
        
        cpuPeak = 0.0;
        cpuPeakTime = 0L;
        
        return res;
    }

    
    /**
     * Prints an int as unsigned: -1 becomes 4294967295, so a counter that passed Integer.MAX_VALUE
     * still prints as a positive number.
     */
    public static final String unsignedString(int value) {
        long tmp = value & 0xffffffffL;
        return Long.toString(tmp);
    }
        
    /**
     * Reused by each describe call, which clears it first.
     */
    private StringBuffer buffer = new StringBuffer(1024);
    
    
    /**
     * Builds "Key {value}" pairs. Memory figures are in KiB, the p-prefixed entries are
     * differences from previous, and the log-writer statistics are reset once they have been
     * written into the line.
     */
    public synchronized String describe() {
        
        final WriteStatistics logIOStats = PrivateMkvProxy.getLogIOStats(mkv);

        buffer.delete(0, buffer.length());
        buffer.append("Pinfo Component {").append(componentName)
                .append("} Type {").append(MkvConstants.API_TYPE)
                .append("} APIVersion {").append(Mkv.getVersion())
                .append("} ApplVersion {").append(mkv.getApplicationVersion())
                .append("} SysUtilsKind {").append(Mkv.sysUtilsKind())
                .append("} NanoTimeKind {").append(Mkv.sysNanoTimeKind())
                .append("} FReq {").append(previous.freq)
                .append("} PID {").append(pid)
                .append("} MemSize {").append(memSize)
                .append("} MemPct {").append(format.format(memPct))
                .append("} JVMVersion {")
                .append(System.getProperty("java.version"))
                .append(",").append(System.getProperty("java.vm.name"))
                .append("} JVMTotalMemory {")
                .append(Runtime.getRuntime().totalMemory() / 1024L)
                .append("} JVMFreeMemory {")
                .append(Runtime.getRuntime().freeMemory() / 1024L)
                .append("} JVMMaxTotalMemory {")
                .append(Runtime.getRuntime().maxMemory() / 1024L)
                .append("} CPUTime {")
                .append(MkvDate.formatTime(cpuTime))
                .append("} CPUAvg {").append(format.format(cpuAvg))
                .append("} CPUPeak {").append(format.format(cpuPeak))
                .append("} CPUPeakTime {")
                .append(MkvDate.formatTime(cpuPeakTime)).append("} Pub {")
                .append(pubCount).append("} PubLoc {").append(pubLocalCount)
                .append("} SubRec {").append(subRecCount).append("} SubRecLoc {")
                .append(subRecLocalCount).append("} SubField {")
                .append(subFieldCount).append("} SubFieldLoc {")
                .append(subFieldLocalCount).append("} SupRec {")
                .append(supRecCount).append("} SupRecLoc {")
                .append(supRecLocalCount).append("} SupField {")
                .append(supFieldCount).append("} SupFieldLoc {")
                .append(supFieldLocalCount).append("} UpdRec {")
                .append(unsignedString(updRecCount)).append("} UpdRecLoc {")
                .append(unsignedString(updRecLocalCount)).append("} UpdField {")
                .append(unsignedString(updFieldCount)).append("} UpdFieldLoc {")
                .append(unsignedString(updFieldLocalCount)).append("} UpdRecSub {")
                .append(unsignedString(updRecSub)).append("} MsgRecSnpRecv {")
                .append(unsignedString(msgRecSnpRecv)).append("} MsgFieldSnpRecv {")
                .append(unsignedString(msgFieldSnpRecv)).append("} MsgRecSnpSent {")
                .append(unsignedString(msgRecSnpSent)).append("} MsgFieldSnpSent {")
                .append(unsignedString(msgFieldSnpSent)).append("} MsgRecRecv {")
                .append(unsignedString(msgRecRecv)).append("} MsgFieldRecv {")
                .append(unsignedString(msgFieldRecv)).append("} MsgRecSent {")
                .append(unsignedString(msgRecSent)).append("} MsgFieldSent {")
                .append(unsignedString(msgFieldSent)).append("} pUpdRec {")
                .append(updRecCount - previous.updRecCount).append("} pUpdRecLoc {")
                .append(updRecLocalCount - previous.updRecLocalCount).append("} pUpdField {")
                .append(updFieldCount - previous.updFieldCount).append("} pUpdFieldLoc {")
                .append(updFieldLocalCount - previous.updFieldLocalCount).append("} pUpdRecSub {")
                .append(updRecSub - previous.updRecSub).append("} pMsgRecSnpRecv {")
                .append(msgRecSnpRecv - previous.msgRecSnpRecv).append("} pMsgFieldSnpRecv {")
                .append(msgFieldSnpRecv - previous.msgFieldSnpRecv).append("} pMsgRecSnpSent {")
                .append(msgRecSnpSent - previous.msgRecSnpSent).append("} pMsgFieldSnpSent {")
                .append(msgFieldSnpSent - previous.msgFieldSnpSent).append("} pMsgRecRecv {")
                .append(msgRecRecv - previous.msgRecRecv).append("} pMsgFieldRecv {")
                .append(msgFieldRecv - previous.msgFieldRecv).append("} pMsgRecSent {")
                .append(msgRecSent - previous.msgRecSent).append("} pMsgFieldSent {")
                .append(msgFieldSent - previous.msgFieldSent).append("} WLogBytes {")
                .append(logIOStats.getBytesWritten()).append("} AvgIOTPut {")
                .append(logIOStats.getBytesPerSecond()).append("} SyncLogWaitMsecs {")
                .append(logIOStats.getSyncTimeMillis()).append("} SyncLogThreadsSus {")
                .append(logIOStats.getSuspensions()).append("} LostLogTraces {")
                .append(logIOStats.getUntracedInserts()).append("} ClientID {")
                .append(mkv.getPlatform().getClientIdentifier()).append("} PlatformID {")
                .append(mkv.getPlatform().getPlatformIdentifier()).append("} UTCOffset {")
                .append(MkvDate.getTimeZoneOffsetString()).append("}");

        logIOStats.reset();
        return buffer.toString();
    }
    
    /**
     * Writes the fields in a fixed order after clearing out. Record counts are current values,
     * non-Glob update entries are deltas against previous, Glob entries are totals, and message
     * counters are totals only.
     */
    public synchronized byte[] encodeReport() {
        
        out.reset();
        
        //encode the record in binary form
        putString("Component", componentName);
        putInt("Published", pubCount);
        putInt("PublishedApi", pubLocalCount);
        putInt("Subscribed_Recs", subRecCount);
        putInt("Subscribed_RecsApi", subRecLocalCount);
        putInt("Subscribed_Fields", subFieldCount);
        putInt("Subscribed_FieldsApi", subFieldLocalCount);
        putInt("Supplied_Recs", supRecCount);
        putInt("Supplied_RecsApi", supRecLocalCount);
        putInt("Supplied_Fields", supFieldCount);
        putInt("Supplied_FieldsApi", supFieldLocalCount);
        // Frequency in force at the last snapshot.
        putUnsignedInt("LastRange", previous.freq);
        // For example, chainUpdates 150 with previous.chainUpdates 100 writes 50.
        putUnsignedInt("ChainUpdates", chainUpdates - previous.chainUpdates);
        putUnsignedInt("ChainUpdatesApi", chainUpdatesApi - previous.chainUpdatesApi);
        putUnsignedInt("UpdateRecs", updRecCount - previous.updRecCount);
        putUnsignedInt("UpdateRecsApi", updRecLocalCount - previous.updRecLocalCount);
        putUnsignedInt("UpdateFields", updFieldCount - previous.updFieldCount);
        putUnsignedInt("UpdateFieldsApi", updFieldLocalCount - previous.updFieldLocalCount);
        putUnsignedInt("GlobChainUpdates", chainUpdates); 
        putUnsignedInt("GlobChainUpdatesApi", chainUpdatesApi);
        putUnsignedInt("GlobUpdateRecs", updRecCount);
        putUnsignedInt("GlobUpdateRecsApi", updRecLocalCount);
        putUnsignedInt("GlobUpdateFields", updFieldCount);
        putUnsignedInt("GlobUpdateFieldsApi", updFieldLocalCount);
        // memSize is narrowed to int for this field.
        putUnsignedInt("TotalMemory", (int) memSize);
        putDouble("AvgMemory", memPct); 
        putDouble("AvgCpu", cpuAvg);
        putTimeOfDay("TotalCpu", cpuTime);
        putString("PName", pname);
        putTimeOfDay("TStamp", tStamp);
        putDouble("PeekCpu", cpuPeak);
        putFormattedTime("PeekCpuTime", cpuPeakTime);  
        
        putUnsignedInt("GlobUpdateRecsSub",  updRecSub);
        putUnsignedInt("GlobMsgSnpRecsRecv", msgRecSnpRecv);
        putUnsignedInt("GlobMsgSnpFieldsRecv", msgFieldSnpRecv);
        putUnsignedInt("GlobMsgSnpRecsSent", msgRecSnpSent);
        putUnsignedInt("GlobMsgSnpFieldsSent", msgFieldSnpSent);
        putUnsignedInt("GlobMsgRecsRecv", msgRecRecv);
        putUnsignedInt("GlobMsgFieldsRecv", msgFieldRecv);
        putUnsignedInt("GlobMsgRecsSent", msgRecSent);
        putUnsignedInt("GlobMsgFieldsSent", msgFieldSent);
        
        putFormattedTime("ReportTime", reportTime);
        
        return out.toByteArray();
    }

    public int getPid() {
        return pid;
    }
   
    
    /**
     * Package-private getters return the raw fields without taking the lock.
     */
    double getCpuAvg() {
        return cpuAvg;
    }

    
    double getMemPct() {
        return memPct;
    }


    int getChainUpdates() {
        return chainUpdates;
    }
    

    int getChainUpdatesApi() {
        return chainUpdatesApi;
    }

 
    
    int getMsgFieldRecv() {
        return msgFieldRecv;
    }

    
    int getMsgFieldSent() {
        return msgFieldSent;
    }
 
    
    int getMsgRecRecv() {
        return msgRecRecv;
    }

    
    int getMsgRecSent() {
        return msgRecSent;
    }

  
    int getMsgFieldSnpRecv() {
        return msgFieldSnpRecv;
    }
    

    int getMsgFieldSnpSent() {
        return msgFieldSnpSent;
    }


    int getMsgRecSnpRecv() {
        return msgRecSnpRecv;
    }
   
    
    int getMsgRecSnpSent() {
        return msgRecSnpSent;
    }
    
    int getUpdRecSub() {
        return updRecSub;
    }
     
    /**
     * Wall-clock time of the last sample, 0 before the first one.
     */
    long getLastCpuTime() {
        return lastCpuTime;
    }

   
    int getFreq() {
        return freq;
    }


    /**
     * Wall-clock time of the last updateCpuPeak call, 0 before the first one.
     */
    long getLastPctTime() {
        return lastPctTime;
    }
    

    double getCpuPeak() {
        return cpuPeak;
    }


    long getCpuPeakTime() {
        return cpuPeakTime;
    }


    int getPubCount() {
        return pubCount;
    }

   
    int getPubLocalCount() {
        return pubLocalCount;
    }


    /**
     * Local time set by the last sample; it is the same value as tStamp.
     */
    long getReportTime() {
        return reportTime;
    }

    
    int getSubFieldCount() {
        return subFieldCount;
    }


    int getSubFieldLocalCount() {
        return subFieldLocalCount;
    }


    int getSubRecCount() {
        return subRecCount;
    }


    int getSubRecLocalCount() {
        return subRecLocalCount;
    }


    int getSupFieldCount() {
        return supFieldCount;
    }


    int getSupFieldLocalCount() {
        return supFieldLocalCount;
    }


    int getSupRecCount() {
        return supRecCount;
    }


    int getSupRecLocalCount() {
        return supRecLocalCount;
    }


    long getCpuTime() {
        return cpuTime;
    }


    long getMemSize() {
        return memSize;
    }


    long getTStamp() {
        return tStamp;
    }


    int getUpdFieldCount() {
        return updFieldCount;
    }


    int getUpdFieldLocalCount() {
        return updFieldLocalCount;
    }


    /**
     * Raw signed value, which describe prints through unsignedString.
     */
    int getUpdRecCount() {
        return updRecCount;
    }


    int getUpdRecLocalCount() {
        return updRecLocalCount;
    }
 
}
