/*
 * Holds the feature name and acquired value given to the constructor and returns them through the
 * event interface's getters. No setters exist, so the values stay as constructed.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.events.MkvOnBehalfOfFeatureLicenseEvent;

class OnBehalfOfFeatureLicenseEventImpl implements MkvOnBehalfOfFeatureLicenseEvent {

    private String feature;
    private int    acquired;

    OnBehalfOfFeatureLicenseEventImpl(String feature, int acquired) {
        this.feature  = feature;
        this.acquired = acquired;
    }

    @Override
    public String getFeature() {
        return feature;
    }

    @Override
    public int getAcquired() {
        return acquired;
    }

}
