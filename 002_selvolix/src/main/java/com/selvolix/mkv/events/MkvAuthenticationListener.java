package com.selvolix.mkv.events;

import com.selvolix.mkv.enums.MkvAuthenticationResult;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.EventListener;

/**
 * The MkvAuthenticationListener interface specifies a listener able to respond
 * to the events raised when user authentication goes fine of fails.
 * 
 * The ION Mkv API guarantees that the delivery of MkvAuthenticationEvents
 * happens asynchronously. This methods may be invoked by functions, such as
 * MkvSupplyDecoder.decode(byte[],int), which have processed received
 * authentication data.
 * 
 * 
 */
@Keep
@KeepPublicClassMemberNames
public interface MkvAuthenticationListener extends EventListener {
    /**
     * This method is called when user has been authenticated by Mkv core.
     * 
     * @param token
     *            containing authentication data.
     * @param result
     *            The result of user authentication or the on-behalf-of
     *            authentication of target user if token is an on-behalf-of token.
     */
    void onCall(String token, MkvAuthenticationResult result);    
}
