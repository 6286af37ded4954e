package com.selvolix.mkv;

import com.selvolix.mkv.events.MkvOnBehalfOfFeatureLicenseListener;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvUnregisteredStatusException;
import com.selvolix.mkv.exceptions.MkvUnsupportedOperationException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepClassMembers;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * This interface declare the agreement to register a subscription license for
 * onBehalvOf entity.
 */
@Keep
@KeepClassMembers
@KeepPublicClassMemberNames
public interface MkvOnBehalfOfFeatureLicenseManager {

    /**
     * This option is used to set the recovery mode. The recovery mode can be:
     * none the subscription license is just registered. noProvider the
     * subscription license is set only if a feature provider is not already
     * known.
     * 
     * @param user
     * @param onBehalfOf
     * @param feature
     * @param mode
     * @throws MkvUnregisteredStatusException
     * @throws MkvUnsupportedOperationException
     * @throws MkvException
     */
    public void requestOnBehalfOf(String feature, String user, String onBehalfOf, int mode)
            throws MkvUnregisteredStatusException, MkvUnsupportedOperationException, MkvException;
    
    /**
     * Provides the real user that owns all the feature License for the
     * "apparent" user.
     * 
     * @param user
     * @param feature
     * @return
     */
    public int getAcquiredOnBehalfOf(String user, String feature);
    
    /**
     * Adds a listener for the given feature.
     */
    public boolean addOnBehalfOfFeatureLicenseListener(String feature, MkvOnBehalfOfFeatureLicenseListener listener);
    
    /**
     * Removes a listener from the given feature.
     */
    public boolean removeOnBehalfOfFeatureLicenseListener(String feature, MkvOnBehalfOfFeatureLicenseListener listener);
    
    /**
     * Is the onBehalfof functionality supported?
     * 
     * @return false iff unsupported
     */
    public boolean isOnBehalfOfFeatureSupported();
}
