/*
 * Lets OnBehalfOfLogger callers write to an Mkv log; each call reaches mkv.log only when
 * mkv.checkLog accepts the level.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.onbehalfof.OnBehalfOfLogger;

/**
 * Adapts the Mkv log to OnBehalfOfLogger
 */
public class MkvLogAdapter implements OnBehalfOfLogger{

    private final Mkv mkv;

    /**
     * The Mkv must be non-null, since neither method checks it before use.
     */
    public MkvLogAdapter(Mkv mkv){
        this.mkv = mkv;
    }
    
    @Override
    public void log(int level, String message) {
        if (mkv.checkLog(level)){
            mkv.log.add(level, message);
        }
    }

    @Override
    public void logException(int level,String message, Throwable t) {
        if (mkv.checkLog(level)){
            mkv.log.add(level, message, t);
        }
    }

}
