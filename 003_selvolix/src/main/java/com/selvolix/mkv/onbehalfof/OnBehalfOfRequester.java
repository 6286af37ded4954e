package com.selvolix.mkv.onbehalfof;

import com.selvolix.mkv.events.onbehalfof.MkvOnBehalfOfAuthenticationWithPasswordResponseListener;
import com.selvolix.mkv.events.onbehalfof.MkvOnBehalfOfAuthenticationWithTokenResponseListener;
import com.selvolix.mkv.events.onbehalfof.MkvOnBehalfOfUnregistrationListener;

/**
 * This interface contains methods for sending requests for the On Behalf Of protocol
 * to the server-side daemon. The results are delivered through the given listeners.
 */
public interface OnBehalfOfRequester {

	/**
	 * Sends a token authentication request to the remote daemon.
	 * The provided listener is invoked when the authentication result has been received from the daemon.
	 * @param serviceId the identifier of the authentication service.
	 * @param tokenEncoding the encoding the token field uses.
	 * @param tokenValue the actual authentication data encoded into a string.
	 * @param otp an optional additional one-time passcode.
	 * @param compType a tag for the client.
	 * @param host the host that originated the request.
	 * @param hwInfo information about the hardware that launched the request.
	 * @param authenticationListener a callback that will get invoked on authentication result.
	 */
	public void authenticateWithToken(String serviceId, String tokenEncoding,
			String tokenValue, String otp, String compType, String host,
			String hwInfo,
			MkvOnBehalfOfAuthenticationWithTokenResponseListener authenticationListener);


	/**
	 * Sends a username/password authentication request to the remote daemon.
	 * The provided listener is invoked when the authentication result has been received from the daemon.
	 * @param username the username.
	 * @param password the corresponding password.
	 * @param newPassword a new password to use if the password is expired or must be changed.
	 * @param otp an optional additional one-time passcode.
	 * @param compType a tag for the client.
	 * @param host the host that originated the request.
	 * @param hwInfo information about the hardware that launched the request.
	 * @param authenticationListener a callback that will get invoked on authentication result.
	 */
	public void authenticateWithPassword(String username, String password,
			String newPassword, String otp, String compType, String host,
			String hwInfo,
			MkvOnBehalfOfAuthenticationWithPasswordResponseListener authenticationListener);


	/**
	 * Sends an unregistration request to the remote daemon.
	 * The provided listener is invoked when the unregistration result has been received from the daemon.
	 * @param component the name of the registered component.
	 * @param authenticationToken the token obtained from a successful authentication.
	 * @param userListener the handler that will be called when the unregistration ends.
	 */
	public void unregister(String component, String authenticationToken, MkvOnBehalfOfUnregistrationListener userListener);
}
