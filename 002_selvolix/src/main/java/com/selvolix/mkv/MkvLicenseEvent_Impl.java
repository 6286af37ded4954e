/*
 * Immutable license event holding a feature name and two integer counts, num and locked. The
 * values are set once in the constructor and are exposed only through the MkvLicenseEvent getters.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.events.MkvLicenseEvent;

class MkvLicenseEvent_Impl implements MkvLicenseEvent {

    private final String feature;
    private final int    num;
    private final int    locked;

    MkvLicenseEvent_Impl(String feature, int num, int locked) {
        this.feature = feature;
        this.num = num;
        this.locked = locked;
    }
    
    /* (non-Javadoc)
     * @see com.selvolix.mkv.events.MkvLicenseEvent#getFeature()
     */
    public String getFeature() {
        return feature;
    }
    
    /* (non-Javadoc)
     * @see com.selvolix.mkv.events.MkvLicenseEvent#getNum()
     */
    public int getNum() {
        return num;
    }

    /* (non-Javadoc)
     * @see com.selvolix.mkv.events.MkvLicenseEvent#getLocked()
     */
    public int getLocked() {
        return locked;
    }
}
