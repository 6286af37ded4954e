/*
 * Immutable holder for a license event: a feature name and two integers set in the constructor and
 * returned unchanged by getFeature, getNum and getLocked.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.events.MkvLicenseEvent;

class LicenseEventImpl implements MkvLicenseEvent
{

    private final String feature;
    private final int number;
    private final int locked;

    LicenseEventImpl(String feature, int num, int locked)
    {
        this.feature = feature;
        this.number = num;
        this.locked = locked;
    }

    public String getFeature()
    {
        return this.feature;
    }

    public int getNum()
    {
        return this.number;
    }

    public int getLocked()
    {
        return this.locked;
    }

}
