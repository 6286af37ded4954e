/*
 * Static helper that builds an MkvCallerInfoImpl from a caller name, registration token and
 * address.
 */
package com.selvolix.mkv.onbehalfof;

public class CallerInfoFactory {
    
    public static MkvCallerInfoImpl createCallerInfo(String callerName, String registrationToken, String inetAddress){
        return new MkvCallerInfoImpl(callerName, registrationToken, inetAddress);
    }

}
