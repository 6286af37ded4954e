package com.selvolix.mkv;

import com.selvolix.utils.PasswordCipher;

/**
 * 
 * Complex registration information needed for register new user and change password
 */
public class RegistrationInfo {
    
    /**
     * Fields are final and package-visible; host, hwInfo and both versions have no getters.
     */
    final String registrationToken;
    final String component;
    final String user;
    final String password;
    final String newPassword;
    final String otp;
    final String userKey;
    final String host;
    final String hwInfo;
    final int version;
    final int appVersion;
    final String license;
            
    /**
     * Constructor
     * @param registrationToken Registration token 
     * @param component Component name
     * @param user User name
     * @param password User password
     * @param newPassword User new password
     * @param otp One time password
     * @param userKey user key
     * @param host Host
     * @param hwInfo Hardware information
     * @param license License name
     * @param version Client product version (major+minor)
     * @param appVersion Client application version (major+minor)
     */
    public RegistrationInfo(String registrationToken, String component, String user, String password, String newPassword, String otp, String userKey, String host, String hwInfo, String license, int version, int appVersion) {
        this.registrationToken = registrationToken;
        this.component = component;
        this.user = user;
        this.password = password;
        this.newPassword = newPassword;
        this.otp = otp;
        this.userKey=userKey;
        this.host=host;
        this.hwInfo=hwInfo;
        this.license=license;
        this.version=version;
        this.appVersion=appVersion;
    }

    public String getRegistrationToken() {
        return registrationToken;
    }

    public String getComponent() {
        return component;
    }
    
    public String getUser() {
        return user;
    }
    
    public String getPassword() {
        return password;
    }
    
    public String getNewPassword() {
        return newPassword;
    }    

    /** Encrypt the given password
     * @return Encrypted password
     */
    static public String encrypt(String inputPassword, PasswordCipher.CharsetMode encoding) {
        // Returns the cipher's toString(), while encryptWithPrefix uses encode().
        return new PasswordCipher(inputPassword, true, encoding).toString();
    }

    /** Encrypt the given password and prefix it with "mkvdes:"
     * @return Encrypted password
     */
    static public String encryptWithPrefix(String inputPassword, PasswordCipher.CharsetMode encoding) {
        // Same cipher input as encrypt, but the text comes from encode() and carries the "mkvdes:"
        // prefix.
        return "mkvdes:"+ new PasswordCipher(inputPassword, true, encoding).encode();
    }
    
    public String getUserKey() {
        return userKey;
    }

    public String getLicense() {
        return license;
    }

    public String getOtp() {
        return otp;
    }
}
