/*
 * Converts a raw unregistration result code into an outcome of this enum and reduces that outcome
 * to an MkvLicenseError, with unlisted input falling to the generic error at both steps.
 */
package com.selvolix.mkv.enums.onbehalfof;

import com.selvolix.mkv.enums.MkvLicenseError;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public enum MkvOnBehalfOfUnregistrationResult {
    UNREGISTRATION_SUCCESSFUL, 
    UNREGISTRATION_MISSING_SESSION, 
    UNREGISTRATION_SERVICE_NOT_AVAILABLE, 
    UNREGISTRATION_DAEMON_NOT_AUTHORIZED, 
    UNREGISTRATION_COMPONENT_NOT_REGISTERED, 
    UNREGISTRATION_GENERIC_ERROR;
    
    /**
     * Codes 1, 39 and 18 match those the registration enum's convertFromPshNetCode uses for
     * success, missing session and service unavailable; 40 and 7 have no counterpart there, and
     * anything else, e.g. 60, gives UNREGISTRATION_GENERIC_ERROR.
     */
    public static MkvOnBehalfOfUnregistrationResult convertFromPshNetCode(int code){
        switch(code){
            case 1:{
                return UNREGISTRATION_SUCCESSFUL; 
            }            
            case 39:{
                return UNREGISTRATION_MISSING_SESSION;  
            }
            case 18:{
                return UNREGISTRATION_SERVICE_NOT_AVAILABLE;  
            }
            case 40:{
                return UNREGISTRATION_DAEMON_NOT_AUTHORIZED;  
            }              
            case 7:{
                return UNREGISTRATION_COMPONENT_NOT_REGISTERED;
            }
            default:{
                return UNREGISTRATION_GENERIC_ERROR;
            }
        }
    }    

    /**
     * Every value other than UNREGISTRATION_SUCCESSFUL yields MkvLicenseError.GENERIC_ERROR,
     * through its own case or the default, so the license result only tells success from failure;
     * a null argument throws NullPointerException.
     */
    public static MkvLicenseError getLicenseResultFromUnregistrationResult(MkvOnBehalfOfUnregistrationResult result){
        switch(result){
            case UNREGISTRATION_SUCCESSFUL:{
                return (MkvLicenseError.OK); 
            }
            case UNREGISTRATION_COMPONENT_NOT_REGISTERED:{
                return (MkvLicenseError.GENERIC_ERROR); 
            }
            case UNREGISTRATION_DAEMON_NOT_AUTHORIZED:{
                return (MkvLicenseError.GENERIC_ERROR); 
            }
            case UNREGISTRATION_MISSING_SESSION:{
                return (MkvLicenseError.GENERIC_ERROR); 
            }
            default:{
                return(MkvLicenseError.GENERIC_ERROR); 
            }
        }
    }
    
}
