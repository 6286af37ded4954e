/*
 * Outcomes of unregistering on behalf of a component. Six constants pair a local code from 0 to 5
 * with their own name, and getFromNetCode translates a code received from the network into one of
 * them. The network codes differ from the local ones, so intValue of a translated result is not
 * the number that came in.
 */
package com.selvolix.mkv.enums;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public class MkvOnBehalfOfUnRegistrationResult
{
  
  /**
   * These local codes are separate from the network values handled by getFromNetCode; for example,
   * UNREGISTRATION_GENERIC_ERROR is 2 here.
   */
  public static final int UNREGISTRATION_SUCCESSFUL_code                  = 0;
  public static final int UNREGISTRATION_MISSING_SESSION_code             = 1;
  public static final int UNREGISTRATION_GENERIC_ERROR_code               = 2;
  public static final int UNREGISTRATION_DAEMON_DISCONNECTED_code         = 3;
  public static final int UNREGISTRATION_DAEMON_NOT_AUTHORIZED_code       = 4;
  public static final int UNREGISTRATION_COMPONENT_ALREADY_UNREGISTERED_code = 5;

  /**
   * UnRegistration successful
   */
  public static final MkvOnBehalfOfUnRegistrationResult UNREGISTRATION_SUCCESSFUL = new MkvOnBehalfOfUnRegistrationResult(UNREGISTRATION_SUCCESSFUL_code, "UNREGISTRATION_SUCCESSFUL");
  
  /**
   * For opening a node on a new connection, this component needs password challenge (so a session token). 
   */
  public static final MkvOnBehalfOfUnRegistrationResult UNREGISTRATION_MISSING_SESSION = new MkvOnBehalfOfUnRegistrationResult(UNREGISTRATION_MISSING_SESSION_code, "UNREGISTRATION_MISSING_SESSION");
  
  /**
   * A connection as DAEMON has been lost for the request service. 
   */
  public static final MkvOnBehalfOfUnRegistrationResult UNREGISTRATION_DAEMON_DISCONNECTED = new MkvOnBehalfOfUnRegistrationResult(UNREGISTRATION_DAEMON_DISCONNECTED_code, "UNREGISTRATION_DAEMON_DISCONNECTED");
  
  
  public static final MkvOnBehalfOfUnRegistrationResult UNREGISTRATION_DAEMON_NOT_AUTHORIZED = new MkvOnBehalfOfUnRegistrationResult(UNREGISTRATION_DAEMON_NOT_AUTHORIZED_code, "UNREGISTRATION_DAEMON_NOT_AUTHORIZED");
  
  
  /**
   * The component is trying to unregister itself even if already unregistered.
   */
  public static final MkvOnBehalfOfUnRegistrationResult UNREGISTRATION_COMPONENT_ALREADY_UNREGISTERED = new MkvOnBehalfOfUnRegistrationResult(UNREGISTRATION_COMPONENT_ALREADY_UNREGISTERED_code, "UNREGISTRATION_COMPONENT_ALREADY_UNREGISTERED");
  
  public static final MkvOnBehalfOfUnRegistrationResult UNREGISTRATION_GENERIC_ERROR = new MkvOnBehalfOfUnRegistrationResult(UNREGISTRATION_GENERIC_ERROR_code, "UNREGISTRATION_GENERIC_ERROR");
  

  /**
   * Returns the local code, not the network code the result may have been mapped from.
   */
  public final int intValue() {
    return code;
  }
  
  @Override
  public String toString() {
    // Returns the literal name given at construction, for example
    // "UNREGISTRATION_MISSING_SESSION".
    return name;
  }

  /** Maps a network result code to its result; unknown codes give UNREGISTRATION_GENERIC_ERROR. */
  public static MkvOnBehalfOfUnRegistrationResult getFromNetCode(int code){
    // Only five network values are recognised, and any other, including 0 and negatives, becomes
    // UNREGISTRATION_GENERIC_ERROR, so the method never returns null; for example, 0x12 returns
    // UNREGISTRATION_DAEMON_DISCONNECTED, whose intValue is 3.
    switch( code ){
    
    case (int)0x01 :
      return UNREGISTRATION_SUCCESSFUL; 
      
    case (int)0x07 :
      return UNREGISTRATION_COMPONENT_ALREADY_UNREGISTERED; 
      
    case (int)0x12 :
      return UNREGISTRATION_DAEMON_DISCONNECTED; 
      
    case (int)0x27 :
      return UNREGISTRATION_MISSING_SESSION; 
      
    case (int)0x28:
      return UNREGISTRATION_DAEMON_NOT_AUTHORIZED; 
      
    default:
      return UNREGISTRATION_GENERIC_ERROR;
      
    }
  }
  
  private final int code;
  private final String name;

  
  private MkvOnBehalfOfUnRegistrationResult(int code, String name) {
    this.code = code;
    this.name = name;
  }
  
  
}
