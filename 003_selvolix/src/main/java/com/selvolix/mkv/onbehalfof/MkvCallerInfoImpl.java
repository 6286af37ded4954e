package com.selvolix.mkv.onbehalfof;

import com.selvolix.mkv.MkvCallerInfo;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepName;

/**
 * Implementation of the {@link MkvCallerInfo} interface. Holds the information
 * on a user that triggered a request or an action.
 */
@Keep
public final class MkvCallerInfoImpl implements MkvCallerInfo{
    /**
     * Each field is set once in the constructor and never changed; nulls are kept as given.
     */
    final String callerName;
    final String registrationToken;
    final String inetAddress;

    /**
     * Creates a new {@link MkvCallerInfoImpl} holding all the caller information.
     */
    @KeepName
    MkvCallerInfoImpl(String callerName, String registrationToken, String inetAddress) {
        this.callerName = callerName;
        this.registrationToken = registrationToken;
        this.inetAddress = inetAddress;
    }

    @Override
    public String getCallerName() {
        return callerName;
    }

    public String getRegistrationToken() {
        return registrationToken;
    }

    @Override
    public String getInetAddress() {
        return inetAddress;
    }

    @Override
    public String toString() {
        // The registration token is left out, so the text form shows only the name and the
        // address.
        return "[callerName="+callerName+", inetAddress="+inetAddress+"]";
    }
}
