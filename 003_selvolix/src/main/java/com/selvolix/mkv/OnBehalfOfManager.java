/*
 * Issues on-behalf-of password and token authentication and unregistration requests and routes
 * their asynchronous results back to the matching request. Requests come from a RequestsFactory
 * and are tracked by id in a RequestsTracker. Each result callback looks the request up by id,
 * converts the raw pshNet code to an enum and hands it over, logging at level 100 when the id is
 * unknown. OK registrations and unregistrations are also reported to the MkvLicenseManager, and
 * clearRequests fails every tracked request at once.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvLicenseError;
import com.selvolix.mkv.enums.onbehalfof.MkvOnBehalfOfAuthenticationResult;
import com.selvolix.mkv.enums.onbehalfof.MkvOnBehalfOfRegistrationResult;
import com.selvolix.mkv.enums.onbehalfof.MkvOnBehalfOfUnregistrationResult;
import com.selvolix.mkv.events.onbehalfof.MkvOnBehalfOfAuthenticationWithPasswordResponseListener;
import com.selvolix.mkv.events.onbehalfof.MkvOnBehalfOfAuthenticationWithTokenResponseListener;
import com.selvolix.mkv.events.onbehalfof.MkvOnBehalfOfUnregistrationListener;
import com.selvolix.mkv.onbehalfof.api.AuthenticatedSession;
import com.selvolix.mkv.onbehalfof.api.FinalizersFactory;
import com.selvolix.mkv.onbehalfof.api.PasswordAuthenticatedSession;
import com.selvolix.mkv.onbehalfof.api.RegistrationRequest;
import com.selvolix.mkv.onbehalfof.api.RequestsFactory;
import com.selvolix.mkv.onbehalfof.api.RequestsTracker;
import com.selvolix.mkv.onbehalfof.api.TokenAuthenticatedSession;
import com.selvolix.mkv.onbehalfof.api.UnregistrationRequest;
import com.selvolix.mkv.onbehalfof.OnBehalfOfLogger;
import com.selvolix.mkv.onbehalfof.impl.DefaultFinalizersFactory;
import com.selvolix.mkv.onbehalfof.impl.DefaultRequestsFactory;
import com.selvolix.mkv.onbehalfof.impl.DefaultRequestsTracker;

import java.util.Set;

public class OnBehalfOfManager implements OnBehalfOfEvents {

    /**
     * Receives license acquisition and loss reports, and only for OK results.
     */
    private final MkvLicenseManager licenseManager;
    private final OnBehalfOfLogger logger;
    private final RequestsTracker requestsTracker;
    private final RequestsFactory requestsFactory;
    private final FinalizersFactory finalizersFactory;

    /**
     * Builds the default collaborators; the finalizers factory is given this same tracker and
     * requests factory.
     */
    public OnBehalfOfManager(MkvLicenseManager licenseManager, ConnectionManager connectionManager,
                             OnBehalfOfLogger logger) {
        this.licenseManager = licenseManager;
        this.logger = logger;
        requestsTracker = new DefaultRequestsTracker();
        requestsFactory = new DefaultRequestsFactory(logger, connectionManager);
        finalizersFactory = new DefaultFinalizersFactory(logger, requestsTracker, requestsFactory);
    }

    /**
     * Takes every collaborator ready-made, so callers can substitute their own tracker and
     * factories.
     */
    public OnBehalfOfManager(MkvLicenseManager licenseManager, OnBehalfOfLogger logger, RequestsTracker requestsTracker,
                             RequestsFactory requestsFactory, FinalizersFactory finalizersFactory) {
        this.licenseManager = licenseManager;
        this.logger = logger;
        this.requestsTracker = requestsTracker;
        this.requestsFactory = requestsFactory;
        this.finalizersFactory = finalizersFactory;
    }

    @Override
    public void authenticateWithPassword(String username, String password, String newPassword, String otp, String compType,
                                         String host, String hwInfo, MkvOnBehalfOfAuthenticationWithPasswordResponseListener authenticationListener) {
        // Username, password, compType and listener are required; newPassword, otp, host and
        // hwInfo are not checked and may be null.
        if (username == null) {
            throw new NullPointerException("Username cannot be null");
        } else if (password == null) {
            throw new NullPointerException("Password cannot be null");
        } else if (compType == null) {
            throw new NullPointerException("CompType cannot be null");
        } else if (authenticationListener == null) {
            throw new NullPointerException("AuthenticationListener cannot be null");
        }
        PasswordAuthenticatedSession request = requestsFactory.requestPasswordAuthentication(username, password, newPassword,
                otp, compType, host, hwInfo, authenticationListener, finalizersFactory);
        // The result of removeSession on the just-created session decides cleanup: false means
        // this method releases the session itself.
        if (!requestsTracker.removeSession(request)) {
            request.release();
        }
    }

    @Override
    public void authenticateWithToken(String serviceId, String tokenEncoding, String tokenValue, String otp, String compType,
                                      String host, String hwInfo, MkvOnBehalfOfAuthenticationWithTokenResponseListener authenticationListener) {
        // Service id, token encoding, token value, compType and listener are required; otp, host
        // and hwInfo are not checked.
        if (serviceId == null) {
            throw new NullPointerException("ServiceId cannot be null");
        } else if (tokenEncoding == null) {
            throw new NullPointerException("Token encoding cannot be null");
        } else if (tokenValue == null) {
            throw new NullPointerException("Token value cannot be null");
        } else if (compType == null) {
            throw new NullPointerException("CompType cannot be null");
        } else if (authenticationListener == null) {
            throw new NullPointerException("AuthenticationListener cannot be null");
        }
        TokenAuthenticatedSession request = requestsFactory.requestTokenAuthentication(serviceId, tokenEncoding,
                tokenValue, otp, compType, host, hwInfo, authenticationListener, finalizersFactory);
        if (!requestsTracker.removeSession(request)) {
            request.release();
        }
    }

    @Override
    public void unregister(String componentName, String authenticationToken,
                           MkvOnBehalfOfUnregistrationListener unregistrationListener) {
        if (componentName == null) {
            throw new NullPointerException("ComponentName cannot be null");
        } else if (authenticationToken == null) {
            throw new NullPointerException("AuthenticationToken cannot be null");
        } else if (unregistrationListener == null) {
            throw new NullPointerException("UnregistrationListener cannot be null");
        }
        UnregistrationRequest request = requestsFactory.requestUnregistration(
                componentName, authenticationToken, unregistrationListener);
        // When removeUnregistration returns false, the request gets
        // UNREGISTRATION_SERVICE_NOT_AVAILABLE at once, on the calling thread.
        if (!requestsTracker.removeUnregistration(request)){
            request.onUnregistrationResult(MkvOnBehalfOfUnregistrationResult.UNREGISTRATION_SERVICE_NOT_AVAILABLE);
        }
    }

    @Override
    public void onTokenAuthenticationResult(int requestId, String username, String tokenAttributeMap, int pshNetResultCode,
                                            String customErrorMessage, String authenticationToken, Set<String> groupList) {
        // The id must belong to a token session; if it maps to a password session, the cast throws
        // ClassCastException.
        TokenAuthenticatedSession request = (TokenAuthenticatedSession) requestsTracker.getSession(requestId);
        if (request != null) {
            MkvOnBehalfOfAuthenticationResult result = MkvOnBehalfOfAuthenticationResult.convertFromPshNetCode(pshNetResultCode);
            request.onTokenAuthentication(result, username, tokenAttributeMap, customErrorMessage, authenticationToken,
                    groupList);
        } else {
            // An id the tracker does not hold is only logged at level 100, and no listener is
            // called.
            logger.log(100, "PSH::ERROR OnBehalfOfAuthenticationResult - Unable to find authentication request {"
                    + requestId + "}");
        }
    }

    @Override
    public void onAuthenticationResult(int requestId, int pshNetResultCode, String customErrorMessage, String authenticationToken,
                                       String overriddenUsername, Set<String> groupList) {
        // Same path for password sessions; the id must map to a PasswordAuthenticatedSession.
        PasswordAuthenticatedSession request = (PasswordAuthenticatedSession) requestsTracker.getSession(requestId);
        if (request != null) {
            MkvOnBehalfOfAuthenticationResult result = MkvOnBehalfOfAuthenticationResult.convertFromPshNetCode(pshNetResultCode);
            request.onPasswordAuthentication(result, customErrorMessage, authenticationToken, overriddenUsername,
                    groupList);
        } else {
            logger.log(100, "PSH::ERROR OnBehalfOfAuthenticationResult - Unable to find authentication request {"
                    + requestId + "}");
        }
    }

    @Override
    public void onRegistrationResult(int requestId, int pshNetResultCode, String acquiredMainLicense) {
        RegistrationRequest request = requestsTracker.getRegistration(requestId);
        if (request != null) {
            MkvOnBehalfOfRegistrationResult result = MkvOnBehalfOfRegistrationResult.convertFromPshNetCode(pshNetResultCode);
            // The registration outcome is translated to a license error, and only OK leads to
            // license bookkeeping.
            MkvLicenseError licenseResult = MkvOnBehalfOfRegistrationResult.getLicenseResultFromRegistrationResult(result);
            if (MkvLicenseError.OK.equals(licenseResult)) {
                // This branch runs only for OK, so the count passed is always 1.
                int numOfacquiredLicenses = MkvLicenseError.OK.equals(licenseResult) ? 1 : 0;
                licenseManager.notifyAuthenticatedLicenseRequestCompletion(request.getRegisteredUser(),
                        acquiredMainLicense, numOfacquiredLicenses, licenseResult);
            }
            // The request hears the result whether or not the license manager was told, and only
            // after that call.
            request.onRegistrationResult(result);
        } else {
            logger.log(100, "PSH::ERROR OnBehalfOfRegistrationResult - Unable to find registration request {"
                    + requestId + "}");
        }
    }

    @Override
    public void onUnregistrationResult(int requestId, int pshNetResultCode, String lostMainLicense) {
        // Unregistrations are looked up with getUnregistration, apart from getSession and
        // getRegistration.
        UnregistrationRequest request = requestsTracker.getUnregistration(requestId);
        if (request != null) {
            MkvOnBehalfOfUnregistrationResult result = MkvOnBehalfOfUnregistrationResult.convertFromPshNetCode(pshNetResultCode);
            MkvLicenseError licenseResult = MkvOnBehalfOfUnregistrationResult.getLicenseResultFromUnregistrationResult(result);
            if (MkvLicenseError.OK.equals(licenseResult)) {
                // As with registration, only an OK mapping reaches the license manager, with a
                // count of 1 and the host the request named.
                int numOfLostLicenses = MkvLicenseError.OK.equals(licenseResult) ? 1 : 0;
                licenseManager.notifyAuthenticatedUnLicenseRequestCompletion(request.getRequestedHost(),
                        lostMainLicense, numOfLostLicenses, licenseResult);
            }
            request.onUnregistrationResult(result);
        } else {
            logger.log(100, "PSH::ERROR OnBehalfOfUnregistrationResult - Unable to find unregistration request {"
                    + requestId + "}");
        }
    }

    /**
     * Declared final, so the three-group order of authentication, then registration, then
     * unregistration cannot be overridden.
     */
    @Override
    public final void clearRequests() {
        clearAuthenticationRequests();
        clearRegistrationRequests();
        clearUnregistrationRequests();
    }

    private void clearAuthenticationRequests() {
        AuthenticatedSession[] requests = requestsTracker.getSessions();
        // One log line per group, written only when that group is non-empty; each request is then
        // handled on its own.
        if (requests.length > 0) {
            logger.log(100,
                    "PSH::ClearAuthenticationRequests - Daemon connection not available - Notify Authentication " +
                            "Service not available Error");
        }
        for (AuthenticatedSession request : requests) {
            // Authentication sessions are released rather than given a result code.
            request.release();
        }
    }

    private void clearRegistrationRequests() {
        RegistrationRequest[] requests = requestsTracker.getRegistrations();
        if (requests.length > 0) {
            logger.log(100,
                    "PSH::ClearAuthenticatedRegistrationRequests - Daemon connection not available - Notify " +
                            "Registration Service not available Error");
        }
        for (RegistrationRequest request : requests) {
            // Pending registrations get REGISTRATION_SERVICE_NOT_AVAILABLE, with no license
            // manager call, since that happens only for OK results.
            request.onRegistrationResult(MkvOnBehalfOfRegistrationResult.REGISTRATION_SERVICE_NOT_AVAILABLE);
        }
    }

    private void clearUnregistrationRequests() {
        UnregistrationRequest[] requests = requestsTracker.getUnregistrations();
        if (requests.length > 0) {
            logger.log(100,
                    "PSH::ClearAuthenticatedUnregistrationRequests - Daemon connection not available - Notify " +
                            "Unregistration Service not available Error");
        }
        for (UnregistrationRequest request : requests) {
            // Pending unregistrations get UNREGISTRATION_SERVICE_NOT_AVAILABLE, the same code
            // unregister uses when removeUnregistration returns false.
            request.onUnregistrationResult(MkvOnBehalfOfUnregistrationResult.UNREGISTRATION_SERVICE_NOT_AVAILABLE);
        }
    }
}
