package com.selvolix.registry;

import java.io.IOException;

/**
 * A user information retrieved from Registry
 */
public class UserRecord {

    /**
     * Nothing here has a default. A missing UserID or Passwdlen throws NumberFormatException, and
     * a missing string field stays null.
     */
    public UserRecord(RecordParser rec) throws IOException {
        userId          = rec.getInt    ("UserID");
        userName        = rec.getString ("UserName");
        passwd          = rec.getString ("Passwd");
        passwdLen       = rec.getInt    ("Passwdlen");
        // Only the first Passwdlen characters of the received value are kept. substring throws
        // StringIndexOutOfBoundsException if Passwdlen is negative or longer than the string.
        passwd			= rec.getString ("Passwd").substring( 0, passwdLen );
        type            = rec.getString ("Type");
        groups          = rec.getString ("Groups");
        auth            = rec.getString ("Auth");
        authSource      = rec.getString ("AuthSource");
        
        // A null or empty Auth counts as standard, as does the exact, case-sensitive value
        // "Standard".
        isStandard = auth == null || auth.length() == 0 || auth.equals("Standard");        
    }

    /**
     * The list of related groups.
     * @return Returns the groups.
     */
    public final String getGroups() {
        return groups;
    }

    /**
     * The user password
     * @return Returns the passwd.
     */
    public final String getPasswd() {
        return passwd;
    }

    /**
     * The length of the password
     * @return Returns the passwdLen.
     */
    public final int getPasswdLen() {
        return passwdLen;
    }

    /**
     * User type
     * @return Returns the type.
     */
    public final String getType() {
        return type;
    }

    /**
     * User identifier
     * @return Returns the userId.
     */
    public final int getUserId() {
        return userId;
    }

    /**
     * User name
     * @return Returns the userName.
     */
    public final String getUserName() {
        return userName;
    }
    
    public final boolean isStandard() {
        return isStandard;
    }
    
    public final String getAuth() {
        return auth;
    }
    
    public final String getAuthSource() {
        return authSource;
    }

    /** user identifier */
    private int userId;
    
    /** user name */
    private String userName;
    
    /** 
     * The user password, truncated to passwdLen characters.
     * Check isStandard() to know if this is a standard authentication.
     */
    private String passwd;
    
    /** the password length */
    private int passwdLen;
    
    /** user type */
    private String type;
    
    /** the list of related groups */
    private String groups;
    
    /** 
     * Authentication type: empty or "Standard" for a standard authentication.
     */
    private String auth;
    
    /** Authentication source */
    private String authSource;
    
    /**
     * When true this is a standard authentication
     * (auth is empty or "Standard").
     */
    private boolean isStandard;
}
