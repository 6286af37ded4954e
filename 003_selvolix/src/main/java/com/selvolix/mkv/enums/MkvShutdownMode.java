package com.selvolix.mkv.enums;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * The <code>MkvShutdownMode</code> is used to select the shutdown mode to be 
 * set before calling <code>Mkv.shutdown(MkvShutdownMode mode)</code> method.
 * The possible values are:
 * <br/><br/>
 * <code>SYNC</code><br/>
 * The method will return only when shutdown has been completed.<br/>
 * <br/>
 * <code>ASYNC</code><br/>
 * The call will return immediately and the shutdown completes in the background.<br/>
 * <br/>
 */
@Keep
@KeepPublicClassMemberNames
public final class MkvShutdownMode {
    
    
    /**
     * Numeric codes reported by intValue(); this class offers no lookup from a code back to its
     * constant.
     */
    public final static int SYNC_code    = 0;
    public final static int ASYNC_code   = 1;
    
    
    public final static MkvShutdownMode SYNC  = new MkvShutdownMode(SYNC_code, "SYNC");
    public final static MkvShutdownMode ASYNC = new MkvShutdownMode(ASYNC_code, "ASYNC");
    
    
    private final int code;
    private final String name;
    
    
    public int intValue() {
        return code;
    }

    
    @Override
    public String toString() {
        return name;
    }
    
    
    /**
     * Private in a final class, so SYNC and ASYNC are the only instances and may be compared with
     * ==.
     */
    private MkvShutdownMode(int code, String name){
        this.code = code;
        this.name = name;
    }
}
