package com.selvolix.mkv.events;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * This event is passed to a listener each time a license state changes.
 * 
 * 
 */
@Keep
@KeepPublicClassMemberNames
public interface MkvLicenseEvent {
    /**
     * returns the license feature name
     * 
     * @return the feature name
     */
    public String getFeature();

    /**
     * Returns the number of licenses currently acquired
     * 
     * @return the number of licenses
     */
    public int getNum();

    /**
     * if result is ok returns the number of licenses locked else returns MKV_NOLICENSE_*
     */
    public int getLocked();
}
