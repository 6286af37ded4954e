/*
 * Tracks feature licenses requested on behalf of other components and reports the outcome to
 * per-component listeners. Public methods validate their arguments, find or create a
 * ComponentTracker by component name, and that tracker calls a daemon function asynchronously; the
 * answer comes back through onResult or onError, where the result string is parsed into a code and
 * a delta count. Running counts per feature live in FeatureLicenseTracker objects inside each
 * ComponentTracker, and a token-to-tracker map lets cleanUpToken release by token. The platform
 * listener added by registerPlatformListener clears everything on UNREGISTER and decides on
 * REGISTER_IDLE whether the request function is published.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvOnBehalfOfFeatureLicenseError;
import com.selvolix.mkv.enums.MkvPlatformEvent;
import com.selvolix.mkv.enums.MkvRegistrationStatus;
import com.selvolix.mkv.events.MkvFunctionCallEvent;
import com.selvolix.mkv.events.MkvFunctionCallListener;
import com.selvolix.mkv.events.MkvOnBehalfOfFeatureLicenseEvent;
import com.selvolix.mkv.events.MkvOnBehalfOfFeatureLicenseListener;
import com.selvolix.mkv.events.MkvPlatformListener;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvObjectNotAvailableException;
import com.selvolix.mkv.exceptions.MkvUnregisteredStatusException;
import com.selvolix.mkv.exceptions.MkvUnsupportedOperationException;
import com.selvolix.mkv.helper.MkvSupplyFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implementation of the {@link MkvOnBehalfOfFeatureLicenseManager} interface.
 */
class OnBehalfOfFeatureLicenseManagerImpl implements
		MkvOnBehalfOfFeatureLicenseManager {

	/**
	 * Joined after the last registration daemon's name to form the full function name that
	 * getRequestFunction looks up.
	 */
	private static final String REQUEST_FUNCTION_NAME = "RequestOnBehalfOfFeatureLicense";

	private final Mkv mkv;
	/**
	 * Keyed by component name and read or written only while holding the manager's lock.
	 */
	private final Map<String, ComponentTracker> componentTrackers;
	private MkvPlatformListener platformListener;

	/**
	 * Written only by PlatformEventListener on REGISTER_IDLE, so it stays false until that event
	 * has been seen after registerPlatformListener.
	 */
	private boolean featureSupported;

	public OnBehalfOfFeatureLicenseManagerImpl(final Mkv mkv) {
		this.componentTrackers = new HashMap<String, ComponentTracker>();
		this.mkv = mkv;
		this.featureSupported = false;
	}

	/**
	 * The second null check under the manager lock ensures that two racing callers add at most one
	 * listener to the platform.
	 */
	void registerPlatformListener() {
		if (this.platformListener == null) {
			synchronized (this) {
				if (this.platformListener == null) {
					this.platformListener = new PlatformEventListener();
					this.mkv.getPlatform().addPlatformListener(
							this.platformListener);
				}
			}
		}
	}

	@Override
	public void requestOnBehalfOf(String componentName, String token,
			String feature, int number)
			throws MkvUnregisteredStatusException,
			MkvUnsupportedOperationException, MkvException {

		// All validation runs before getTracker, so a rejected call never creates a tracker.
		validateComponent(componentName);

		validateToken(token);

		validateFeature(feature);

		validateNumber(number);

		// The tracker is created here and kept even if the request below throws; the count only
		// changes later, when the daemon's answer reaches onResult or onError.
		ComponentTracker onBehalfOfComponentTracker = getTracker(componentName,
				true);

		onBehalfOfComponentTracker.requestFeature(token, feature, number);

	}

	@Override
	public int getAcquiredOnBehalfOf(String componentName, String feature) {

		validateComponent(componentName);

		validateFeature(feature);

		// Passing false means a query for an unknown component returns 0 without adding an empty
		// tracker to the map.
		ComponentTracker onBehalfOfComponentTracker = getTracker(componentName,
				false);

		if (onBehalfOfComponentTracker == null) {

			return 0;
		}

		return onBehalfOfComponentTracker.getAcquired(feature);
	}

	@Override
	public boolean addOnBehalfOfFeatureLicenseListener(String componentName,
			MkvOnBehalfOfFeatureLicenseListener userListener) {

		validateComponent(componentName);

		validateListener(userListener);

		// Creating the tracker lets listeners be attached before the first request, so they also
		// hear about that request's result.
		ComponentTracker onBehalfOfComponentTracker = getTracker(componentName,
				true);

		return onBehalfOfComponentTracker.addListener(userListener);
	}

	@Override
	public boolean removeOnBehalfOfFeatureLicenseListener(
			String componentName,
			MkvOnBehalfOfFeatureLicenseListener userListener) {

		validateComponent(componentName);

		validateListener(userListener);

		// No tracker means the listener cannot be registered, so false is returned without
		// creating one.
		ComponentTracker onBehalfOfComponentTracker = getTracker(componentName,
				false);

		if (onBehalfOfComponentTracker == null) {

			return false;
		}

		return onBehalfOfComponentTracker.removeListener(userListener);
	}

	@Override
	public boolean isOnBehalfOfFeatureSupported() {
		return featureSupported;
	}

	/**
	 * Null input fails with NullPointerException and empty input with IllegalArgumentException,
	 * each carrying the parameter name as its message.
	 */
	private static void validateComponent(final String componentName) {

		if (componentName == null) {
			throw new NullPointerException("componentName");
		}

		if (componentName.isEmpty()) {

			throw new IllegalArgumentException("componentName");
		}

	}

	private static void validateToken(final String token) {

		if (token == null) {
			throw new NullPointerException("token");
		}

		if (token.isEmpty()) {
			throw new IllegalArgumentException("token");
		}
	}

	private static void validateFeature(final String feature) {

		if (feature == null) {
			throw new NullPointerException("feature");
		}

		if (feature.isEmpty()) {

			throw new IllegalArgumentException("feature");
		}

	}

	/**
	 * Only positive counts are accepted: 0 or -2 throws IllegalArgumentException.
	 */
	private static void validateNumber(final int number) {

		if (number <= 0) {
			throw new IllegalArgumentException("number");
		}
	}

	private static void validateListener(
			final MkvOnBehalfOfFeatureLicenseListener userListener) {

		if (userListener == null) {
			throw new NullPointerException("userListener");
		}
	}

	/**
	 * Filled by handleDaemonResult, so a token maps to its tracker only after the daemon has
	 * answered a request made with it.
	 */
	private Map<String, ComponentTracker> tokenTrackers = new HashMap<String, ComponentTracker>();

	private ComponentTracker getTracker(final String componentName,
			final boolean createIfAbsent) {

		ComponentTracker onBehalfOfComponentTracker = null;

		// Lookup and insertion happen under one lock, so two concurrent first calls for the same
		// name share one tracker.
		synchronized (this) {

			onBehalfOfComponentTracker = componentTrackers.get(componentName);

			if (onBehalfOfComponentTracker == null && createIfAbsent == true) {

				onBehalfOfComponentTracker = new ComponentTracker(componentName);

				componentTrackers.put(componentName,
						onBehalfOfComponentTracker);
			}
		}

		return onBehalfOfComponentTracker;
	}

	private synchronized void registerToken(
			final ComponentTracker onBehalfOfComponentTracker, final String token) {

		tokenTrackers.put(token, onBehalfOfComponentTracker);

	}

	private synchronized ComponentTracker getTrackerByToken(final String token) {

		return tokenTrackers.get(token);

	}

	/**
	 * An unknown token is only logged. Otherwise the tracker's counts are zeroed and its listeners
	 * get onLost before both map entries are dropped; the token entry removed is the tracker's own
	 * current token, the last one a daemon result set on it.
	 */
	public synchronized void cleanUpToken(final String token) {

		final ComponentTracker onBehalfOfComponentTracker = getTrackerByToken(token);

		if (onBehalfOfComponentTracker == null) {
			if (mkv.checkLog(100)) {
				mkv.log.add(100,
						"PSH::OnBehalfOfFeature CleanUp all features "
								+ "Unable to find any component with token ["
								+ token + "]");
			}
			return;
		}
		if (mkv.checkLog(100)) {
			mkv.log.add(100,
					"PSH::OnBehalfOfFeature CleanUp all features "
							+ "for component ["
							+ onBehalfOfComponentTracker.getComponentName()
							+ "] token [" + token + "]");
		}

		onBehalfOfComponentTracker.releaseAll();

		// A later call for this component creates a fresh tracker with no listeners, so listeners
		// must be added again.
		componentTrackers.remove(onBehalfOfComponentTracker.getComponentName());
		tokenTrackers.remove(onBehalfOfComponentTracker.getToken());
	}

	/**
	 * Runs on UNREGISTER: every tracker first notifies its listeners of the lost features, then
	 * both maps are emptied, which also discards all registered listeners.
	 */
	private synchronized void cleanUpAll() {

		if (mkv.checkLog(100)) {
			mkv.log.add(100,
					"PSH::OnBehalfOfFeature CleanUp all features "
							+ "for all components");
		}

		for (final ComponentTracker onBehalfOfComponentTracker : this.componentTrackers
				.values()) {

			onBehalfOfComponentTracker.releaseAll();
		}

		this.componentTrackers.clear();
		this.tokenTrackers.clear();

	}

	/**
	 * Builds a name such as "<daemon>.RequestOnBehalfOfFeatureLicense"; callers treat a null
	 * result as the function not being published.
	 */
	MkvFunction getRequestFunction() {

		final StringBuilder sb = new StringBuilder();

		sb.append(mkv.getLastRegistrationDaemon()).append(".")
				.append(REQUEST_FUNCTION_NAME);

		return this.mkv.getPublishManager().getMkvFunction(sb.toString());
	}

	private class PlatformEventListener implements MkvPlatformListener {
		@Override
		public void onMain(MkvPlatformEvent event) {
			if (MkvPlatformEvent.UNREGISTER.equals(event)) {
				cleanUpAll();
			} else if (MkvPlatformEvent.REGISTER_IDLE.equals(event)) {
				// Re-evaluated on each REGISTER_IDLE, so support can change across registrations.
				featureSupported = getRequestFunction() != null;
			}
		}

		@Override
		public void onComponent(MkvComponent component, boolean registered) {
			// Ignore
		}

		@Override
		public void onConnect(String component, boolean connect) {
			// Ignore
		}
	}

	/**
	 * Holds one component's per-feature counts and listeners, and is passed as the callback of the
	 * calls it sends, so each answer comes back to the tracker that asked. Its own lock guards
	 * featureTrackers and listeners.
	 */
	private class ComponentTracker implements MkvFunctionCallListener {

		private final String componentName;
		/**
		 * Null until a daemon result other than INVALID_TOKEN or UNKNOWN_COMPONENT arrives, then
		 * the token of the latest such result.
		 */
		private String token;
		private final Map<String, FeatureLicenseTracker> featureTrackers = new HashMap<String, FeatureLicenseTracker>();
		private final List<MkvOnBehalfOfFeatureLicenseListener> listeners = new ArrayList<MkvOnBehalfOfFeatureLicenseListener>();

		public ComponentTracker(final String componentName) {
			this.componentName = componentName;
		}

		public String getComponentName() {
			return this.componentName;
		}

		public void setToken(final String token) {
			this.token = token;
		}

		public String getToken() {
			return this.token;
		}

		public synchronized boolean addListener(
				final MkvOnBehalfOfFeatureLicenseListener userListener) {

			// Duplicates are judged by equals, so the same listener added twice yields false the
			// second time and is notified once.
			for (final MkvOnBehalfOfFeatureLicenseListener listener : this.listeners) {

				if (listener.equals(userListener)) {
					return false;
				}
			}

			return listeners.add(userListener);
		}

		public synchronized boolean removeListener(
				final MkvOnBehalfOfFeatureLicenseListener userListener) {

			if (userListener == null) {
				throw new NullPointerException("userListener");
			}

			final Iterator<MkvOnBehalfOfFeatureLicenseListener> iterator = this.listeners
					.iterator();

			// Only the first equal entry is removed; addListener's duplicate check means at most
			// one can exist.
			while (iterator.hasNext()) {
				final MkvOnBehalfOfFeatureLicenseListener listener = iterator
						.next();

				if (listener.equals(userListener)) {

					iterator.remove();

					return true;
				}
			}

			return false;
		}

		/**
		 * The current count is read only for the log line; the requested number is sent as-is and
		 * no count changes until the daemon answers. The request is sent while holding this
		 * tracker's lock.
		 */
		public synchronized void requestFeature(final String token,
				final String feature, final int number) throws MkvException {

			final FeatureLicenseTracker featureLicenseTracker = getFeatureTracker(
					feature, false);

			final int currentlyAcquired = featureLicenseTracker != null ? featureLicenseTracker.acquired
					: 0;

			if (mkv.checkLog(100)) {
				mkv.log.add(100,
						"PSH::OnBehalfOfFeature Extending request feature ["
								+ feature + "] for component ["
								+ this.componentName + "] acquired ["
								+ currentlyAcquired + "] requested [" + number
								+ "]");
			}

			sendRequest(token, feature, number);

		}

		/**
		 * Checks run in order: registration status, then function lookup, then the call. A non-OK
		 * status throws MkvUnregisteredStatusException with the status text, and an unpublished
		 * function throws MkvUnsupportedOperationException.
		 */
		private void sendRequest(final String token, final String feature,
				final int licenseToAcquire) throws MkvException {

			final MkvRegistrationStatus registrationStatus = mkv.getPlatform()
					.getRegistrationStatus();

			if (registrationStatus != MkvRegistrationStatus.OK) {

				if (mkv.checkLog(100)) {
					mkv.log.add(100,
							"PSH::ERROR OnBehalfOfFeature Unable to send request for feature ["
									+ feature
									+ "] for component ["
									+ this.componentName
									+ "] registration status ["
									+ registrationStatus + "]");
				}
				throw new MkvUnregisteredStatusException("" + registrationStatus);
			}

			MkvFunction function = null;
			try {
				function = getRequestFunction();

				if (function == null) {
					if (mkv.checkLog(100)) {
						mkv.log.add(100,
								"PSH::ERROR OnBehalfOfFeature Unable to send request for feature ["
										+ feature
										+ "] for component ["
										+ this.componentName
										+ "] Unsupported operation");
					}
					throw new MkvUnsupportedOperationException(
							REQUEST_FUNCTION_NAME + " not published");
				}
			} catch (MkvException e) {

				// The MkvUnsupportedOperationException thrown just above lands in this catch too,
				// so it is rethrown unchanged; any other lookup failure is wrapped as unsupported.
				if (e instanceof MkvUnsupportedOperationException) {
					throw (MkvUnsupportedOperationException) e;
				} else {
					if (mkv.checkLog(100)) {
						mkv.log.add(100,
								"PSH::ERROR OnBehalfOfFeature Unable to send request for feature ["
										+ feature + "] for component ["
										+ this.componentName + "] Exception ["
										+ e
										+ "] retrieving the function ["
										+ REQUEST_FUNCTION_NAME + "]", e);
					}
					throw new MkvUnsupportedOperationException(
							"Exception retrieving the function [" + REQUEST_FUNCTION_NAME + "]", e);
				}
			}
			MkvSupply args = null;
			try {
				// Argument order matters: onResult and onError read the token back at index 1 and
				// the feature at index 2 from the event's arguments.
				args = MkvSupplyFactory.create(new Object[] {
						this.componentName, token, feature,
						Integer.valueOf(licenseToAcquire) });
				function.call(args, this);
			} catch (MkvObjectNotAvailableException e) {
				if (mkv.checkLog(100)) {
					mkv.log.add(100,
							"PSH::ERROR OnBehalfOfFeature Unable to send request for feature ["
									+ feature + "] for component ["
									+ this.componentName + "] Function ["
									+ REQUEST_FUNCTION_NAME
									+ "] has been unpublished");
				}
				throw new MkvUnsupportedOperationException(
						REQUEST_FUNCTION_NAME + " has been unpublished", e);

			} catch (MkvException e) {

				if (mkv.checkLog(100)) {
					mkv.log.add(100,
							"PSH::ERROR OnBehalfOfFeature Couldn't request feature ["
									+ feature
									+ "] for component ["
									+ this.componentName + "] Exception ["
									+ e + "]", e);
				}
				throw e;
			}

		}

		/**
		 * deltaAcquired is the increment from this answer, not the new total. Each listener runs
		 * in its own try, so a throwing listener is logged and the rest are still notified.
		 */
		private void notifyAcquired(
				final FeatureLicenseTracker featureLicenseTracker,
				final int deltaAcquired) {

			final MkvOnBehalfOfFeatureLicenseEvent evt = createEvent(
					featureLicenseTracker.feature, deltaAcquired);
			for (final MkvOnBehalfOfFeatureLicenseListener userListener : this.listeners) {

				try {
					userListener.onAcquired(evt);
				} catch (Throwable t) {
					if (mkv.checkLog(100)) {
						mkv.log.add(100,
								"PSH::ERROR OnBehalfOfFeature Exception in user-defined listener notifying acquired feature ["
										+ featureLicenseTracker.feature
										+ "] for component ["
										+ this.componentName + "]", t);
					}
				}
			}

		}

		private void notifyFailed(final String feature,
				final MkvOnBehalfOfFeatureLicenseError error, final String message) {

			// Failure events always carry a delta of 0.
			final MkvOnBehalfOfFeatureLicenseEvent evt = createEvent(feature, 0);

			for (final MkvOnBehalfOfFeatureLicenseListener userListener : this.listeners) {

				try {
					userListener.onFailed(evt, error, message);
				} catch (Throwable t) {
					if (mkv.checkLog(100)) {
						mkv.log.add(100,
								"PSH::ERROR OnBehalfOfFeature Exception in user-defined listener notifying error ["
										+ error.toString() + "," + message
										+ "] for feature [" + feature
										+ "] for component [" + this.componentName + "]", t);
					}
				}
			}

		}

		private void notifyLost(
				final Collection<FeatureLicenseTracker> featureLicenseTrackers) {

			// Listeners get only feature names in one unmodifiable collection shared by all of
			// them; the counts have already been set to 0 by releaseAll.
			Collection<String> evts = new ArrayList<String>();
			for (FeatureLicenseTracker tracker : featureLicenseTrackers) {
				evts.add(tracker.feature);
			}
			evts = Collections.unmodifiableCollection(evts);

			for (final MkvOnBehalfOfFeatureLicenseListener userListener : this.listeners) {

				try {
					userListener.onLost(evts);
				} catch (Throwable t) {
					if (mkv.checkLog(100)) {
						mkv.log.add(100,
								"PSH::ERROR OnBehalfOfFeature Exception in user-defined listener notifying lost",
								t);
					}
				}
			}

		}

		private MkvOnBehalfOfFeatureLicenseEvent createEvent(
				final String feature, final int deltaAcquired) {

			OnBehalfOfFeatureLicenseEventImpl evt = new OnBehalfOfFeatureLicenseEventImpl(feature,
					deltaAcquired);

			return evt;
		}

		/**
		 * If the token or feature cannot be read back from the call arguments, the method logs and
		 * returns, so no listener is told anything.
		 */
		@Override
		public void onResult(final MkvFunctionCallEvent event,
				final MkvSupply result) {

			String token = null;
			String requestedFeature = null;
			try {
				final MkvSupply args = event.getArgs();

				token = args.getString(1);
				requestedFeature = args.getString(2);
			} catch (Exception e) {
				if (mkv.checkLog(100)) {
					mkv.log.add(100,
							"PSH::ERROR OnBehalfOfFeature Couldn't retrieve event args feature ["
									+ requestedFeature
									+ "] token ["
									+ token
									+ "] for component ["
									+ this.componentName + "] Exception ["
									+ e + "]", e);
				}
				return;
			}

			// Parsing and handling hold the tracker lock, the same one getAcquired takes, so a
			// reader never sees a half-applied update. A result such as "0:x,n=3" yields code 0
			// from the text before the first colon; a non-numeric code or an OK result without a
			// comma ends in a GENERIC_ERROR failure event.
			synchronized (this) {
				try {
					final String res = result.getString(0);
					final int daemonResultcode = Integer.parseInt(res
							.split(":")[0]);
					handleDaemonResult(token, requestedFeature, daemonResultcode,
							res);
				} catch (Exception e) {
					if (mkv.checkLog(100)) {
						mkv.log.add(100,
								"PSH::ERROR OnBehalfOfFeature Couldn't parse result for feature ["
										+ requestedFeature
										+ "] for component ["
										+ this.componentName + "] Exception ["
										+ e + "]", e);
					}
					notifyFailed(requestedFeature,
							MkvOnBehalfOfFeatureLicenseError.GENERIC_ERROR,
							protocolError("Cannot parse response"));
				}
			}

		}

		/**
		 * Call-level errors are turned into a synthetic daemon result so they share
		 * handleDaemonResult's path.
		 */
		@Override
		public void onError(final MkvFunctionCallEvent event,
				final byte errcode, final String error) {

			String token = null;
			String requestedFeature = null;
			try {
				final MkvSupply args = event.getArgs();

				token = args.getString(1);
				requestedFeature = args.getString(2);
			} catch (Exception e) {
				if (mkv.checkLog(100)) {
					mkv.log.add(100,
							"PSH::ERROR OnBehalfOfFeature Couldn't retrieve event args feature ["
									+ requestedFeature
									+ "] token ["
									+ token
									+ "] for component ["
									+ this.componentName + "] Exception ["
									+ e + "]", e);
				}
				return;
			}

			if (mkv.checkLog(100)) {
				mkv.log.add(100,
						"PSH::ERROR OnBehalfOfFeature Function error for feature ["
								+ requestedFeature + "] for component ["
								+ this.componentName + "] ErrorCode ["
								+ errcode + "] Error [" + error + "]");
			}

			synchronized (this) {
				try {
					// The leading -100 maps to GENERIC_ERROR, and parseErrorMessage then passes on
					// everything after "Message=" as the listener message; colons inside the error
					// text do not affect the code, because only the part before the first colon is
					// parsed.
					final String res = "-100:GENERIC_ERROR,Message=Function onError ErrorCode ["
							+ errcode + "] Error [" + error + "]";
					final int daemonResultcode = Integer.parseInt(res
							.split(":")[0]);
					handleDaemonResult(token, requestedFeature, daemonResultcode,
							res);
				} catch (Exception e) {
					if (mkv.checkLog(100)) {
						mkv.log.add(100,
								"PSH::ERROR OnBehalfOfFeature Couldn't parse result for feature ["
										+ requestedFeature
										+ "] for component ["
										+ this.componentName + "] Exception ["
										+ e + "]", e);
					}
					notifyFailed(requestedFeature,
							MkvOnBehalfOfFeatureLicenseError.GENERIC_ERROR,
							protocolError("Cannot parse response"));
				}
			}

		}

		/**
		 * Starts from a generic "Unknown Daemon error code" failure, which applies when fromCode
		 * finds no constant. Only OK clears the error; GENERIC_ERROR takes its message from the
		 * result, INVALID_ARGUMENTS gets a protocol message, and the remaining codes pass a null
		 * message.
		 */
		private void handleDaemonResult(final String token,
				final String requestedFeature,
				final int daemonResultcode, String result) {

			DaemonResultCode daemonResult = DaemonResultCode
					.fromCode(daemonResultcode);

			MkvOnBehalfOfFeatureLicenseError error = MkvOnBehalfOfFeatureLicenseError.GENERIC_ERROR;
			String errorMsg = protocolError("Unknown Daemon error code");

			if (daemonResult != null) {
				switch (daemonResult) {
				case OK:
					error = null;
					errorMsg = null;
					break;
				case INVALID_ARGUMENTS:
					error = MkvOnBehalfOfFeatureLicenseError.GENERIC_ERROR;
					errorMsg = protocolError("Invalid arguments");
					break;
				case DAEMON_NOT_READY:
					error = MkvOnBehalfOfFeatureLicenseError.DAEMON_NOT_READY;
					errorMsg = null;
					break;
				case UNKNOWN_COMPONENT:
					error = MkvOnBehalfOfFeatureLicenseError.UNKNOWN_COMPONENT;
					errorMsg = null;
					break;
				case UNREGISTERED_COMPONENT:
					error = MkvOnBehalfOfFeatureLicenseError.UNREGISTERED_COMPONENT;
					errorMsg = null;
					break;
				case INVALID_TOKEN:
					error = MkvOnBehalfOfFeatureLicenseError.INVALID_TOKEN;
					errorMsg = null;
					break;
				case UNKNOWN_FEATURE:
					error = MkvOnBehalfOfFeatureLicenseError.UNKNOWN_FEATURE;
					errorMsg = null;
					break;
				case EXHAUSTED_FEATURE:
					error = MkvOnBehalfOfFeatureLicenseError.EXHAUSTED_FEATURE;
					errorMsg = null;
					break;
				case EXPIRED_FEATURE:
					error = MkvOnBehalfOfFeatureLicenseError.EXPIRED_FEATURE;
					errorMsg = null;
					break;
				case GENERIC_ERROR:
					error = MkvOnBehalfOfFeatureLicenseError.GENERIC_ERROR;
					errorMsg = parseErrorMessage(result);
					break;
				}

				// The token is recorded for every known code except these two, including failures
				// such as EXHAUSTED_FEATURE; an unknown code records nothing.
				if (!DaemonResultCode.INVALID_TOKEN.equals(daemonResult) &&
						!DaemonResultCode.UNKNOWN_COMPONENT.equals(daemonResult)) {
					setToken(token);
					registerToken(this, token);
				}
			}

			if (error == null) {

				// The feature entry is created here on first success, so features never acquired
				// have no entry and read as 0.
				final FeatureLicenseTracker featureLicenseTracker = getFeatureTracker(
						requestedFeature, true);

				final int deltaAcquired = parseDeltaAcquired(result);
				// Counts accumulate: 2 already held plus a delta of 3 gives 5, while listeners are
				// told 3.
				featureLicenseTracker.acquired += deltaAcquired;

				if (mkv.checkLog(100)) {
					mkv.log.add(100,
							"PSH::OnBehalfOfFeature Acquired feature ["
									+ featureLicenseTracker.feature + "] ["
									+ featureLicenseTracker.acquired
									+ "] for component [" + this.componentName
									+ "]");
				}

				notifyAcquired(featureLicenseTracker, deltaAcquired);
			} else {
				if (mkv.checkLog(100)) {

					mkv.log.add(100,
							"PSH::OnBehalfOfFeature Unable to acquire feature ["
									+ requestedFeature + "] for component ["
									+ this.componentName + "] DaemonResult ["
									+ daemonResultcode + "]");
				}
				notifyFailed(requestedFeature, error, errorMsg);
			}
		}

		/**
		 * Takes the text between the first and second comma, then the part after its first equals
		 * sign: "0:x,n=3" yields 3. A missing comma or equals sign throws, and onResult turns that
		 * into a failure.
		 */
		private int parseDeltaAcquired(String result) {
			String acquiredParameter = result.split(",")[1];
			final int deltaAcquired = Integer.parseInt(acquiredParameter
					.split("=")[1]);
			return deltaAcquired;
		}

		/**
		 * Only the text after the first comma counts, and only if it starts with "Message=":
		 * "-100:GENERIC_ERROR,Message=a,b" yields "a,b", while "-100:x" yields null.
		 */
		private String parseErrorMessage(String result) {
			String errorMessage = null;
			int commaIdx = result.indexOf(",");
			if (commaIdx != -1) {
				result = result.substring(commaIdx + 1);
				if (result.startsWith("Message=")) {
					errorMessage = result.substring("Message=".length());
				}
			}
			return errorMessage;
		}

		/**
		 * A null detail gives just "Protocol error"; otherwise the detail is appended after a
		 * colon.
		 */
		private String protocolError(final String error) {
			return error == null ? "Protocol error" : "Protocol error: "
					+ error;
		}

		public synchronized int getAcquired(final String feature) {

			final FeatureLicenseTracker featureLicenseTracker = getFeatureTracker(
					feature, false);

			if (featureLicenseTracker == null) {
				return 0;
			}

			return featureLicenseTracker.acquired;
		}

		/**
		 * With no feature entries no onLost event is sent. Entries stay in the map with count 0
		 * rather than being removed.
		 */
		public synchronized void releaseAll() {

			if (this.featureTrackers.isEmpty()) {
				return;
			}

			final Collection<FeatureLicenseTracker> trackers = this.featureTrackers
					.values();

			for (final FeatureLicenseTracker featureLicenseTracker : trackers) {
				featureLicenseTracker.acquired = 0;
			}

			notifyLost(trackers);
		}

		/**
		 * Not synchronized itself; every shown caller already holds this tracker's lock.
		 */
		private FeatureLicenseTracker getFeatureTracker(final String feature,
				final boolean createIfAbsent) {

			FeatureLicenseTracker featureLicenseTracker = this.featureTrackers
					.get(feature);

			if (featureLicenseTracker == null && createIfAbsent) {

				featureLicenseTracker = new FeatureLicenseTracker(feature);

				this.featureTrackers.put(feature, featureLicenseTracker);
			}

			return featureLicenseTracker;
		}

		/**
		 * Identity is the component name alone, matching equals below.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime
					* result
					+ ((this.componentName == null) ? 0 : this.componentName
							.hashCode());
			return result;
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (!(obj instanceof ComponentTracker)) {
				return false;
			}
			final ComponentTracker other = (ComponentTracker) obj;
			if (this.componentName == null) {
				if (other.componentName != null) {
					return false;
				}
			} else if (!this.componentName.equals(other.componentName)) {
				return false;
			}
			return true;
		}
	}

	/**
	 * acquired is the running total for one feature and is changed only while its owning
	 * ComponentTracker's lock is held.
	 */
	private static class FeatureLicenseTracker {

		private final String feature;
		private int acquired;

		public FeatureLicenseTracker(final String feature) {
			this.feature = feature;
		}
	}

	/**
	 * The integers are the leading numbers of the daemon's result strings; fromCode maps them back
	 * to constants.
	 */
	private static enum DaemonResultCode {

		OK(0), INVALID_ARGUMENTS(-1), DAEMON_NOT_READY(-2), UNKNOWN_COMPONENT(
				-3), UNREGISTERED_COMPONENT(-4), INVALID_TOKEN(-5), UNKNOWN_FEATURE(
				-6), EXHAUSTED_FEATURE(-7), EXPIRED_FEATURE(-8), GENERIC_ERROR(
				-100);

		int code;

		public static DaemonResultCode[] copyValues() {

			return values().clone();
		}

		/**
		 * Matches the constant's declared name exactly; Enum.valueOf throws
		 * IllegalArgumentException for any other name.
		 */
		public static DaemonResultCode fromName(final String name) {

			return Enum.valueOf(DaemonResultCode.class, name);
		}

		private DaemonResultCode(final int code) {
			this.code = code;

		}

		/**
		 * A linear scan over all constants; a code not listed, such as -9, returns null, which
		 * handleDaemonResult treats as an unknown error.
		 */
		public static DaemonResultCode fromCode(final int code) {

			final DaemonResultCode[] values = copyValues();

			final int size = values.length;

			for (int i = 0; i < size; ++i) {

				if (values[i].code == code) {

					return values[i];
				}
			}

			return null;
		}
	}
}
