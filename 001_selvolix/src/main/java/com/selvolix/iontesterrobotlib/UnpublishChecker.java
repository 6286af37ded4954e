/*
 * Checks that a named publication is gone, either by waiting until it is unpublished or by waiting
 * a full timeout and then checking. waitForUnpublish waits on this object's monitor with an
 * RFUnpublishListener built with this checker attached. If the publication is still there after
 * the wait, it falls back to publishShouldNotExist, which looks the name up in the publish manager
 * and throws if it still exists. Every log message is prefixed with the publication name.
 */
package com.selvolix.iontesterrobotlib;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvObject;
import com.selvolix.tprm.mkv.MkvLogger;
import com.selvolix.tprm.robotframework.RFUnpublishListener;

public class UnpublishChecker {
    private String _pubName;
    private MkvLogger logger = MkvLogger.getLogger();
    
    public UnpublishChecker(String pubName) {
        _pubName = pubName;
    }
    public void waitForUnpublish(long timeout) throws TPRMTesterException {
        
        RFUnpublishListener unpubListener = new RFUnpublishListener(_pubName, this);
        
        //if already unpublished - no wait
        if (unpubListener.getUnpublished() == true) {
            Log("no wait");
            return;
        }
        
        // The wait ends after the timeout or when this checker is notified. An interrupt is
        // ignored and treated like the end of the wait, and the listener is removed in every case.
        synchronized(this){
            try{
                Mkv.getInstance().getPublishManager().addPublishListener(unpubListener);
                this.wait(timeout);
            }
            catch(InterruptedException e){}
            finally {
                Mkv.getInstance().getPublishManager().removePublishListener(unpubListener);
            }
                
        }
        
        if (unpubListener.getUnpublished() == true) {
            Log("unpublished, does not exist");
            return;
        }
        
        publishShouldNotExist();
        
    }
    
    private void publishShouldNotExist() throws TPRMTesterException {
        
        MkvObject pub = Mkv.getInstance().getPublishManager().getMkvObject(_pubName);
        if(pub == null){
            Log("unpublished, does not exist");
            return;
        }
        
        // This is logged through the one-argument Log, so a percent sign in the name or origin is
        // not read as a format specifier.
        String exMsg = String.format("Publication '%s' from '%s' exists!", _pubName, (pub != null ? pub.getOrig(): ""));
        
        Log(exMsg);
        
        throw new TPRMTesterException(exMsg);
    }
    
    public synchronized void publishShouldNotExistAfterTimeout(long timeout) throws TPRMTesterException {
        
        try{
            Log("waiting for full timeout %d", timeout);
            this.wait(timeout);
        }
        catch(InterruptedException e){}
        
        publishShouldNotExist();
        
    }
    public void Log(String msg) {
        logger.add(String.format("UnpublishChecker> {%s} %s", _pubName, msg));
    }
    
    public void Log(String fmt, Object... args) {
        Log(String.format(fmt, args));
    }

}
