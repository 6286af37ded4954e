/*
 * Maps numeric result codes to a set of outcomes for creating an authentication request, and
 * convertFromCode is the only way shown from a number to a constant; any number it does not
 * recognise becomes GENERIC_ERROR.
 */
package com.selvolix.mkv.enums;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public enum MkvAuthenticationRequestCreationResult {
    SUCCESS,
    INACTIVE_SERVICE,
    METHOD_NOT_SUPPORTED,
    INVALID_SERVICE_ID,
    INVALID_ATTRIBUTE_MAP,
    ACTION_NOT_SUPPORTED,
    CUSTOM_ERROR,
    EXTERNAL_AUTH_TIMEOUT,
    EXTERNAL_AUTH_UNPUBLISH,
    EXTERNAL_AUTH_UNAVAILABLE,
    EXTERNAL_AUTH_MALFORMED_RESPONSE,
    GENERIC_ERROR,
    NOT_REGISTERED;
    
    /**
     * Looks the code up in a fixed switch: for example 41 gives INACTIVE_SERVICE, while 0, 2 or
     * any negative number gives GENERIC_ERROR. NOT_REGISTERED has no code here, so this method
     * never returns it.
     */
    public static MkvAuthenticationRequestCreationResult convertFromCode(int pshCode) {
        switch(pshCode) {
        case 1: return SUCCESS;
        case 19: return EXTERNAL_AUTH_TIMEOUT;
        case 20: return EXTERNAL_AUTH_UNPUBLISH;
        case 41: return INACTIVE_SERVICE;
        case 42: return EXTERNAL_AUTH_UNAVAILABLE;
        case 43: return METHOD_NOT_SUPPORTED;
        case 44: return EXTERNAL_AUTH_MALFORMED_RESPONSE;
        case 47: return INVALID_SERVICE_ID;
        case 64: return INVALID_ATTRIBUTE_MAP;
        case 65: return ACTION_NOT_SUPPORTED;
        case 98: return CUSTOM_ERROR;
        default: 
            return GENERIC_ERROR;
        }
    }
}
