/*
 * Holds one component's registration credentials and runs the authentication exchange over an
 * MkvConnection. registerComponent sends the component's auth key, once until resetFirstAttempt is
 * called. authenticate answers a server reply with code 21 by sending a token: the credentials
 * joined into one string and encrypted under the server's temporary token. notifyAuthResult turns
 * the server's result code into an MkvAuthenticationResult for the listener.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvAuthenticationResult;
import com.selvolix.mkv.events.MkvAuthenticationListener;
import com.selvolix.mkv.events.MkvAuthenticationListenerExt;
import com.selvolix.utils.PasswordCipher;
import com.selvolix.utils.PasswordCipher.CharsetMode;

import java.io.IOException;

class MkvAuthenticator {
    /**
     * This flag keeps registerComponent from resending the key. It is cleared only after a
     * successful send and set again by resetFirstAttempt, which authenticate also calls when its
     * send fails.
     */
    private boolean firstAttempt = true;
    private final String registrationToken;
    private final String component;
    private final String username;
    private final String password;
    private final String newPassword;
    private final String userKey;
    private final String host;
    private final String compType;
    private final String otp;
    /**
     * The charset is UTF8 when full UTF-8 support is requested and DEFAULT otherwise. Every
     * password encryption in the auth string uses it.
     */
    private final CharsetMode charset;
    private final MkvAuthenticationListener listener;

    public MkvAuthenticator(RegistrationInfo credentials, boolean full_utf8_support,
                            MkvAuthenticationListener listener) {
        registrationToken = credentials.registrationToken;
        component = credentials.component;
        username = credentials.username;
        password = credentials.password;
        newPassword = credentials.newPassword;
        userKey = credentials.userKey;
        host = credentials.host;
        compType = credentials.compType;
        otp = credentials.otp;
        this.charset = full_utf8_support ? CharsetMode.UTF8 : CharsetMode.DEFAULT;
        this.listener = listener;
    }

    MkvAuthenticator(String registrationToken, String component,
                     String username, String password, String newPassword,
                     String userkey, String host, String compType, String otp, boolean full_utf8_support,
                     MkvAuthenticationListener listener) {
        this.registrationToken = registrationToken;
        this.component = component;
        this.username = username;
        this.password = password;
        this.newPassword = newPassword;
        this.userKey = userkey;
        this.host = host;
        this.compType = compType;
        this.otp = otp;
        this.charset = full_utf8_support ? CharsetMode.UTF8 : CharsetMode.DEFAULT;
        this.listener = listener;
    }

    /**
     * The get method for the field component
     * @return Returns the component.
     *
     */
    String getComponent() {
        return component;
    }

    /**
     * An IOException leaves firstAttempt true, so the next call tries to send the key again.
     */
    void registerComponent(MkvConnection conn) {
        if (firstAttempt)
            try {
                conn.sendAuthKey(component);
                firstAttempt = false;
            } catch (IOException e) {
            }
    }
    
    private String buildAuthString() {
        // The string has seven fields joined by ';': token, component, username, encrypted
        // password, userKey, prefix-encrypted password and the current time in ms. A new password
        // adds an eighth field. The timestamp makes each string differ between calls, and null
        // fields appear as the text "null".
        String cs = registrationToken + ";"
                + component + ";"
                + username + ";"
                + RegistrationInfo.encrypt(password, charset) + ";"
                + userKey + ";"
                + RegistrationInfo.encryptWithPrefix(password, charset) + ";"
                + System.currentTimeMillis();
        
        if (newPassword != null)
            cs += ";" + RegistrationInfo.encryptWithPrefix(newPassword, charset);

        return cs;
    }
    
    private String buildAuthToken(String tempToken) {
        return PasswordCipher.encrypt(buildAuthString(), tempToken);
    }

    boolean authenticate(MkvConnection conn, String key, String tempToken, byte err) {
        // Only code 21 starts the token exchange. Any other code reports a generic error with a
        // null token and returns false.
        if (err != 21) {
            listener.onCall(null, MkvAuthenticationResult.AUTHENTICATION_GENERIC_ERROR);
            return false;
        } else {
            try {
                // The literal 0 is passed unchanged to sendAuthenticationRequest.
                conn.sendAuthenticationRequest(key, buildAuthToken(tempToken), host, compType, 0, otp);
            } catch (IOException ioe) {
                resetFirstAttempt();
            }
            
            // The method returns true even when the send failed; the failure shows only as a reset
            // of firstAttempt.
            return true;
        }
    }

    void notifyAuthResult(String token, byte err, String customErrMsg) {
        MkvAuthenticationResult res = MkvAuthenticationResult.getAuthenticationResult(err);
        // An extended listener also receives the server's custom error message, while a plain
        // listener gets only the token and result.
        if (listener instanceof MkvAuthenticationListenerExt)
            ((MkvAuthenticationListenerExt)listener).onCallExt(token, res, customErrMsg);
        else
            listener.onCall(token, res);
    }

    void resetFirstAttempt() {
        firstAttempt = true;
    }
}
