package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvLicenseError;
import com.selvolix.mkv.enums.MkvPlatformEvent;
import com.selvolix.mkv.enums.MkvRegistrationStatus;
import com.selvolix.mkv.events.MkvAuthenticatedLicenseListener;
import com.selvolix.mkv.events.MkvLicenseEvent;
import com.selvolix.mkv.events.MkvLicenseListener;
import com.selvolix.mkv.events.MkvOnBehalfOfFeatureLicenseListener;
import com.selvolix.mkv.events.MkvPlatformListener;
import com.selvolix.mkv.events.MkvReleaseLicenseListener;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvUnregisteredStatusException;
import com.selvolix.mkv.exceptions.MkvUnsupportedOperationException;
import com.selvolix.mkv.helper.MkvSupplyFactory;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepClassMembers;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * The Class MkvLicenseManager.
 */
@Keep @KeepClassMembers @KeepPublicClassMemberNames
public class MkvLicenseManager implements MkvOnBehalfOfFeatureLicenseManager {
    /** The mkv. */
    private final Mkv mkv;
    /** The cache. */
    private final HashMap cache = new HashMap();
    /** The listeners. */
    private final HashSet listeners = new HashSet();
    /** The platform event listener. */
    private PlatformEventListener platformEventListener = null;
    
    /**
     * Authenticated acquire and release requests in flight, keyed by token followed by feature
     * name. A key here blocks a second identical request until removeAuthenticatedLicenseRequest
     * takes it out. The value may be null.
     */
    private final HashMap pendingAuthenticatedLicenseRequests = new HashMap();
    private final OnBehalfOfFeatureLicenseManagerImpl onBehalfOfFeatureLicenseManager;

    /**
     * Instantiates a new mkv license manager.
     *
     * @param mkv the MKV Object
     */
    MkvLicenseManager(Mkv mkv) {
        this.mkv = mkv;
        // On-behalf-of calls are delegated to this helper. It hooks into the platform only when
        // start runs.
        this.onBehalfOfFeatureLicenseManager = new OnBehalfOfFeatureLicenseManagerImpl(mkv);
    }

    /**
     * Start.
     */
    void start() {
        // Only the helper's listener is registered here; this manager's own platform listener is
        // added lazily by acquireLicenses.
        onBehalfOfFeatureLicenseManager.registerPlatformListener();
    }

    /**
     * (internal use) get the function
     * @return the MkvFunction object
     */
    MkvFunction getLicenseFunction() {
        // The function name is the CS connection's component name plus ".LicFeatureAcquire", e.g.
        // "CS1" gives "CS1.LicFeatureAcquire".
        StringBuilder sb = new StringBuilder();
        sb.append(mkv.getPlatform().getClientManager().getCsConnection().getComponentName());
        sb.append(".LicFeatureAcquire");
        return mkv.getPublishManager().getMkvFunction(sb.toString());
    }

    /**
     * Call license function.
     *
     * @param feature the feature
     * @param numLicenses the num licenses
     * @param singleArgumentCall the single argument call
     */
    synchronized void callLicenseFunction(String feature, int numLicenses, boolean singleArgumentCall) {
        try {
            // With singleArgumentCall only the feature name is sent; otherwise the count follows
            // as a second argument. acquireLicenses and retry always pass false.
            MkvSupply arg = MkvSupplyFactory.create(singleArgumentCall ? new Object[]{feature} : new Object[]{feature, new Integer(numLicenses)});
            MkvFunction fun = getLicenseFunction();
            if (fun == null) {
                throw new MkvException("License function not available");
            }
            // The reply goes to LicenseCallListener along with the count requested by this call.
            fun.call(arg, new LicenseCallListener(mkv, this, numLicenses));
        } catch (MkvException ex) {
            if (mkv.isLogEnabled(100)) {
                mkv.log.add(100, "PSH::ERROR Couldn't request feature [" + feature + "]");
            }
            // The cache entry is kept on failure, so a later retry resends it. Listeners hear
            // COULDNT_INVOKE_FUNCTION only when the feature has an entry.
            RequestLock cacheValue = (RequestLock)cache.get(feature);
            if (cacheValue != null) {
                notifyListenersOnLicenseAquireFailed(new LicenseEventImpl(feature, cacheValue.request, cacheValue.lock), "COULDNT_INVOKE_FUNCTION");
            }
        }
    }

    /**
     * Acquire licenses.
     *
     * @param feature the feature
     * @param numLicenses the num licenses
     */
    public synchronized void acquireLicenses(String feature, int numLicenses) {
        // The platform listener is added once, on the first request, and only if a platform
        // exists; if there is none yet, a later call tries again.
        if (platformEventListener == null) {
            MkvPlatform p = mkv.getPlatform();
            if (p != null) {
                platformEventListener = new PlatformEventListener();
                p.addPlatformListener(platformEventListener);
            }
        }
        RequestLock cacheValue = (RequestLock)cache.get(feature);
        if (cacheValue != null) {
            // A request never shrinks. After asking for 3, asking for 2 or 3 returns here; asking
            // for 5 raises the cached request to 5 and sends again.
            if (numLicenses <= cacheValue.request) {
                if (mkv.isLogEnabled(100)) {
                    mkv.log.add(100, "PSH::Already requested feature [" + feature + "]");
                }
                return;
            }
            if (mkv.isLogEnabled(100)) {
                mkv.log.add(100, "PSH::Extending request for feature [" + feature + "]");
            }
            cacheValue.request = numLicenses;
        } else {
            // New features start with lock 0.
            cache.put(feature, new RequestLock(numLicenses, 0));
        }
        // Whether sent or queued, the cache already holds the request, so retry can replay it.
        if (mkv.getPlatform().getRegistrationStatus() == MkvRegistrationStatus.OK && null != getLicenseFunction()) {
            callLicenseFunction(feature, numLicenses, false);
        } else {
            if (mkv.isLogEnabled(100)) {
                mkv.log.add(100, "PSH::Queued request for feature [" + feature + "]");
            }
        }
    }


    /**
     * Acquire licenses.
     *
     * @param feature the feature
     * @param numLicenses the num licenses
     * @param token: identifies this request
     */
    public void acquireLicenses(String feature, int numLicenses, String token) {
        MkvConnection csConn = mkv.getPlatform().getClientManager().getCsConnection();
        if (csConn != null) {
            sendAuthenticatedLicenseRequest(csConn, token, feature, numLicenses, null);
        }

    }



    /**
     * Get the token used when requesting the licenses in the acquireLicenses
     *
     * @param evt: the MkvLicenseEvent
     * @return the request token
     * @throws NullPointerException if evt is null
     */
    public static String getRequestToken(MkvLicenseEvent evt) {
        // Only events built as AuthenticatedLicenseEvent carry a token; any other event gives
        // null.
        if (evt == null) {
            throw new NullPointerException();
        }
        return (evt instanceof AuthenticatedLicenseEvent ? ((AuthenticatedLicenseEvent) evt).getToken() : null);
    }




    /**
     * Lock.
     *
     * @param feature the feature
     */
    public synchronized void lock(String feature) {
        // Same as requesting 1, so a larger existing request is left unchanged.
        acquireLicenses(feature, 1);
    }

    /**
     * Gets the requested.
     *
     * @param feature the feature
     * @return the requested
     */
    public synchronized int getRequested(String feature) {
        RequestLock cacheValue = (RequestLock)cache.get(feature);
        // Zero for a feature never requested.
        return (cacheValue != null) ? cacheValue.request : 0;
    }

    /**
     * Gets the aquired.
     *
     * @param feature the feature
     * @return the aquired
     */
    public synchronized int getAquired(String feature) {
        RequestLock cacheValue = (RequestLock)cache.get(feature);
        return (cacheValue != null) ? cacheValue.lock : 0;
    }

    /**
     * Retry.
     *
     * @param feature the feature
     */
    public synchronized boolean retry(String feature) {
        // Returns whether the feature has a cache entry, not whether a call was sent. The full
        // cached count is sent again, even if already granted.
        RequestLock cv = (RequestLock)cache.get(feature);
        boolean r = (cv != null);
        if (r && mkv.getPlatform().getRegistrationStatus() == MkvRegistrationStatus.OK && null != getLicenseFunction()) {
            callLicenseFunction(feature, cv.request, false);
        } else {
            if (mkv.isLogEnabled(100)) {
                mkv.log.add(100, "PSH::Queued request for feature [" + feature + "]");
            }
        }
        return r;
    }

    /**
     * Retry all.
     */
    public synchronized void retryAll() {
        // Replays every cached feature, holding the manager's monitor throughout.
        Iterator it = cache.entrySet().iterator();
        while (it.hasNext()) {
            String key = (String) ((Map.Entry)it.next()).getKey();
            retry(key);
        }
    }

    /**
     * Sets the license listener.
     *
     * @param lner the lner
     * @return true, if successful
     */
    public boolean setLicenseListener(MkvLicenseListener lner) {
        // Guarded by the set's own lock, not the manager's, so registering does not wait for a
        // license call. Returns false if the listener is already registered.
        synchronized (listeners) {
            return listeners.add(lner);
        }
    }

    /**
     * (internal use)
     * Get the current lock for a feature
     * @param feature
     * @return the RequestLock object
     */
    synchronized RequestLock getCachedValue(String feature) {
        return (RequestLock)cache.get(feature);
    }

    /**
     * (internal use) Get the clone of the listener object
     * @return the collection of cloned listener
     */
    private Collection getListenersClone() {
        synchronized (listeners) {
            // Notifiers iterate this snapshot, so a listener may register others during a
            // notification; those are called from the next event on.
            return (Collection)listeners.clone();
        }
    }

    /**
     * (internal use) Notify the listeners that a feature has been lost
     * @param event, the object LicenseEvent
     */
    void notifyListenersOnLicenseLost(MkvLicenseEvent event) {
        Iterator it = getListenersClone().iterator();
        while (it.hasNext()) {
            // Each listener gets its own try, so one that throws is logged and the rest are still
            // called. The same holds in every notifier below.
            try {
                ((MkvLicenseListener)it.next()).onLicenseLost(event);
            } catch (Throwable t) {
                if (mkv.isLogEnabled(100)) {
                    mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
                }
            }
        }
    }

    /**
     * (internal use)
     * Notify the listeners that a license has been aquired
     * @param event, the MkvLicenseEvent object
     */
    void notifyListenersOnLicenseAquired(MkvLicenseEvent event) {
        Iterator it = getListenersClone().iterator();
        while (it.hasNext()) {
            try {
                ((MkvLicenseListener)it.next()).onLicenseAcquired(event);
            } catch (Throwable t) {
                if (mkv.isLogEnabled(100)) {
                    mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
                }
            }
        }
    }

    /**
     * (internal use)
     * Notify all the listeners that a license request has failed
     * @param event, the MkvLicenseEvent
     * @param error: the error text
     */    
    void notifyListenersOnLicenseAquireFailed(MkvLicenseEvent event, String error) {
        Iterator it = getListenersClone().iterator();
        while (it.hasNext()) {
            try {
                ((MkvLicenseListener)it.next()).onLicenseAcquireFailed(event, error);
            } catch (Throwable t) {
                if (mkv.isLogEnabled(100)) {
                    mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
                }
            }
        }
    }

    /**
     * (internal use)
     * Clear and notify all the listeners that all the features have been lost
     */
    synchronized void clearAndNotifyAll() {
        // Entries and their request counts stay; only lock is zeroed. A later retryAll therefore
        // asks again for the same counts. Listeners run while the manager's monitor is held.
        Iterator it = cache.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry)it.next();
            RequestLock cv = (RequestLock)e.getValue();
            cv.lock = 0;
            notifyListenersOnLicenseLost(new LicenseEventImpl((String)e.getKey(), cv.request, cv.lock));
        }
    }

    /**
     * Platform listener that retries queued feature requests when the
     * platform becomes ready and drops all licenses when the link is lost.
     */
    private class PlatformEventListener implements MkvPlatformListener {

        /* (non-Javadoc)
         * @see com.selvolix.mkv.events.MkvPlatformListener#onConnect(java.lang.String, boolean)
         */
        @Override
        public void onConnect(String component, boolean connected) {
        }

        /* (non-Javadoc)
         * @see com.selvolix.mkv.events.MkvPlatformListener#onMain(com.selvolix.mkv.enums.MkvPlatformEvent)
         */
        @Override
        public void onMain(MkvPlatformEvent event) {
                    // Code 5 replays every cached request; code 2 zeroes every lock and reports
                    // each feature lost. Other codes are ignored.
                    switch (event.intValue()) {
            case 5:
                if (mkv.isLogEnabled(100)) {
                    mkv.log.add(100, "PSH::Checking for queued feature requests");
                }
                retryAll();
                break;

            case 2:
                if (mkv.isLogEnabled(100)) {
                    mkv.log.add(100, "PSH::All feature licenses lost");
                }
                clearAndNotifyAll();
                break;
            }
            
        }

        /* (non-Javadoc)
         * @see com.selvolix.mkv.events.MkvPlatformListener#onComponent(com.selvolix.mkv.MkvComponent, boolean)
         */
        @Override
        public void onComponent(MkvComponent component, boolean start) {
        }
    }



    /**
     * Authenticated Features stuff
     **/

    /**
     * release an autenticated feature.
     * 
     * @param token: from the MkvLicenseEvent.getToken()
     * @param license: from the MkvLicenseEvent.getLicense()
     * @return true if the feature request has been sent
     */
    public boolean releaseAuthenticatedLicense(String token, String license) {
        return releaseAuthenticatedLicense(token, license, 1, null);
    }

    /**
     * release an autenticated feature.
     * 
     * @param token: from the MkvLicenseEvent.getToken()
     * @param license: from the MkvLicenseEvent.getLicense()
     * @param number of license
     * @return true if the feature request has been sent
     */
    public boolean releaseAuthenticatedLicense(String token, String license, int numlicenses) {
        return releaseAuthenticatedLicense(token, license, numlicenses, null);
    }

    /**
     * release an autenticated feature.
     * 
     * @param token: from the MkvLicenseEvent.getToken()
     * @param license: from the MkvLicenseEvent.getLicense()
     * @param lner: the listener to notify back the unlicense result
     * @return true if the feature request has been sent
     */
    public boolean releaseAuthenticatedLicense(String token, String license, MkvReleaseLicenseListener lner) {
        return releaseAuthenticatedLicense(token, license, 1, lner);
    }

    /**
     * release an autenticated feature.
     * 
     * @param token: from the MkvLicenseEvent.getToken()
     * @param license: from the MkvLicenseEvent.getLicense()
     * @param lner: the listener to notify back the unlicense result
     * @return true if the feature request has been sent
     */
    public boolean releaseAuthenticatedLicense(final String token, String license, int numLicenses, final MkvReleaseLicenseListener lner) {
        // The on-behalf-of token record is cleaned only after a release reported OK. The caller's
        // listener, if any, is then told in every case.
        MkvReleaseLicenseListener onBehalfOfCleanUpLner = new MkvReleaseLicenseListener() {
            @Override
            public void onCall(String license, MkvLicenseError error) {
                if(MkvLicenseError.OK.equals(error)) {
                    onBehalfOfFeatureLicenseManager.cleanUpToken(token);
                }
                if(lner != null) {
                    lner.onCall(license, error);
                }
            }
        };
        MkvConnection csConn = Mkv.getInstance().getPlatform().getClientManager().getCsConnection();
        // Returns false without sending when there is no CS connection or numLicenses is below 1,
        // e.g. 0.
        return (csConn != null && numLicenses >= 1) ? sendAuthenticatedUnLicenseRequest(csConn, token, license, numLicenses, onBehalfOfCleanUpLner) : false;
    }



    /**
     * send an autenticated feature request
     * 
     * @param csConn the MkvConnection
     * @param token: User Defined token identifying this feature request
     * @param license: the feature name
     * @param number of license
     * @param lner: the user listener notified by the MDEH
     * @return true if the feature request has been sent
     */
    boolean sendAuthenticatedLicenseRequest(MkvConnection csConn, String token, String license, int nlicenses, MkvAuthenticatedLicenseListener lner) {
        // Key example: token "t1" and feature "F" give "t1F". The check, send and put share one
        // lock, so two threads cannot both send the same key. The entry is stored only after a
        // successful send, so after an IOException the call can simply be repeated.
        String key = token + license;
        synchronized(pendingAuthenticatedLicenseRequests) {
            if (pendingAuthenticatedLicenseRequests.containsKey(key)) {
                return false;
            }
            try {
                csConn.sendLicenseRequest(token, license, 1);
            } catch (IOException ioe) {
                return false;
            }
            pendingAuthenticatedLicenseRequests.put(key, lner);
        }

        return true;
        
    }


    boolean sendAuthenticatedUnLicenseRequest(MkvConnection csConn, String token, String license, int nlicenses, final MkvReleaseLicenseListener userLner) {
        // The caller's listener is wrapped so its exceptions are logged and not thrown back. With
        // no listener, null is stored.
        final MkvAuthenticatedLicenseListener internalLner = (userLner != null) ? new MkvAuthenticatedLicenseListener() {
            @Override
            public void onCall(String token, String license, int nlicenses, MkvLicenseError res) {
                try {
                    userLner.onCall(license, res);
                } catch (Throwable t) {
                    if (mkv.isLogEnabled(100)) {
                        mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
                    }
                }
            }
        } : null;

        // The map is shared with acquire requests, so a pending acquire for the same token and
        // feature blocks this release, and the other way round.
        String key = token + license;
        synchronized(pendingAuthenticatedLicenseRequests) {
            if (pendingAuthenticatedLicenseRequests.containsKey(key)) {
                return false;
            }
            try {
                csConn.sendUnlicenseRequest(token, license, 1);
            } catch (IOException ioe) {
                return false;
            }
            pendingAuthenticatedLicenseRequests.put(key, internalLner);
        }

        return true;
    }




    /**
     * Null both when nothing was pending and when the entry was stored with a null listener.
     */
    MkvAuthenticatedLicenseListener removeAuthenticatedLicenseRequest(String token, String license) {
        MkvAuthenticatedLicenseListener res = null;
        synchronized(pendingAuthenticatedLicenseRequests) {
            res = (MkvAuthenticatedLicenseListener) pendingAuthenticatedLicenseRequests.remove(token + license);
        }
        return res;
    }



    void clearAuthenticatedLicenseRequests() {
        // Pending entries are dropped without telling their listeners.
        synchronized(pendingAuthenticatedLicenseRequests) {
            pendingAuthenticatedLicenseRequests.clear();
        }

    }

   
    /**
     * Event object sent to the user listener in case of Authenticated Feature
     */

    class AuthenticatedLicenseEvent extends LicenseEventImpl {

        private final String token;

        /**
         * @param feature
         * @param num, # of feature
         * @param locked
         * @param token: ID identifing this request
         */
        AuthenticatedLicenseEvent(String feature, int num, int locked, String token) {
            super(feature, num, locked);
            this.token = token;
        }

        /**
         * get the user defined Request ID
         * @return the request token
         */
        public String getToken() {
            return token;
        }
    }



    /**
     * notify the user listeners the authenticated license request completion
     * 
     * @param token
     * @param license
     * @param nlicense
     * @param err
     */
    void notifyAuthenticatedLicenseRequestCompletion(String token, String license, int nlicense, MkvLicenseError err) {
        // Request and lock are both set to nlicense, e.g. 2 gives request 2 and lock 2.
        MkvLicenseEvent event = new AuthenticatedLicenseEvent(license, nlicense, nlicense, token);
        Iterator it = getListenersClone().iterator();
        while (it.hasNext()) {
            try {
                ((MkvLicenseListener) it.next()).onLicenseAcquired(event);
            } catch (Throwable t) {
                if (mkv.isLogEnabled(100)) {
                    mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
                }
            }
        }
    }
    void notifyAuthenticatedUnLicenseRequestCompletion(String token, String license, int nlicense, MkvLicenseError err) {
        // A finished release reaches listeners through onLicenseLost, with the same event shape as
        // an acquire.
        MkvLicenseEvent event = new AuthenticatedLicenseEvent(license, nlicense, nlicense, token);
        Iterator it = getListenersClone().iterator();
        while (it.hasNext()) {
            try {
                ((MkvLicenseListener) it.next()).onLicenseLost(event);
            } catch (Throwable t) {
                if (mkv.isLogEnabled(100)) {
                    mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
                }
            }
        }
    }

    /**
     * The on-behalf-of methods only forward to the helper built in the constructor.
     */
    @Override
    public void requestOnBehalfOf(String component, String token, String feature, int number) throws MkvUnregisteredStatusException, MkvUnsupportedOperationException, MkvException {
        onBehalfOfFeatureLicenseManager.requestOnBehalfOf(component, token, feature, number);
    }

    @Override
    public int getAcquiredOnBehalfOf(String component, String feature) {
        return onBehalfOfFeatureLicenseManager.getAcquiredOnBehalfOf(component, feature);
    }

    @Override
    public boolean addOnBehalfOfFeatureLicenseListener(String component, MkvOnBehalfOfFeatureLicenseListener listener) {
        return onBehalfOfFeatureLicenseManager.addOnBehalfOfFeatureLicenseListener(component, listener);
    }

    @Override
    public boolean removeOnBehalfOfFeatureLicenseListener(String component, MkvOnBehalfOfFeatureLicenseListener listener) {
        return onBehalfOfFeatureLicenseManager.removeOnBehalfOfFeatureLicenseListener(component, listener);
    }

    @Override
    public boolean isOnBehalfOfFeatureSupported() {
        return onBehalfOfFeatureLicenseManager.isOnBehalfOfFeatureSupported();
    }
}
