/*
 * Keeps a registry of tick data objects keyed by their combined key and turns those with new
 * samples into one-line traces, which are either returned as a list or written to the STATISTICS
 * log. Each trace drains the samples it reports, because serializeData swaps and clears them, so
 * collectTraces and logStatistics both consume the same pending samples.
 */
package com.selvolix.mkv;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMembers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Keep
@KeepPublicClassMembers
public class MkvTickDataCollector {

    private final ConcurrentHashMap<String, IMkvTickData> tickDataMap;
    private final Mkv mkv;

    private boolean logEnabled = true;
    private StringBuilder traceBuffer = new StringBuilder();

    MkvTickDataCollector(Mkv mkv) {
        this(mkv, new ConcurrentHashMap<String, IMkvTickData>());
    }

    MkvTickDataCollector(Mkv mkv, ConcurrentHashMap<String, IMkvTickData> distributions) {
        this.mkv = mkv;
        this.tickDataMap = distributions;
    }

    /**
     * The LOGCUSTOMSTATS setting reaches tick data only when they are registered, and it gates
     * logStatistics on each call.
     */
    void refreshLogSetting() {
        logEnabled = mkv.getProperties().getIntProperty("LOGCUSTOMSTATS") != 0;
    }

    public void register(IMkvTickData tickData) {
        // A tick data whose key is already present replaces the earlier entry.
        tickDataMap.put(tickData.getKey(), tickData);
        tickData.start(logEnabled);
    }

    public void registerAll(Collection<IMkvTickData> ticksData) {
        for (IMkvTickData tickData : ticksData) {
            register(tickData);
        }
    }

    private String formatTrace(IMkvTickData tickData) {
        if (tickData.hasChanged()) {
            // The builder is reused across calls and emptied first; the returned string is a copy,
            // so later reuse does not change earlier traces.
            traceBuffer.setLength(0);
            traceBuffer.append("TickData: ");
            tickData.serializeData(traceBuffer);
            return traceBuffer.toString();
        }
        return null;
    }

    /**
     * Returns the traces of all tick data that changed.
     */
    ArrayList<String> collectTraces() {
        final ArrayList<String> result = new ArrayList<String>();
        for (Map.Entry<String, IMkvTickData> item : tickDataMap.entrySet()) {
            final IMkvTickData tickData = item.getValue();
            String trace = formatTrace(tickData);
            if (trace != null) result.add(trace);
        }
        return result;
    }

    public IMkvTickData getTickData(String key) {
        return tickDataMap.get(key);
    }

    void logStatistics() {
        if (logEnabled) {
            for (Map.Entry<String, IMkvTickData> item : tickDataMap.entrySet()) {
                final IMkvTickData tickData = item.getValue();
                final String trace = formatTrace(tickData);
                if (trace != null) mkv.getLogManager().getLogFile("STATISTICS").add(1000, trace);
            }
        }
    }

    public void clear() {
        tickDataMap.clear();
    }
}
