package com.selvolix.mkv;

/**
 * <p>The <code>LogSplitListener</code> interface is used to describe
 * an object that listens to {@link com.selvolix.mkv.MkvFileLog} split
 * events.</p>
 * 
 * <p>The logger must periodically (e.g. daily) swap its log files for recording
 * and archiving purposes. This event is triggered in the method
 * <code>onSplit</code></p>
 * 
 */
public interface LogSplitListener {
    /**
     * 
     * @param baseName the base name of the log file
     * @param log the log that was split
     * @param isDateChange whether the split was caused by a date change
     */
    public void onSplit(String baseName, MkvLog log, boolean isDateChange);
}
