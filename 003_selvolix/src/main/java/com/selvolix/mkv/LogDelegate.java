/*
 * Forwards log calls to an Mkv instance's log, writing only when an Mkv is attached and its
 * checkLog accepts the level; the three methods differ only in passing an Exception or a Throwable
 * along.
 */
package com.selvolix.mkv;

public class LogDelegate {
    
    private Mkv mkv;
    
    public LogDelegate(Mkv mkv) {
        this.mkv = mkv;
    }
    
    public void log(int logLevel, String message) {
        // With no Mkv attached, all three methods return without logging.
        if (mkv == null)
            return;
        if (mkv.checkLog(logLevel))
            mkv.log.add(logLevel, message);
    }
    
    public void logWithException(int logLevel, String message, Exception e) {
        
        if (mkv == null)
            return;
        if (mkv.checkLog(logLevel))
            mkv.log.add(logLevel, message, e);
        
    }
    
    public void logWithThrowable(int logLevel, String message, Throwable t) {
        
        if (mkv == null)
            return;
        if (mkv.checkLog(logLevel))
            mkv.log.add(logLevel, message, t);
        
    }

}
