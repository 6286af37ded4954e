/*
 * Checks a password against the property "mkv.<user>", whose value must equal the encoded form of
 * that password.
 */
package com.selvolix.utils;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.Properties;

@Keep
@KeepPublicClassMemberNames
public class MkvGatewayHelper {
    private static String encode(String plaintext) {
        String encoded = new Dea(plaintext, true, false).toString();
        // The last three characters of the Dea output are dropped before comparison, so the stored
        // property must hold the shortened form.
        encoded = encoded.substring(0, encoded.length() - 3);
        return encoded;
    }
    
    public static boolean checkUserToolCredentials(Properties props,String user, String password) throws NullPointerException {
        if (props == null || user == null || password == null) {
            throw new NullPointerException();
        }
        
        String key = "mkv."+user;
        String val = props.getProperty(key);
        // Both sides are trimmed, so padding in the properties file does not matter. A user with
        // no property is rejected rather than raising an error.
        return val != null && val.trim().equals(encode(password).trim());
    }
}
