package com.selvolix.mkv.events;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * The MkvGenericAuditAvailabilityListener interface specifies a listener able
 * to respond to the availability of Generic Audit capabilities within connected
 * ION Mkv system or, more generally, within applications using ION Mkv
 * technology.
 * 
 * The ION Mkv API guarantees that an MkvGenericAuditAvailabilityListener is
 * called by a thread different from the one the listener was attached in.
 * 
 */
@Keep
@KeepPublicClassMemberNames
public interface MkvGenericAuditAvailabilityListener {
    /**
     * This method is called each time Generic Audit service availability state changes.
     * 
     * @param available
     *            true if Generic Audit service is available otherwise false.
     */
    void onAvailability(boolean available);
}
