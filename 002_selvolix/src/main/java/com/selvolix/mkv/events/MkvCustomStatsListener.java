package com.selvolix.mkv.events;

import com.selvolix.mkv.MkvCustomStatsTable;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * The MkvCustomStatsListener interface defines a listener able to
 * answer to the produceStats callback in a profiling layer.
 * 
 *
 */
@Keep
@KeepPublicClassMemberNames
public interface MkvCustomStatsListener {
    /**
     * This method is called during processing of Mkv Statistic record subscription
     * with the intent of collecting values worth of profiling.
     * 
     * @param cwr the custom stats table to fill in with profiling values 
     */
    void produceStats(MkvCustomStatsTable cwr);
}
