/*
 * Results of registering on behalf of another component, each an int code from 0 to 12 paired with
 * a name identical to its constant field. Private construction keeps the thirteen constants as the
 * only instances, so they can be compared with ==. No method in this class maps an int code back
 * to a constant, so a caller holding only a code must compare it against intValue of each
 * constant.
 */
package com.selvolix.mkv.enums;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public class MkvOnBehalfOfRegistrationResult
{

  /**
   * The codes run without gaps from 0 to 12; each must stay unique and match the constant built
   * from it below, because intValue reports exactly the number passed to the constructor.
   */
  public static final int REGISTRATION_SUCCESSFUL_code                    = 0;
  public static final int REGISTRATION_GENERIC_ERROR_code                 = 1;
  public static final int REGISTRATION_ALREADY_LOGGED_code                = 2;
  public static final int REGISTRATION_LICENSE_ERROR_code                 = 3;
  public static final int REGISTRATION_BAD_USER_code                      = 4;
  public static final int REGISTRATION_BAD_PASSWORD_code                  = 5;
  public static final int REGISTRATION_DISABLEDUSER_code                  = 6;
  public static final int REGISTRATION_DUPLICATEUSER_code                 = 7;
  public static final int REGISTRATION_PASSWORD_CHANGE_REQUIRED_code      = 8;
  public static final int REGISTRATION_NEW_PASSWORD_REJECTED_code         = 9;
  public static final int REGISTRATION_PASSWORD_EXPIRED_CHANGE_REQUIRED_code = 10;
  public static final int REGISTRATION_ACCOUNT_EXPIRED_code               = 11;
  public static final int REGISTRATION_DAEMON_DISCONNECTED_code           = 12;
  
  
  
  /**
   * Returns the stored code; for example, REGISTRATION_BAD_PASSWORD gives 5.
   */
  public final int intValue() {
    return code;
  }
  
  @Override
  public String toString() {
    // Returns the name given at construction, which for every constant here matches its field
    // name, so REGISTRATION_ACCOUNT_EXPIRED prints as "REGISTRATION_ACCOUNT_EXPIRED".
    return name;
  }
  
  /**
   * The declaration order of these constants does not matter: each uses only its compile-time
   * _code value and a literal name, so building GENERIC_ERROR before SUCCESSFUL changes nothing.
   */
  public static final MkvOnBehalfOfRegistrationResult REGISTRATION_GENERIC_ERROR = new MkvOnBehalfOfRegistrationResult(REGISTRATION_GENERIC_ERROR_code, "REGISTRATION_GENERIC_ERROR");
  public static final MkvOnBehalfOfRegistrationResult REGISTRATION_SUCCESSFUL = new MkvOnBehalfOfRegistrationResult(REGISTRATION_SUCCESSFUL_code, "REGISTRATION_SUCCESSFUL");
  public static final MkvOnBehalfOfRegistrationResult REGISTRATION_ALREADY_LOGGED = new MkvOnBehalfOfRegistrationResult(REGISTRATION_ALREADY_LOGGED_code, "REGISTRATION_ALREADY_LOGGED");
  public static final MkvOnBehalfOfRegistrationResult REGISTRATION_LICENSE_ERROR = new MkvOnBehalfOfRegistrationResult(REGISTRATION_LICENSE_ERROR_code, "REGISTRATION_LICENSE_ERROR");
  public static final MkvOnBehalfOfRegistrationResult REGISTRATION_BAD_USER = new MkvOnBehalfOfRegistrationResult(REGISTRATION_BAD_USER_code, "REGISTRATION_BAD_USER");
  public static final MkvOnBehalfOfRegistrationResult REGISTRATION_BAD_PASSWORD = new MkvOnBehalfOfRegistrationResult(REGISTRATION_BAD_PASSWORD_code, "REGISTRATION_BAD_PASSWORD");
  public static final MkvOnBehalfOfRegistrationResult REGISTRATION_DISABLEDUSER = new MkvOnBehalfOfRegistrationResult(REGISTRATION_DISABLEDUSER_code, "REGISTRATION_DISABLEDUSER");
  public static final MkvOnBehalfOfRegistrationResult REGISTRATION_DUPLICATEUSER = new MkvOnBehalfOfRegistrationResult(REGISTRATION_DUPLICATEUSER_code, "REGISTRATION_DUPLICATEUSER");
  public static final MkvOnBehalfOfRegistrationResult REGISTRATION_PASSWORD_CHANGE_REQUIRED = new MkvOnBehalfOfRegistrationResult(REGISTRATION_PASSWORD_CHANGE_REQUIRED_code, "REGISTRATION_PASSWORD_CHANGE_REQUIRED");
  public static final MkvOnBehalfOfRegistrationResult REGISTRATION_NEW_PASSWORD_REJECTED = new MkvOnBehalfOfRegistrationResult(REGISTRATION_NEW_PASSWORD_REJECTED_code, "REGISTRATION_NEW_PASSWORD_REJECTED");
  public static final MkvOnBehalfOfRegistrationResult REGISTRATION_PASSWORD_EXPIRED_CHANGE_REQUIRED = new MkvOnBehalfOfRegistrationResult(REGISTRATION_PASSWORD_EXPIRED_CHANGE_REQUIRED_code, "REGISTRATION_PASSWORD_EXPIRED_CHANGE_REQUIRED");
  public static final MkvOnBehalfOfRegistrationResult REGISTRATION_ACCOUNT_EXPIRED = new MkvOnBehalfOfRegistrationResult(REGISTRATION_ACCOUNT_EXPIRED_code, "REGISTRATION_ACCOUNT_EXPIRED");
  public static final MkvOnBehalfOfRegistrationResult REGISTRATION_DAEMON_DISCONNECTED = new MkvOnBehalfOfRegistrationResult(REGISTRATION_DAEMON_DISCONNECTED_code, "REGISTRATION_DAEMON_DISCONNECTED");

  /**
   * Both fields are final and set once in the constructor, so a constant's code and name never
   * change after class initialisation.
   */
  private final int code;
  private final String name;

  
  /**
   * Stores the arguments unchecked; code and name are tied together only by how the constants
   * above call it.
   */
  private MkvOnBehalfOfRegistrationResult(int code, String name) {
    this.code = code;
    this.name = name;
  }
  
  
}
