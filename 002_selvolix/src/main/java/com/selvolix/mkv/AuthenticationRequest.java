/*
 * Drives a two-step authentication exchange for a single credentials copy. trySend sends the first
 * request with the component name. notifyAuthenticationResponse1 answers code 0x15 by sending
 * encrypted credentials built with the temporary token, and notifyAuthenticationResponse2 passes
 * the final token and result to the listener. toSend marks whether the first step still has to go
 * out, and reset sets it again.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvAuthenticationResult;
import com.selvolix.mkv.events.MkvAuthenticationListener;
import com.selvolix.utils.Dea;

import java.io.IOException;

class AuthenticationRequest {

	final MkvAuthenticationCredentials credentials;

	final MkvAuthenticationListener lner;

	boolean toSend;

	AuthenticationRequest(MkvAuthenticationCredentials credentials,
			MkvAuthenticationListener lner) {
		this.toSend = true;
		// Builds a new credentials object from the caller's fields, so later reassignment of those
		// fields on the caller's object leaves this request unchanged.
		this.credentials = new MkvAuthenticationCredentials(
				credentials.registrationToken, credentials.component,
				credentials.user, credentials.password,
				credentials.newPassword, credentials.userKey,
				credentials.host, credentials.hwInfo,
				credentials.version, credentials.appVersion);
		this.lner = lner;
	}

	String getComponent() {
		return credentials.getComponent();
	}

	void trySend(MkvConnection conn) {
		if (toSend) {
			try {
				conn.sendAuthenticationRequest1(credentials.getComponent());
				// Cleared only after a successful send, so an IOException leaves the request to be
				// retried by the next trySend.
				toSend = false;
			} catch (IOException ioe) {
				// stays pending, retried on the next call
			}
		}
	}

	private String makeCredentialsString() {
		// Joins fields with ';' in a fixed order: token, component, user, password, user key,
		// extended password and current millis. The extended new password is appended only when
		// one is set.
		String cs = credentials.getRegistrationToken() + ";"
				+ credentials.getComponent() + ";" + credentials.getUser()
				+ ";"
				+ MkvAuthenticationCredentials.getDeaPassword(credentials
						.getPassword()) + ";" + credentials.getUserKey() + ";"
				+ MkvAuthenticationCredentials.getDeaExtPassword(credentials
						.getPassword()) + ";" + System.currentTimeMillis();
		if (credentials.getNewPassword() != null) {
			cs = cs
					+ ";"
					+ MkvAuthenticationCredentials.getDeaExtPassword(credentials
							.getNewPassword());
		}
		return cs;
	}

	private String makeEncryptedCredentials(String tempToken) {
		return Dea.MKVeP(makeCredentialsString(), tempToken);
	}

	boolean notifyAuthenticationResponse1(MkvConnection conn, String key,
			String tempToken, byte err) {
		switch (err) {
		case 0x15:
			try {
				conn.sendAuthenticationRequest2(key,
						makeEncryptedCredentials(tempToken));
			} catch (IOException ioe) {
				// A failed send sets toSend again, so the exchange restarts at trySend; true is
				// still returned.
				reset();
			}
			return true;
		default:
			// Any other code reports a generic error with no token and returns false.
			lner.onCall(null, MkvAuthenticationResult.AUTHENTICATION_GENERIC_ERROR);
			return false;
		}
	}

	void notifyAuthenticationResponse2(String token, byte err) {
		MkvAuthenticationResult res = MkvAuthenticationResult
				.getAuthenticationResult(err);
		lner.onCall(token, res);
	}

	void reset() {
		toSend = true;
	}
}
