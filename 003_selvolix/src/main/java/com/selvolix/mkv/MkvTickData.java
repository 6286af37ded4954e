/*
 * Collects numeric samples into a histogram for one indicator and key, using two histograms so it
 * can report and reset without losing samples that arrive meanwhile. Samples always go into the
 * active histogram. serializeData swaps active and standby under the object lock, writes the
 * swapped-out histogram after the key, then clears it so it is empty when it becomes active again.
 */
package com.selvolix.mkv;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMembers;

import java.util.Iterator;

@Keep
@KeepPublicClassMembers
public class MkvTickData implements IMkvTickData {
    public static String PRECISION_SETTING = "tickdata.precision";
    public static int DEFAULT_PRECISION = 0;
    public static int MIN_PRECISION = 0;
    public static int MAX_PRECISION = 5;

    protected final String indicator;
    protected final String key;
    protected final String fullKey;

    protected Histogram active;
    protected Histogram standby;

    private boolean logEnabled = true;

    public MkvTickData(String indicator, String key) {
        this(indicator, key, 0);
    }

    public MkvTickData(String indicator, String key, int precision) {
        this.indicator = indicator;
        this.key = key;
        // Combined key returned by getKey; for example, indicator "lat" and key "srv1" give
        // "lat,srv1".
        this.fullKey = indicator + "," + key;
        active = new Histogram(10, precision);
        standby = new Histogram(10, precision);
        clear();
    }

    @Override
    public void start(boolean logSetting) {
        logEnabled = logSetting;
    }

    @Override
    public void add(double measure) {
        // Only this single-sample overload checks logEnabled; the counted and array overloads
        // always record.
        if (logEnabled) add(measure, 1);
    }

    /**
     * Shares the object lock with swap, so each sample is recorded wholly into one histogram even
     * while a serialization swaps them.
     */
    @Override
    public synchronized void add(double measure, int numSamples) {
        active.addSample(measure, numSamples);
    }

    @Override
    public void add(double[] measures) {
        for (double measure : measures)
            add(measure, 1);
    }

    @Override
    public String getIndicator() {
        return indicator;
    }

    @Override
    public String getKey() {
        return fullKey;
    }

    @Override
    public int getSamples() {
        return active.getTotal();
    }

    @Override
    public boolean hasChanged() {
        // True once any sample has reached the active histogram since the last swap or clear.
        return active.getTotal() != 0;
    }

    @Override
    public Iterator iterator() {
        return null;
    }

    @Override
    public void serializeData(StringBuilder sb) {
        swap();
        sb.append(getKey());
        sb.append(" {");
        standby.appendTo(sb);
        sb.append("}");
        standby.clear();
    }

    @Override
    public void clear() {
        active.clear();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        active.appendTo(sb);
        return sb.toString();
    }

    public double getPercentile(double rank) {
        return active.getPercentile(rank);
    }

    protected synchronized void swap() {
        Histogram temp = active;
        active = standby;
        standby = temp;
    }

    Histogram getActiveDistribution() {
        return active;
    }
}
