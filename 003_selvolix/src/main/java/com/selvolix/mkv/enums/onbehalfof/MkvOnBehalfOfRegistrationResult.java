/*
 * Converts registration result codes from two numberings into one enum of registration outcomes,
 * and reduces an outcome to an MkvLicenseError. Each method is a stateless switch with a default
 * branch, so unlisted input gives REGISTRATION_GENERIC_ERROR or MkvLicenseError.GENERIC_ERROR
 * rather than null.
 */
package com.selvolix.mkv.enums.onbehalfof;

import com.selvolix.mkv.enums.MkvLicenseError;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public enum MkvOnBehalfOfRegistrationResult {
    REGISTRATION_SUCCESSFUL, 
    REGISTRATION_LICENSE_NOT_AVAILABLE, 
    REGISTRATION_LICENSE_EXPIRED, 
    REGISTRATION_LICENSE_EXHAUSTED, 
    REGISTRATION_ALREADY_LOGGED, 
    REGISTRATION_MISSING_SESSION, 
    REGISTRATION_SERVICE_NOT_AVAILABLE, 
    REGISTRATION_GENERIC_ERROR;
    /**
     * Exact-match switch on the raw code: 1 gives REGISTRATION_SUCCESSFUL, 60 to 62 give the three
     * license failures, and e.g. 2 falls to REGISTRATION_GENERIC_ERROR.
     */
    public static MkvOnBehalfOfRegistrationResult convertFromPshNetCode(int code){
        switch(code){
            case 1:{
                return REGISTRATION_SUCCESSFUL; 
            }
            case 60:{
                return REGISTRATION_LICENSE_NOT_AVAILABLE; 
            }
            case 61:{
                return REGISTRATION_LICENSE_EXPIRED; 
            }
            case 62:{
                return REGISTRATION_LICENSE_EXHAUSTED; 
            }
            case 5:{
                return REGISTRATION_ALREADY_LOGGED; 
            }
            case 39:{
                return REGISTRATION_MISSING_SESSION; 
            }
            case 18:{
                return REGISTRATION_SERVICE_NOT_AVAILABLE; 
            }
            default:{
                return REGISTRATION_GENERIC_ERROR;
            }
        }
    }
    
    /**
     * Only success and the three license constants map to their own MkvLicenseError;
     * ALREADY_LOGGED, MISSING_SESSION, SERVICE_NOT_AVAILABLE and GENERIC_ERROR all reach the
     * default. Switching on a null result throws NullPointerException.
     */
    public static MkvLicenseError getLicenseResultFromRegistrationResult(MkvOnBehalfOfRegistrationResult result){
        switch(result){
            case REGISTRATION_SUCCESSFUL:{
                return (MkvLicenseError.OK); 
            }
            case REGISTRATION_LICENSE_EXHAUSTED:{
                return (MkvLicenseError.EXHAUSTED); 
            }
            case REGISTRATION_LICENSE_EXPIRED:{
                return (MkvLicenseError.EXPIRED); 
            }
            case REGISTRATION_LICENSE_NOT_AVAILABLE:{
                return (MkvLicenseError.NOT_AVAILABLE); 
            }
            default:{
                return(MkvLicenseError.GENERIC_ERROR); 
            }
        }
    }
    
    /**
     * The parameter type is written fully qualified because it shares its simple name with this
     * enum, so it can't be imported here. Its numbering differs from convertFromPshNetCode: 5
     * gives REGISTRATION_LICENSE_EXPIRED here but REGISTRATION_ALREADY_LOGGED there.
     */
    public static MkvOnBehalfOfRegistrationResult convertFromOldOnBehalfOfRegistrationResult(com.selvolix.mkv.enums.MkvOnBehalfOfRegistrationResult oldOne){
        switch(oldOne.intValue()){
            case 0:{
                return REGISTRATION_SUCCESSFUL; 
            }
            case 4:{
                return REGISTRATION_LICENSE_NOT_AVAILABLE; 
            }
            case 5:{
                return REGISTRATION_LICENSE_EXPIRED; 
            }
            case 6:{
                return REGISTRATION_LICENSE_EXHAUSTED; 
            }
            case 2:{
                return REGISTRATION_ALREADY_LOGGED; 
            }
            case 24:{
                return REGISTRATION_MISSING_SESSION; 
            }
            case 29:{
                return REGISTRATION_SERVICE_NOT_AVAILABLE; 
            }
            default:{
                return REGISTRATION_GENERIC_ERROR;
            }
        }
    }
}
