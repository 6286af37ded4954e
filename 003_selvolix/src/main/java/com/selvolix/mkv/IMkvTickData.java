package com.selvolix.mkv;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMembers;

import java.util.Iterator;

/**
 * A distribution of measures kept under one key and written to the statistics log by
 * MkvTickDataCollector.
 */
@Keep
@KeepPublicClassMembers
public interface IMkvTickData {

    void start(boolean logSetting);

    void add(double measure);

    void add(double measure, int numSamples);

    void add(double[] measures);

    String getIndicator();

    String getKey();

    int getSamples();

    boolean hasChanged();

    Iterator iterator();

    void serializeData(StringBuilder sb);

    void clear();
}
