package com.selvolix.mkv;

import com.selvolix.utils.Dea;

/**
 * The credentials used in the authentication process.
 * 
 * @see com.selvolix.mkv.MkvAuthenticationCredentials#getNewPassword()
 */
public class MkvAuthenticationCredentials {

	final String registrationToken;
	final String component;
	final String user;
	final String password;
	final String newPassword;
	final String userKey;
	final String host;
	final String hwInfo;
	final int version;
	final int appVersion;

	MkvAuthenticationCredentials() {
		this(null, null, null, null, null, null, null, null, 0, 0);
	}

	/**
	 * Constructor that specifies the values of the credentials.
	 * 
	 * @param registrationToken
	 *            the registration token.
	 * @param component
	 *            the component name.
	 * @param user
	 *            the current user of the session
	 * @param password
	 *            current password
	 * @param newPassword
	 *            password to be set, or null
	 * @param userKey
	 *            a distinctive key of the user.
	 * @param host
	 *            the host.
	 * @param hwInfo
	 *            the hardware information.
	 * @param version
	 *            the API version.
	 * @param appVersion
	 *            the PSH application version.
	 * @see com.selvolix.mkv.MkvAuthenticationCredentials#getNewPassword()
	 */
	public MkvAuthenticationCredentials(String registrationToken, String component, String user, String password,
			String newPassword, String userKey, String host, String hwInfo, int version, int appVersion) {
		this.registrationToken = registrationToken;
		this.component = component;
		this.user = user;
		this.password = password;
		this.newPassword = newPassword;
		this.userKey = userKey;
		this.host = host;
		this.hwInfo = hwInfo;
		this.version = version;
		this.appVersion = appVersion;
	}

	/**
	 * The registration token.
	 * 
	 * @return is the registration token.
	 */
	public String getRegistrationToken() {
		return registrationToken;
	}

	/** The component name.
	 * 
	 * @return the component name.
	 * @see com.selvolix.mkv.Mkv#start
	 */
	public String getComponent() {
		return component;
	}

	/**
	 * The user name.
	 * 
	 * @return the current user of the session
	 */
	public String getUser() {
		return user;
	}

	/**
	 * The password.
	 * 
	 * @return the password sent by the authentication process
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * The new password.
	 * 
	 * @return password to be set, or null.
	 */
	public String getNewPassword() {
		return newPassword;
	}

	/**
	 * @param inputPassword
	 *            insert password
	 * @return the password encoded with Dea.
	 */
	public static String getDeaPassword(String inputPassword) {
		return new Dea(inputPassword, true).toString();
	}

	/**
	 * @param inputPassword
	 *            insert password
	 * @return the full Dea encoding of the password, prefixed with "mkvdes:".
	 */
	public static String getDeaExtPassword(String inputPassword) {
		return "mkvdes:" + new Dea(inputPassword, true).toFullString();
	}

	/**
	 * @return a distinctive key of the user.
	 */
	public String getUserKey() {
		return userKey;
	}

}
