/*
 * Tracks feature license requests against the platform's license function and reports the outcomes
 * to registered listeners. acquireLicenses records the wanted count per feature key in the cache.
 * It calls the remote acquire function at once when registration status is OK, and otherwise
 * leaves the entry queued. A lazily attached platform listener later either retries every cached
 * key or zeroes all held counts and reports them lost. Authenticated requests skip the cache, go
 * straight over the CS connection, and are tracked in a separate pending map keyed by token plus
 * license, so only one can be in flight per pair. Listener dispatch works on a snapshot of the
 * listener set and logs listener exceptions instead of propagating them.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvLicenseError;
import com.selvolix.mkv.enums.MkvPlatformEvent;
import com.selvolix.mkv.enums.MkvRegistrationStatus;
import com.selvolix.mkv.events.MkvAuthenticatedLicenseListener;
import com.selvolix.mkv.events.MkvLicenseEvent;
import com.selvolix.mkv.events.MkvLicenseListener;
import com.selvolix.mkv.events.MkvLicenseListenerExt;
import com.selvolix.mkv.events.MkvOnBehalfOfLicenseEvent;
import com.selvolix.mkv.events.MkvPlatformListener;
import com.selvolix.mkv.events.MkvReleaseLicenseListener;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.helper.MkvSupplyFactory;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Keep
@KeepPublicClassMemberNames
public class MkvLicenseManager {
    private final Mkv mkv;
    /**
     * Maps a feature key to a CacheValue holding req (licenses wanted) and lock (licenses held).
     * The key is either a plain feature name or the string form of an OnBehalfOfByFeatureCacheKey.
     * Guarded by this manager's monitor, while removeAuthenticatedLicenseRequest synchronizes on
     * the map object itself.
     */
    private final HashMap cache = new HashMap();
    /**
     * A set, so adding the same listener object twice has no effect. It has its own lock, so
     * registering a listener never waits on the manager monitor.
     */
    private final HashSet listeners = new HashSet();
    /**
     * Created and attached on the first acquireLicenses(feature, n) call that finds a platform.
     * Until then nothing triggers retryAll or clearAndNotifyAll from platform events.
     */
    private PlatformEventListener platformEventListener = null;
    /**
     * Pending authenticated acquire/release requests, keyed by token concatenated with license;
     * the value is the completion callback and may be null. Guarded by its own lock.
     */
    private final HashMap pendingAuthenticatedLicenseRequests = new HashMap();

    MkvLicenseManager(Mkv mkv) {
        this.mkv = mkv;
    }

    /**
     * Builds the remote function name from the CS connection's daemon name plus
     * ".LicFeatureAcquire" and looks it up in the publish manager. callLicenseFunction treats a
     * null result as a failure.
     */
    MkvFunction getLicenseFunction() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.mkv.getPlatform().getConnectionManager().getCSConnection().getDaemonName());
        sb.append(".LicFeatureAcquire");
        return this.mkv.getPublishManager().getMkvFunction(sb.toString());
    }

    /**
     * Sends one acquire call for a feature key; the reply goes to LicenseFunctionCallListener
     * together with the requested count. If singleArgumentCall is true, only the feature is sent,
     * but every caller here passes false. Any MkvException, including the one thrown for a missing
     * function, is logged. If the key is cached, it then becomes an acquire-failed notification
     * with error COULDNT_INVOKE_FUNCTION, carrying the cached req and lock.
     */
    synchronized void callLicenseFunction(String feature, int numLicenses, boolean singleArgumentCall) {
        try {
            MkvSupply arg;
            if (singleArgumentCall) {
                arg = MkvSupplyFactory.create(new Object[]{feature});
            } else {
                arg = MkvSupplyFactory.create(new Object[]{feature, Integer.valueOf(numLicenses)});
            }
            MkvFunction fun = getLicenseFunction();
            if (fun == null) {
                throw new MkvException("License function not available");
            }
            fun.call(arg, new LicenseFunctionCallListener(this.mkv, this, numLicenses));
        } catch (MkvException e) {
            if (this.mkv.checkLog(100)) {
                this.mkv.log.add(100, "PSH::ERROR Couldn't request feature [" + feature + "]");
            }
            CacheValue cacheValue = (CacheValue) this.cache.get(feature);
            if (cacheValue != null) {
                MkvLicenseEvent_Impl mkvLicenseEvent_Impl = new MkvLicenseEvent_Impl(feature, cacheValue.req, cacheValue.lock);
                notifyListenersOnLicenseAquireFailed(mkvLicenseEvent_Impl, "COULDNT_INVOKE_FUNCTION");
            }
        }
    }

    /**
     * Raises the wanted count for a feature key and requests it if the platform is registered.
     * Requests never shrink: with req 3 cached, asking for 2 or 3 only logs and returns, while
     * asking for 5 sets req to 5 and calls the function with 5. A new key is cached with lock 0
     * before the call, so the failure path and later retries can find it. When registration is not
     * OK, the entry simply stays cached until retryAll picks it up.
     */
    public synchronized void acquireLicenses(String feature, int numLicenses) {
        // Attaches the platform listener once. If there is no platform yet, the next call tries
        // again.
        if (this.platformEventListener == null) {
            MkvPlatform p = this.mkv.getPlatform();
            if (p != null) {
                this.platformEventListener = new PlatformEventListener();
                p.addPlatformListener(this.platformEventListener);
            }
        }
        CacheValue cacheValue = (CacheValue) this.cache.get(feature);
        if (cacheValue != null) {
            if (numLicenses <= cacheValue.req) {
                if (this.mkv.checkLog(100)) {
                    this.mkv.log.add(100, "PSH::Already requested feature [" + feature + "]");
                    return;
                }
                return;
            }
            if (this.mkv.checkLog(100)) {
                this.mkv.log.add(100, "PSH::Extending request for feature [" + feature + "]");
            }
            cacheValue.req = numLicenses;
        } else {
            this.cache.put(feature, new CacheValue(numLicenses, 0));
        }
        if (this.mkv.getPlatform().getRegistrationStatus() == MkvRegistrationStatus.OK) {
            callLicenseFunction(feature, numLicenses, false);
            return;
        }
        if (this.mkv.checkLog(100)) {
            this.mkv.log.add(100, "PSH::Queued request for feature [" + feature + "]");
        }
    }

    /**
     * Authenticated acquire: skips the cache and queueing and sends directly over the CS
     * connection with no completion callback. It does nothing when there is no CS connection. It
     * is silently dropped when a request for the same token and feature is already pending.
     */
    public void acquireLicenses(String feature, int numLicenses, String token) {
        MkvConnection csConn = this.mkv.getPlatform().getConnectionManager().getCSConnection();
        if (csConn != null) {
            sendAuthenticatedLicenseRequest(csConn, token, feature, numLicenses, null);
        }
    }

    /**
     * Deprecated on-behalf form: folds feature and token into one composite cache key string. The
     * request is then cached, queued and retried like a plain feature under that key.
     */
    @Deprecated
    public void acquireLicensesOnBehalfOf(String feature, String token, int numLicenses) {
        OnBehalfOfByFeatureCacheKey k = new OnBehalfOfByFeatureCacheKey(feature, token);
        acquireLicenses(k.toString(), numLicenses);
    }

    /**
     * Returns a token only for events built by the authenticated completion notifiers; any other
     * event yields null. A null event throws NullPointerException.
     */
    public static String getRequestToken(MkvLicenseEvent evt) {
        if (evt == null) {
            throw new NullPointerException();
        }
        return evt instanceof MkvAuthenticatedLicenseEvent ? ((MkvAuthenticatedLicenseEvent) evt).getToken() : null;
    }

    /**
     * Same as acquireLicenses(feature, 1), so it never lowers an existing larger request.
     */
    public synchronized void lock(String feature) {
        acquireLicenses(feature, 1);
    }

    /**
     * Requests one license under the composite key of feature and token.
     */
    @Deprecated
    public synchronized void lockOnBehalfOf(String feature, String token) {
        OnBehalfOfByFeatureCacheKey k = new OnBehalfOfByFeatureCacheKey(feature, token);
        acquireLicenses(k.toString(), 1);
    }

    /**
     * Returns the wanted count, or 0 when the key was never requested.
     */
    public synchronized int getRequested(String feature) {
        CacheValue cacheValue = (CacheValue) this.cache.get(feature);
        return cacheValue != null ? cacheValue.req : 0;
    }

    @Deprecated
    public synchronized int getRequestedOnBehalfOf(String feature, String token) {
        OnBehalfOfByFeatureCacheKey k = new OnBehalfOfByFeatureCacheKey(feature, token);
        CacheValue cacheValue = (CacheValue) this.cache.get(k.toString());
        return cacheValue != null ? cacheValue.req : 0;
    }

    /**
     * Returns the held count: 0 for unknown keys and for every key after clearAndNotifyAll.
     */
    public synchronized int getAquired(String feature) {
        CacheValue cacheValue = (CacheValue) this.cache.get(feature);
        return cacheValue != null ? cacheValue.lock : 0;
    }

    @Deprecated
    public synchronized int getAquiredOnBehalfOf(String feature, String token) {
        OnBehalfOfByFeatureCacheKey k = new OnBehalfOfByFeatureCacheKey(feature, token);
        CacheValue cacheValue = (CacheValue) this.cache.get(k.toString());
        return cacheValue != null ? cacheValue.lock : 0;
    }

    /**
     * Re-sends the cached req for a key when registered, and returns whether the key is cached; an
     * unknown key returns false. The else branch logs "Queued" both when the key is unknown and
     * when registration is not OK, though only the second case leaves anything queued.
     */
    public synchronized boolean retry(String feature) {
        CacheValue cv = (CacheValue) this.cache.get(feature);
        boolean r = cv != null;
        if (r && this.mkv.getPlatform().getRegistrationStatus() == MkvRegistrationStatus.OK) {
            callLicenseFunction(feature, cv.req, false);
        } else if (this.mkv.checkLog(100)) {
            this.mkv.log.add(100, "PSH::Queued request for feature [" + feature + "]");
        }
        return r;
    }

    /**
     * Same as retry, but on the composite key built from feature and token.
     */
    @Deprecated
    public synchronized boolean retryOnBehalfOf(String feature, String token) {
        OnBehalfOfByFeatureCacheKey k = new OnBehalfOfByFeatureCacheKey(feature, token);
        String feature2 = k.toString();
        CacheValue cv = (CacheValue) this.cache.get(feature2);
        boolean r = cv != null;
        if (r && this.mkv.getPlatform().getRegistrationStatus() == MkvRegistrationStatus.OK) {
            callLicenseFunction(feature2, cv.req, false);
        } else if (this.mkv.checkLog(100)) {
            this.mkv.log.add(100, "PSH::Queued request for feature [" + feature2 + "]");
        }
        return r;
    }

    /**
     * Retries every cached key. Keys that parse as composite are split back into feature and token
     * and passed to retryOnBehalfOf, which rebuilds the same string. Plain keys, for which parse
     * returns null, go to retry.
     */
    public synchronized void retryAll() {
        Iterator it = this.cache.entrySet().iterator();
        while (it.hasNext()) {
            String key = (String) ((Map.Entry) it.next()).getKey();
            OnBehalfOfByFeatureCacheKey k = OnBehalfOfByFeatureCacheKey.parse(key);
            if (k == null) {
                retry(key);
            } else {
                retryOnBehalfOf(k.feature, k.token);
            }
        }
    }

    /**
     * Returns false if the same listener is already registered.
     */
    public boolean setLicenseListener(MkvLicenseListener lner) {
        boolean addRet;
        synchronized (this.listeners) {
            addRet = this.listeners.add(lner);
        }
        return addRet;
    }

    /**
     * Adds to the same set as setLicenseListener. Only MkvLicenseListenerExt instances receive the
     * on-behalf callbacks.
     */
    @Deprecated
    public boolean setOnBehalfOfLicenseListener(MkvLicenseListenerExt lner) {
        boolean addRet;
        synchronized (this.listeners) {
            addRet = this.listeners.add(lner);
        }
        return addRet;
    }

    /**
     * Lookup used by package code; returns null for unknown keys.
     */
    synchronized CacheValue getCachedValue(String feature) {
        return (CacheValue) this.cache.get(feature);
    }

    /**
     * Copies the listener set under its lock, so callbacks run without holding it. A listener may
     * then register others during dispatch without disturbing the iteration.
     */
    private Collection getListenersClone() {
        Collection collection;
        synchronized (this.listeners) {
            collection = (Collection) this.listeners.clone();
        }
        return collection;
    }

    /**
     * Sets the dispatch rule shared by the three notify methods. For a plain key, every listener
     * gets the event as is. For a composite key, a new on-behalf event is built with the parsed
     * feature, token and the same counts, and only MkvLicenseListenerExt listeners receive it. An
     * exception from one listener is logged and the rest still run.
     */
    void notifyListenersOnLicenseLost(MkvLicenseEvent event) {
        String feature = event.getFeature();
        OnBehalfOfByFeatureCacheKey k = OnBehalfOfByFeatureCacheKey.parse(feature);
        Iterator it = getListenersClone().iterator();
        if (k == null) {
            while (it.hasNext()) {
                try {
                    ((MkvLicenseListener) it.next()).onLicenseLost(event);
                } catch (Throwable t) {
                    if (this.mkv.checkLog(100)) {
                        this.mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
                    }
                }
            }
            return;
        }
        while (it.hasNext()) {
            Object listener = it.next();
            MkvOnBehalfOfLicenseEvent_Impl eventExt = new MkvOnBehalfOfLicenseEvent_Impl(k.feature, k.token, event.getNum(), event.getLocked());
            if (listener instanceof MkvLicenseListenerExt) {
                try {
                    ((MkvLicenseListenerExt) listener).onBehalfOfLicenseLost(eventExt);
                } catch (Throwable t2) {
                    if (this.mkv.checkLog(100)) {
                        this.mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t2);
                    }
                }
            }
        }
    }

    /**
     * Same dispatch as notifyListenersOnLicenseLost, calling the acquired callbacks.
     */
    void notifyListenersOnLicenseAquired(MkvLicenseEvent event) {
        String feature = event.getFeature();
        OnBehalfOfByFeatureCacheKey k = OnBehalfOfByFeatureCacheKey.parse(feature);
        Iterator it = getListenersClone().iterator();
        if (k == null) {
            while (it.hasNext()) {
                try {
                    ((MkvLicenseListener) it.next()).onLicenseAcquired(event);
                } catch (Throwable t) {
                    if (this.mkv.checkLog(100)) {
                        this.mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
                    }
                }
            }
            return;
        }
        while (it.hasNext()) {
            Object listener = it.next();
            MkvOnBehalfOfLicenseEvent_Impl eventExt = new MkvOnBehalfOfLicenseEvent_Impl(k.feature, k.token, event.getNum(), event.getLocked());
            if (listener instanceof MkvLicenseListenerExt) {
                try {
                    ((MkvLicenseListenerExt) listener).onBehalfOfLicenseAcquired(eventExt);
                } catch (Throwable t2) {
                    if (this.mkv.checkLog(100)) {
                        this.mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t2);
                    }
                }
            }
        }
    }

    /**
     * Same dispatch again, passing the error string through unchanged.
     */
    void notifyListenersOnLicenseAquireFailed(MkvLicenseEvent event, String error) {
        String feature = event.getFeature();
        OnBehalfOfByFeatureCacheKey k = OnBehalfOfByFeatureCacheKey.parse(feature);
        Iterator it = getListenersClone().iterator();
        if (k == null) {
            while (it.hasNext()) {
                try {
                    ((MkvLicenseListener) it.next()).onLicenseAcquireFailed(event, error);
                } catch (Throwable t) {
                    if (this.mkv.checkLog(100)) {
                        this.mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
                    }
                }
            }
            return;
        }
        while (it.hasNext()) {
            Object listener = it.next();
            MkvOnBehalfOfLicenseEvent_Impl eventExt = new MkvOnBehalfOfLicenseEvent_Impl(k.feature, k.token, event.getNum(), event.getLocked());
            if (listener instanceof MkvLicenseListenerExt) {
                try {
                    ((MkvLicenseListenerExt) listener).onBehalfOfLicenseAcquireFailed(eventExt, error);
                } catch (Throwable t2) {
                    if (this.mkv.checkLog(100)) {
                        this.mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t2);
                    }
                }
            }
        }
    }

    /**
     * Zeroes the held count of every cached key but keeps req, then reports each key as lost; the
     * kept req is what a later retryAll requests again. Runs under the manager monitor, so
     * listener callbacks execute while it is held.
     */
    synchronized void clearAndNotifyAll() {
        Iterator it = this.cache.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            CacheValue cv = (CacheValue) e.getValue();
            cv.lock = 0;
            notifyListenersOnLicenseLost(new MkvLicenseEvent_Impl((String) e.getKey(), cv.req, cv.lock));
        }
    }

    /**
     * Reacts to platform events by integer value: 2 zeroes held counts and reports losses, and 5
     * retries all cached requests. Every other value, and the connect and component callbacks, are
     * ignored.
     */
    private class PlatformEventListener implements MkvPlatformListener {
        PlatformEventListener() {
        }

        public void onMain(MkvPlatformEvent event) {
            switch (event.intValue()) {
                case 2:
                    if (MkvLicenseManager.this.mkv.checkLog(100)) {
                        MkvLicenseManager.this.mkv.log.add(100, "PSH::All feature licenses lost");
                    }
                    MkvLicenseManager.this.clearAndNotifyAll();
                    return;
                case 3:
                case 4:
                default:
                    return;
                case 5:
                    if (MkvLicenseManager.this.mkv.checkLog(100)) {
                        MkvLicenseManager.this.mkv.log.add(100, "PSH::Checking for queued feature requests");
                    }
                    MkvLicenseManager.this.retryAll();
                    return;
            }
        }

        public void onConnect(String component, boolean registered) {
        }

        public void onComponent(MkvComponent comp, boolean registered) {
        }
    }

    /**
     * Convenience forms of the four-argument release, defaulting to one license and no callback.
     */
    public boolean releaseAuthenticatedLicense(String token, String license) {
        return releaseAuthenticatedLicense(token, license, 1, (MkvReleaseLicenseListener) null);
    }

    public boolean releaseAuthenticatedLicense(String token, String license, int numlicenses) {
        return releaseAuthenticatedLicense(token, license, numlicenses, (MkvReleaseLicenseListener) null);
    }

    public boolean releaseAuthenticatedLicense(String token, String license, MkvReleaseLicenseListener lner) {
        return releaseAuthenticatedLicense(token, license, 1, lner);
    }

    /**
     * Returns false without sending when there is no CS connection or numLicenses is below 1;
     * otherwise returns the result of sendAuthenticatedUnLicenseRequest. The connection is taken
     * from Mkv.getInstance() rather than from the instance held by this manager.
     */
    public boolean releaseAuthenticatedLicense(String token, String license, int numLicenses, MkvReleaseLicenseListener lner) {
        MkvConnection csConn = Mkv.getInstance().getPlatform().getConnectionManager().getCSConnection();
        return csConn != null && numLicenses >= 1 && sendAuthenticatedUnLicenseRequest(csConn, token, license, numLicenses, lner);
    }

    /**
     * Sends an authenticated acquire and records it as pending. The check, the send and the insert
     * happen under one lock, so two calls for the same token and license cannot both send. The
     * entry is added only after the send succeeds, so an IOException returns false and leaves
     * nothing pending. For example, token "t1" and license "featX" give the key "t1featX".
     */
    boolean sendAuthenticatedLicenseRequest(MkvConnection csConn, String token, String license, int nlicenses, MkvAuthenticatedLicenseListener lner) {
        String key = token + license;
        synchronized (this.pendingAuthenticatedLicenseRequests) {
            if (this.pendingAuthenticatedLicenseRequests.containsKey(key)) {
                return false;
            }
            try {
                csConn.sendAuthenticatedLicenseRequest(token, license, 1);
                this.pendingAuthenticatedLicenseRequests.put(key, lner);
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    /**
     * Uses the same pending-map protocol and keys as sendAuthenticatedLicenseRequest, so an
     * acquire and a release for one token and license cannot be pending together. A user callback
     * is wrapped so that it receives only the license and the result, and its exceptions are
     * logged. Without a callback, the pending value is null.
     */
    boolean sendAuthenticatedUnLicenseRequest(MkvConnection csConn, String token, String license, int nlicenses, final MkvReleaseLicenseListener userLner) {
        MkvAuthenticatedLicenseListener internalLner = null;
        if (userLner != null) {
            internalLner = new MkvAuthenticatedLicenseListener() {
                public void onCall(String token, String license, int nlicenses, MkvLicenseError res) {
                    try {
                        userLner.onCall(license, res);
                    } catch (Throwable t) {
                        if (MkvLicenseManager.this.mkv.checkLog(100)) {
                            MkvLicenseManager.this.mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
                        }
                    }
                }
            };
        }
        String key = token + license;
        synchronized (this.pendingAuthenticatedLicenseRequests) {
            if (this.pendingAuthenticatedLicenseRequests.containsKey(key)) {
                return false;
            }
            try {
                csConn.sendAuthenticatedUnLicenseRequest(token, license, 1);
                this.pendingAuthenticatedLicenseRequests.put(key, internalLner);
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    /**
     * Removes and returns the pending callback for token plus license, or null if there is none.
     * Only when clearCache is set and errCode is 0 does it also drop every cache entry whose key
     * contains the token as a substring. Each removed entry is added to remLicenses when that list
     * is given, so notifyOnBehalfOfByFeatureLicenseLost can report it afterwards.
     */
    MkvAuthenticatedLicenseListener removeAuthenticatedLicenseRequest(String token, String license, Byte errCode, boolean clearCache, List<Map.Entry<String, CacheValue>> remLicenses) {
        MkvAuthenticatedLicenseListener res = null;
        synchronized (this.pendingAuthenticatedLicenseRequests) {
            res = (MkvAuthenticatedLicenseListener) this.pendingAuthenticatedLicenseRequests.remove(token + license);
        }
        if (clearCache && errCode != null && errCode.byteValue() == 0) {
            synchronized (this.cache) {
                Set<Map.Entry<String, CacheValue>> entries = this.cache.entrySet();
                Iterator<Map.Entry<String, CacheValue>> it = entries.iterator();
                while (it.hasNext()) {
                    Map.Entry<String, CacheValue> e = it.next();
                    if (e.getKey().contains(token)) {
                        if (remLicenses != null) {
                            remLicenses.add(e);
                        }
                        it.remove();
                    }
                }
            }
        }
        return res;
    }

    /**
     * Reports each removed composite entry as lost to MkvLicenseListenerExt listeners, with the
     * counts it had when removed. Entries whose key does not parse as composite are skipped.
     */
    void notifyOnBehalfOfByFeatureLicenseLost(List<Map.Entry<String, CacheValue>> remLicenses) {
        for (Map.Entry<String, CacheValue> e : remLicenses) {
            OnBehalfOfByFeatureCacheKey k = OnBehalfOfByFeatureCacheKey.parse(e.getKey());
            if (k != null) {
                CacheValue cv = e.getValue();
                MkvOnBehalfOfLicenseEvent event = new MkvOnBehalfOfLicenseEvent_Impl(k.feature, k.token, cv.req, cv.lock);
                Iterator it = getListenersClone().iterator();
                while (it.hasNext()) {
                    Object listenerObj = it.next();
                    if (listenerObj instanceof MkvLicenseListenerExt) {
                        try {
                            ((MkvLicenseListenerExt) listenerObj).onBehalfOfLicenseLost(event);
                        } catch (Throwable t) {
                            if (this.mkv.checkLog(100)) {
                                this.mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes the pending entry only and leaves the cache untouched.
     */
    MkvAuthenticatedLicenseListener removeAuthenticatedLicenseRequest(String token, String license) {
        return removeAuthenticatedLicenseRequest(token, license, null, false, null);
    }

    /**
     * Drops all pending entries without calling their callbacks.
     */
    void clearAuthenticatedLicenseRequests() {
        synchronized (this.pendingAuthenticatedLicenseRequests) {
            this.pendingAuthenticatedLicenseRequests.clear();
        }
    }

    /**
     * Event that also carries the authentication token, read back through getRequestToken.
     */
    class MkvAuthenticatedLicenseEvent extends MkvLicenseEvent_Impl {
        private final String token;

        MkvAuthenticatedLicenseEvent(String feature, int num, int locked, String token) {
            super(feature, num, locked);
            this.token = token;
        }

        public String getToken() {
            return this.token;
        }
    }

    /**
     * Reports an authenticated acquire to every listener through onLicenseAcquired. The license is
     * the feature, and nlicense is both the requested and the held count. Each listener is cast to
     * MkvLicenseListener, and its exceptions are logged.
     */
    void notifyAuthenticatedLicenseRequestCompletion(String token, String license, int nlicense, MkvLicenseError err) {
        MkvLicenseEvent event = new MkvAuthenticatedLicenseEvent(license, nlicense, nlicense, token);
        Iterator it = getListenersClone().iterator();
        while (it.hasNext()) {
            try {
                ((MkvLicenseListener) it.next()).onLicenseAcquired(event);
            } catch (Throwable t) {
                if (this.mkv.checkLog(100)) {
                    this.mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
                }
            }
        }
    }

    /**
     * Counterpart for a release: every listener gets onLicenseLost with an event of the same
     * shape.
     */
    void notifyAuthenticatedUnLicenseRequestCompletion(String token, String license, int nlicense, MkvLicenseError err) {
        MkvLicenseEvent event = new MkvAuthenticatedLicenseEvent(license, nlicense, nlicense, token);
        Iterator it = getListenersClone().iterator();
        while (it.hasNext()) {
            try {
                ((MkvLicenseListener) it.next()).onLicenseLost(event);
            } catch (Throwable t) {
                if (this.mkv.checkLog(100)) {
                    this.mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
                }
            }
        }
    }
}
