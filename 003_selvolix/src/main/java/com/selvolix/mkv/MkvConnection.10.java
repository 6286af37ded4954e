package com.selvolix.mkv;

import com.selvolix.connection.MessageListener;
import com.selvolix.connection.PshConnection;
import com.selvolix.decoder.DecoderListener;
import com.selvolix.decoder.MessageDecoder;
import com.selvolix.decoder.RecordBuffer;
import com.selvolix.mkv.enums.MkvConnectionDir;
import com.selvolix.mkv.enums.MkvLicenseError;
import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.events.MkvAuthenticatedLicenseListener;
import com.selvolix.mkv.events.MkvRecordListener;
import com.selvolix.mkv.exceptions.MkvFieldNotFoundException;
import com.selvolix.mkv.qos.MkvConnectionQoS;
import com.selvolix.mkv.qos.MkvQoS;
import com.selvolix.pool.IntArrayPool;
import com.selvolix.registry.ConnectionStats;
import com.selvolix.utils.AsciiBuffer;
import com.selvolix.utils.BinaryReader;
import com.selvolix.utils.BitMaskUtil;
import com.selvolix.utils.MkvConstants;
import com.selvolix.utils.MkvDataOutput;
import com.selvolix.utils.PasswordCipher;
import com.selvolix.utils.gcmonitor.DeadlockMonitor;
import com.selvolix.utils.stats.SystemInfo;

import java.io.EOFException;
import java.io.IOException;
import java.util.Map;

public class MkvConnection {
    private final Mkv mkv;
    private final MkvSubscribeManager subscribeManager;
    private final MkvPublishManager publishManager;
    private final MkvPlatform platform;
    private final MkvLog log;
    private final MkvConnectionQoS connectionQoS;
    private final PshConnection connectionInfo;
    private final MessageDecoder codec;
    protected MessageEncoder connection;
    private final String localComponent;
    private String remoteComponent;
    private boolean skipHandshake;
    private boolean autoRegister;
    boolean marked;
    private boolean enabled = true;
    MkvConnectionDir direction;
    boolean dataReady = true;
    private Thread flusherThread;
    static final byte STATUS_BIT_1 = 2;
    static final byte STATUS_BIT_2 = 4;
    ConnectionStats dispatcher = null;
    boolean broken = false;

    interface RecordFilter {
        boolean accept(MkvDataOutput mkvDataOutput, MkvRecord mkvRecord, int[] activeMasks,
                boolean finished) throws IOException;
    }

    interface ConnectionListener {
        RecordFilter createFilter(boolean volume, boolean timer, int timerValue,
                                  int volumeValue);

        void onResult(int result, int networkLatency);

        void reset();
    }

    /**
     * componentBuf and destBuf are reused on every prefetch, so one builder cannot handle two
     * prefetches at the same time.
     */
    public class ObjectBuilder implements DecoderListener {
        private final RecordBuffer decoder;
        private final AsciiBuffer componentBuf;
        private final AsciiBuffer destBuf;
        private final MkvDataOutput deleteMask;
        private final MkvDataOutput pendingBuf;

        public ObjectBuilder() {
            this.decoder = new RecordBuffer();
            this.componentBuf = new AsciiBuffer(64);
            this.destBuf = new AsciiBuffer(64);
            this.deleteMask = new MkvDataOutput(mkv);
            this.pendingBuf = new MkvDataOutput(mkv);
        }

        @Override
        public void onOnBehalfOfRegistration(int requestId, Map<String, String> responseParameters) {
            // A missing or non-numeric ErrCode makes parseInt throw NumberFormatException before
            // the service is told.
            int pshNetResultCode = Integer.parseInt(responseParameters.get("ErrCode"));
            String acquiredMainLicense = responseParameters.get("MainLicense");
            if ((log != null) && (mkv.isLevelEnabled(100))) {
                log.add(100,
                        "PSH::OnBehalfOfRegistrationResult IN requestId {" + requestId + "} PshNetResultCode {" + pshNetResultCode + "} MainLicense {" + acquiredMainLicense + "}");
            }
            platform.getOnBehalfOfService().onRegistrationResult(requestId, pshNetResultCode, acquiredMainLicense);
        }

        @Override
        public void onOnBehalfOfUnregistration(int requestId, Map<String, String> responseParameters) {
            int pshNetResultCode = Integer.parseInt(responseParameters.get("ErrCode"));
            String lostMainLicense = responseParameters.get("MainLicense");
            if ((log != null) && (mkv.isLevelEnabled(100))) {
                log.add(100,
                        "PSH::OnBehalfOfUnregistrationResult IN requestId {" + requestId + "} PshNetResultCode {" + pshNetResultCode + "} MainLicense {" + lostMainLicense + "}");
            }
            platform.getOnBehalfOfService().onUnregistrationResult(requestId, pshNetResultCode, lostMainLicense);
        }

        @Override
        public void onAuthResult(AsciiBuffer key, AsciiBuffer tempToken, byte error) {
            String ks = key.toString();
            if ((log != null) && (mkv.isLevelEnabled(100))) {
                log.add(100, "PSH::AuthRes1 IN key {" + ks + "}");
            }
            ConnectionManager connm = platform.getConnectionManager();
            MkvAuthenticator req = connm.getAuthRequest(ks);
            if (req != null) {
                boolean res = req.authenticate(MkvConnection.this, ks, tempToken.toString(), error);
                // The request stays registered while authenticate() returns true, so later results
                // for the same key still reach it.
                if (!res) {
                    connm.removeAuthRequest(req);
                }
            }
        }

        @Override
        public void onAuthResultWithMessage(AsciiBuffer key, AsciiBuffer token, byte error, AsciiBuffer customErrMsg) {
            String ks = key.toString();
            if ((log != null) && (mkv.isLevelEnabled(100))) {
                log.add(100, "PSH::AuthRes2 IN key {" + ks + "} token {***} error {" + error + "} customErrMsg {" + customErrMsg + "}");
            }
            ConnectionManager connm = platform.getConnectionManager();
            MkvAuthenticator req = connm.getAuthRequest(ks);
            // Unlike onAuthResult, the request is always removed before it is notified.
            if (req != null) {
                connm.removeAuthRequest(req);
                req.notifyAuthResult(token.toString(), error, customErrMsg.toString());
            }
        }

        @Override
        public void onAuthLicenseResult(AsciiBuffer token, AsciiBuffer license, int nlicense, byte error) {
            String ts = token.toString();
            String ls = license.toString();

            if ((log != null) && (mkv.isLevelEnabled(100))) {
                log.add(100, "PSH::onAuthLicenseRes IN token {" + ts + "} license {" + ls + "} nlicense {" + nlicense + "} error {" + error + "}");
            }

            MkvLicenseManager lm = mkv.getLicenseManager();
            MkvAuthenticatedLicenseListener lner = lm.removeAuthenticatedLicenseRequest(ts, ls);
            // The internal listener runs before the manager's completion notification. In
            // onAuthUnLicenseResult the order is reversed.
            if (lner != null) {
                lner.onCall(ts, ls, nlicense, MkvLicenseError.get(error));
            }

            lm.notifyAuthenticatedLicenseRequestCompletion(ts, ls, nlicense, MkvLicenseError.get(error));
        }

        @Override
        public void onAuthUnLicenseResult(AsciiBuffer token, AsciiBuffer license, int nlicense, byte error) {
            String ts = token.toString();
            String ls = license.toString();
            if ((log != null) && (mkv.isLevelEnabled(100))) {
                log.add(100, "PSH::onAuthUnLicenseRes IN token {" + ts + "} license {" + ls + "} nlicense {" + nlicense + "} error {" + error + "}");
            }

            MkvLicenseManager lm = mkv.getLicenseManager();
            MkvAuthenticatedLicenseListener internalLner = lm.removeAuthenticatedLicenseRequest(ts, ls);

            MkvLicenseError res = MkvLicenseError.get(error);
            lm.notifyAuthenticatedUnLicenseRequestCompletion(ts, ls, nlicense, res);

            if (internalLner != null) {
                internalLner.onCall(ts, ls, nlicense, res);
            }
        }

        @Override
        public void onAuthRegisterResult(AsciiBuffer token, AsciiBuffer component, byte res) {
            String ts = token.toString();
            String cs = component.toString();
            if ((log != null) && (mkv.isLevelEnabled(100))) {
                log.add(100, "PSH::onAuthRegisterRes IN token {" + ts + "} component {" + cs + "} res {" + res + "}");
            }

            MkvPlatform.RegistrationCallback lner = platform.removePendingRegistration(ts);
            if (lner != null) {
                lner.onRegistrationResult(ts, cs, res);
            }
        }

        @Override
        public void onAuthUnRegisterResult(AsciiBuffer token, AsciiBuffer component, byte res) {
            String ts = token.toString();
            String cs = component.toString();
            if ((log != null) && (mkv.isLevelEnabled(100))) {
                log.add(100, "PSH::onAuthUnRegisterRes IN token {" + ts + "} component {" + cs + "} res {" + res + "}");
            }

            MkvPlatform.UnregistrationCallback lner = platform.removePendingUnregistration(ts);
            if (lner != null) {
                lner.onUnregistrationResult(ts, cs, res);
            }
        }

        @Override
        public void onChainPrefetch(int obj_id, AsciiBuffer path, int[] prefetchMask) {
            MkvObject mkvObject = findObjectByName(null, obj_id);
            if ((mkvObject == null) || (mkvObject.getMkvObjectType() != MkvObjectType.CHAIN)) {
                logObjectError(100, null, null, obj_id,
                  "PSH::Supply IN ERR <-- " + remoteComponent + " " + MkvObjectType.CHAIN + " ");
                return;
            }
            MkvChain chain = (MkvChain) mkvObject;

            if (mkv.isLogLevelOrTraced(30, chain)) {
                log.add(100,
                        "PSH::Supply    IN       <-- " + remoteComponent + " " + chain.getName() + " [local_id=" + chain.getLocalId() + "] [remote_id=" + chain.getRemoteId() + "]  [PREFETCH COMPLETED]  [path=" + path + "]");
            }

            // The prefetch mask is removed from the chain before routing or unsubscribing,
            // including when the destination is not found.
            subscribeManager.removeChainMask(chain, prefetchMask);

            // Fills the shared componentBuf and destBuf, which the routing branch then uses as the
            // next hop and the remaining path.
            splitPath(path);

            // When routing, the prefetch is forwarded. The chain is first supplied to the
            // destination connection, then the prefetch is sent, and only then is the pending
            // snapshot cleared for that connection.
            if (mkv.isRouting()) {
                MkvConnection cout = platform.getConnectionManager().findConnectionByName(destBuf);
                if (cout == null) {
                    if (mkv.isLogLevelOrTraced(30, chain)) {
                        log.add(100,
                                "PSH::Supply    IN  [ERR] <-- " + remoteComponent + chain.getName() + " [local_id=" + chain.getLocalId() + "] [remote_id=" + chain.getRemoteId() + "]  [PREFETCH COMPLETED]  new_dest [" + destBuf + "] not found!");
                    }
                    return;
                }
                try {
                    MkvRecordListener hndl = getPathTracker(componentBuf);
                    cout.supplyChain(chain, true, componentBuf, prefetchMask, hndl);
                    if (mkv.isLogLevelOrTraced(30, chain)) {
                        log.add(100,
                                "PSH::Supply    OUT       --> " + destBuf + " " + chain.getName() + " [local_id=" + chain.getLocalId() + "] [remote_id=" + chain.getRemoteId() + "]  [PREFETCH COMPLETED]  [path=" + componentBuf + "]");
                    }

                    cout.connection.sendObjectPrefetch(chain.getLocalId(), componentBuf, prefetchMask);

                    chain.removePendingSnapshot(cout);
                } catch (IOException e1) {
                    onConnectionBroken(e1);
                }

            } else {
                // Lock order is publishManager, then subscribeManager, then chain. Taking the same
                // locks in another order elsewhere could deadlock.
                MkvRecordListener dummyChainRecordPrefetchListener = getPathTracker(componentBuf);
                if (dummyChainRecordPrefetchListener != null) {
                    synchronized (publishManager) {
                        synchronized (subscribeManager) {
                            synchronized (chain) {
                                int sz = chain.size();

                                for (int i = 0; i < sz; i++) {
                                    String rec = (String) chain.get(i);

                                    if (rec != null) {
                                        MkvRecord recObj = mkv.getPublishManager().getMkvRecord(rec);

                                        if (recObj != null) {

                                            // Each record gets its own pooled array filled from
                                            // prefetchMask, so the shared mask is never the one
                                            // handed to unsubscribeRecordFields. The array goes
                                            // back to the pool after each use.
                                            int[] fMaskOriginal = IntArrayPool.getCopy(prefetchMask.length);

                                            BitMaskUtil.orAssign(prefetchMask, fMaskOriginal);

                                            subscribeManager.unsubscribeRecordFields(recObj,
                                                                                     fMaskOriginal, dummyChainRecordPrefetchListener, false);

                                            IntArrayPool.release(fMaskOriginal);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Splits the path at its last '/' into the component part and the destination part.
        private void splitPath(AsciiBuffer path) {
            // For example, "a/b/c" gives component "a/b" and destination "c". A path ending in '/'
            // gives an empty destination, and a path with no '/' gives an empty component and the
            // whole path as destination.
            int i = path.lastIndexOf('/', path.length() - 1);
            if (i >= 0) {
                componentBuf.assign(path.getBytes(), 0, i);
                destBuf.assign(path.getBytes(), i + 1, path.length() - i - 1);
            } else {
                componentBuf.clear();
                destBuf.setChars(path);
            }
        }

        @Override
        public void onAuthenticationRequest(int requestId, int errCode, AsciiBuffer customErrorMessage, AsciiBuffer targetURL, AsciiBuffer method, AsciiBuffer contentType, AsciiBuffer body, AsciiBuffer tokenAttributeMap) {
            mkv.getPlatform().onAuthenticationRequestCompleted(requestId, errCode, customErrorMessage.toString(), new MkvAuthenticationRequestInfo(targetURL.toString(), method.toString(), contentType.toString(), body.toString(), tokenAttributeMap.toString()));
        }

        @Override
        public void onBootstrapConfig(int error, AsciiBuffer message, Map<String, String> configuration) {
            MkvQoS mkvQoS = mkv.getQoS();
            // Without a bootstrap listener, the result is dropped, and not even logged.
            if ((mkvQoS == null) || (mkvQoS.bootstrapConfigurationListener == null)) {
                return;
            }
            String msg = message.toString();
            log.add(100, "PSH::BootstrapConfigRes ErrCode{" + error + "} Message {" + msg + "}");
            // Zero is success. Any other code goes to the error callback with the message.
            if (error == 0) {
                mkvQoS.bootstrapConfigurationListener.onConfiguration(configuration);
            } else {
                mkvQoS.bootstrapConfigurationListener.onConfigurationError(error, msg);
            }
        }
    }

    class ConnectionTask implements MessageListener, Runnable {
        @Override
        public void onMessage(BinaryReader buffer) {
            try {
                // Once broken, every further message is turned into an EOFException, so it goes
                // through onConnectionBroken() rather than being decoded.
                if (broken) {
                    throw new EOFException();
                }
                codec.decode(buffer);
            } catch (IOException e) {
                onConnectionBroken(e);
            } catch (OutOfMemoryError e) {
                onConnectionBroken(e);
            } catch (MkvFieldNotFoundException e) {
                if ((log != null) && (mkv.isLevelEnabled(100))) {
                    log.add(100, "PSH::ERROR failed to react to OSP message - " + e.getMessage(), e);
                }
                e.printStackTrace();
            } catch (Throwable e) {
                if ((log != null) && (mkv.isLevelEnabled(100))) {
                    log.add(100, "PSH::ERROR failed to react to OSP message", e);
                }
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            // A failed negotiation only counts the failure and disables this connection. The
            // encoder below needs the data channel that negotiate() sets up, so it is created
            // afterwards.
            if (!connectionInfo.negotiate(mkv, MkvConnection.this, skipHandshake, mkv.proactor)) {
                ConnectionManager.connectionFailures.incrementAndGet();
                enabled = false;
                return;
            }

            connection = new MessageEncoder(mkv, connectionInfo.getDataChannel());

            dispatcher.setSslEnabled(connectionInfo.isSecure());
            dispatcher.setTlsVersion(connectionInfo.getCipherSuite2());
            try {
                if (!skipHandshake) {
                    String www_host = connectionQoS.getWww();

                    String comptype = new String(PasswordCipher.decode(MkvConstants.encodedCompType, false), 0);
                    MkvConstants.compType = comptype;

                    String lictype = null;
                    if (MkvConstants.encodedLicType != null) {
                        lictype = new String(PasswordCipher.decode(MkvConstants.encodedLicType, false), 0);
                    }

                    if (autoRegister) {
                        int port = connectionQoS.getWwwport();
                        // Port fallback order is the QoS port, then the default property, then -1
                        // when neither is positive.
                        if (port <= 0) {
                            port = mkv.getProperties().defaultWwwPort;
                        }
                        if (port <= 0) {
                            port = -1;
                        }

                        // Bit 1 is always set; bit 4 is added only for remote connections.
                        int netreg_mask = 0;
                        netreg_mask |= 1;
                        if (connectionQoS.isRemote()) {
                            netreg_mask |= 4;
                        }

                        MkvQoS mkvQoS = mkv.getQoS();
                        // With a bootstrap configuration listener, cluster info is sent in place
                        // of the login message.
                        if ((mkvQoS != null) && (mkvQoS.bootstrapConfigurationListener != null)) {
                            if ((log != null) && (mkv.isLevelEnabled(100))) {
                                log.add(100,
                                        "PSH::BootstrapConfigReq ClusterName {" + mkvQoS.clusterName + "} EnvironmentName {" + mkvQoS.containerId + "}");
                            }

                            connection.sendClusterInfo(mkvQoS.clusterName, mkvQoS.containerId);
                        } else {
                            connection.sendLogin(mkv.getProperties().user, mkv.getProperties().password, localComponent,
                                                 www_host, port, comptype, MkvConstants.apiVersion, mkv.getProperties().getLoginFlags(), mkv.isRouting(), null, null, SystemInfo.getInfo() + " JVMVersion {" + System.getProperty("java.version") + "," + System.getProperty("java.vm.name") + "}", mkv.takeCopy(false).getDescription(), null, netreg_mask, false, lictype);
                        }
                    } else {
                        connection.sendConnect(mkv.getProperties().user, mkv.getProperties().password, localComponent, direction, comptype, www_host, mkv.getQoS().isRoutingOnRequest() ? 1 : 0);
                    }
                    long start = System.currentTimeMillis();
                    while (connection.getPendingBytes() != 0) {
                        connection.flushDefault();
                        long elapsed = System.currentTimeMillis() - start;
                        // Integer division in seconds: with a negotiation timeout of 5, this
                        // throws only once elapsed reaches 6000 ms. The check runs after each
                        // flush, so the real limit can run about 200 ms past that.
                        if (elapsed / 1000L > connectionQoS.getNegtimeout()) {
                            throw new IOException("Negotiation timeout");
                        }
                        Thread.sleep(200L);
                    }
                }
                // Started only after any handshake bytes are fully flushed, so the flusher never
                // sends ahead of the login or connect message.
                flusherThread.start();
                long start = System.currentTimeMillis();
                while (enabled) {
                    long now = System.currentTimeMillis();
                    // Reports liveness to the deadlock monitor at most once per 60000 ms, not on
                    // every read.
                    if (now - start > 60000L) {
                        DeadlockMonitor.markActive();
                        start = now;
                    }
                    int spinTime = 0;
                    try {
                        // The flush block is always released in finally, even when readMessages()
                        // throws. Otherwise other flushers would stay blocked after a broken read.
                        platform.startFlushBlock();
                        spinTime = connectionInfo.readMessages();
                    } finally {
                        platform.endFlushBlock();
                    }
                    dispatcher.addClientDelay(spinTime);
                }
                DeadlockMonitor.markInactive();
                // The loop ends only when enabled is cleared. Throwing here sends that shutdown
                // down the same broken-connection path as a read failure.
                throw new IOException("Connection closed by SysAdmin");
            } catch (Exception e) {
                // Once the engine is no longer running, failures are dropped without calling
                // onConnectionBroken().
                if (!mkv.isRunning()) {
                    return;
                }
                try {
                    onConnectionBroken(e);
                } catch (IllegalStateException e2) {
                    if ((log != null) && (mkv.isLevelEnabled(100))) {
                        log.add(100, "PSH::WARN Engine is shutting down while removing connection.");
                    }
                }
            }
        }
    }

    class Flusher implements Runnable {
        private Object lock = new Object();
        private boolean waiting = true;
        private boolean shouldWait = false;
        private boolean stopped = false;

        /**
         * Clears shouldWait as well as setting stopped, so a flusher blocked in wait() wakes and
         * leaves run().
         */
        public void stop() {
            synchronized (lock) {
                shouldWait = false;
                stopped = true;
                lock.notify();
            }
        }

        public void wakeUp() {
            synchronized (lock) {
                shouldWait = false;
                if (waiting) {
                    lock.notify();
                }
            }
        }

        void await() {
            await(0);
        }

        /**
         * A wakeUp() that arrives before this call clears shouldWait, so the next await() returns
         * at once instead of missing the signal. After each pass shouldWait is set to true again,
         * so only one wake-up is absorbed per pass. Once stopped is set, await() never blocks
         * again.
         */
        void await(long timeout) {
            try {
                synchronized (lock) {
                    if (stopped) {
                        return;
                    }
                    waiting = true;
                    if (shouldWait) {
                        if (timeout > 0) {
                            lock.wait(timeout);
                        } else {
                            lock.wait();
                        }
                    }
                    waiting = false;
                    shouldWait = true;
                }
            } catch (InterruptedException e) {
            }
        }

        @Override
        public void run() {
            // Waits up to 1000 ms between passes, so queued data still goes out on a timer without
            // a wakeUp(). A non-zero return from sendUnsuspended() is the wait in ms before the
            // next try; zero ends the inner loop. An IOException ends the thread for good.
            while (!stopped) {
                await(1000);

                int nextSleepInterval;
                try {
                    while (0 != (nextSleepInterval = sendUnsuspended())) {
                        await(nextSleepInterval);
                    }
                } catch (IOException e) {
                    break;
                }
            }
        }
    }

    // Per-thread holder of a timestamp that is taken on first request after acquire().
    static class TimestampHolder {
        private static ThreadLocal pool = new ThreadLocal() {
            @Override
            protected synchronized Object initialValue() {
                return new MkvConnection.TimestampHolder();
            }
        };
        private long startTime = 0L;

        private TimestampHolder() {
        }

        public static TimestampHolder acquire() {
            // Each acquire() resets the holder, so the first getStartTime() call after it fixes
            // the timestamp. Later calls on the same thread return that same value until the next
            // acquire().
            TimestampHolder res = (TimestampHolder) pool.get();
            res.startTime = 0L;
            return res;
        }

        long getStartTime() {
            // Zero marks "not yet taken", which is why acquire() resets to it.
            if (startTime == 0L) {
                startTime = System.currentTimeMillis();
            }
            return startTime;
        }
    }

    /**
     * volatile makes writes visible to other threads, and it also makes the 64-bit reads and
     * writes atomic, without locking.
     */
    static class VolatileLong {
        volatile long value;

        VolatileLong(long initial) {
            value = initial;
        }
    }
}
