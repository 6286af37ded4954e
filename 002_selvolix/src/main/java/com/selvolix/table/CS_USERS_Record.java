package com.selvolix.table;

import java.io.IOException;

/**
 * CS_USERS - Standard ion Table
 */

public class CS_USERS_Record {
	
	private int UserID;
	private String UserName;
	private String Passwd;
	private int Passwdlen;
	private String Type;
	private String Groups;
	private String Auth; // authentication type
	private String AuthSource; // source of the authentication
	
	private boolean standardAuth; // true when Auth is empty or "Standard"
	

	
	/**
	 * Fields are fixed at construction, and no setters exist. standardAuth is derived once here
	 * from Auth.
	 */
	public CS_USERS_Record(MkvDBRecordReader rec) throws IOException {

		this.UserID = rec.getInteger("UserID");
		this.UserName = rec.getString("UserName");
		this.Passwd = rec.getString("Passwd");
		this.Passwdlen = rec.getInteger("Passwdlen");
		// This overwrites the value read above. Passwdlen must not exceed the stored string's
		// length, or substring throws StringIndexOutOfBoundsException.
		this.Passwd = rec.getString("Passwd").substring(0, Passwdlen);
		this.Type = rec.getString("Type");
		this.Groups = rec.getString("Groups");
		
		this.Auth = rec.getString("Auth");
		this.AuthSource = rec.getString("AuthSource");
		
		// The match is case-sensitive. "standard" or " Standard" count as non-standard, while null
		// and "" count as standard.
		this.standardAuth =
				Auth==null || Auth.length()==0 || Auth.equals("Standard");
		
	}

	public final String getGroups() {
		return Groups;
	}

	public final String getPasswd() {
		return Passwd;
	}

	public final int getPasswdlen() {
		return Passwdlen;
	}

	public final String getType() {
		return Type;
	}

	public final int getUserID() {
		return UserID;
	}

	public final String getUserName() {
		return UserName;
	}

	public final boolean hasStandardAuth() {
		return standardAuth;
	}
	
	
	/**
	 * @return the constant representing the std autentication method or the
	 * "value" as the type of the authentication provider 
	 */
	public final String getAuth() {
		return Auth;
	}

	public final String getAuthSource() {
		return AuthSource;
	}

}
