package com.selvolix.iontesterrobotlib;

import com.selvolix.mkv.enums.MkvOnBehalfOfRegistrationResult;
import com.selvolix.mkv.events.MkvOnBehalfOfRegistrationListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * This class registers the on-behalf-of client and receives the resulting
 * information about the registration. See
 * {@link #onCall(MkvOnBehalfOfRegistrationResult, String)
 * onCall(MkvOnBehalfOfRegistrationResult, String)} and {@link #getToken()
 * getToken()} for more information.
 * 
 * 
 */
public class SyncRegistrationListener
		implements
			MkvOnBehalfOfRegistrationListener {

	/**
	 * A count of 1 releases getToken() on the first onCall, whether or not registration succeeded.
	 */
	private CountDownLatch latch = new CountDownLatch(1);
	private String token;
	private RFLogger logger = new RFLogger("SyncRegistrationListener_logger",
			false);

	/**
	 * This callback receives the result of the registration.
	 * 
	 * @param res
	 *            If the registration is "ok", this parameter will have the
	 *            value MkvOnBehalfOfRegistrationResult.OK
	 * 
	 * @param _token
	 *            The token representing the result of the registration
	 * 
	 */
	public void onCall(MkvOnBehalfOfRegistrationResult res, String _token) {

		// 0 is the code of a successful registration
		if (res.intValue() == 0) {
			// On failure token stays null, so getToken() returns null.
			this.token = _token;
		}
		latch.countDown();
	}

	/**
	 * This method waits for the registration to complete and returns the token
	 * representing the result of the registration.
	 * 
	 * @return the token of the registration or null in case of any errors.
	 * 
	 */
	public String getToken() {
		try {
			// Waits at most 30 seconds. After a timeout or interrupt the current token is
			// returned, which may still be null. Once counted down, later calls return at once.
			latch.await(30, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			logger.err("Interrupted Exception" + e.getMessage());
		}
		return token;
	}
}
