package com.selvolix.mkv;

import com.selvolix.connection.PshConnection;
import com.selvolix.decoder.MessageListener;
import com.selvolix.decoder.RecordBuffer;
import com.selvolix.mkv.enums.MkvConnectionDir;
import com.selvolix.mkv.enums.MkvPlatformEvent;
import com.selvolix.mkv.enums.MkvPlatformEventUtils;
import com.selvolix.mkv.enums.MkvRegistrationStatus;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.qos.MkvConnectionQoS;
import com.selvolix.registry.ConnectionStats;
import com.selvolix.utils.AsciiBuffer;
import com.selvolix.utils.BinaryReader;
import com.selvolix.utils.BitMaskUtil;
import com.selvolix.utils.ConnectionDirs;
import com.selvolix.utils.MkvDataOutput;
import com.selvolix.utils.MkvUnicodeBuffer;
import com.selvolix.utils.stats.SystemInfo;
import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class MkvConnection {
	private final Mkv mkv;
	private final MkvPublishManager publishManager;
	private final MkvPlatform platform;
	private final MkvLog log;
	private final MkvConnectionQoS connectionQoS;
	private final PshConnection connectionInfo;
	protected MessageEncoder connection;
	private int statTime;
	private int protocolVersion;
	private String cipherSuite = "none";
	private final String localComponent;
	private volatile int throttleTick = 0;
	private String remoteComponent;
	private String extraInfo = "";
	private String kind = "";
	private String loginName;
	private boolean flagL;
	private boolean autoRegister;
	boolean active;
	MkvConnectionDir direction;
	boolean dataReady = true;
	private boolean isLocalRoute = false;
	private boolean exclusive = false;
	private SocketChannel socket;
	static final byte BIT_TWO = 2;
	static final byte BIT_FOUR = 4;
	private int flags;
	ConnectionStats dispatcher = null;
	private LinkedList pendingRequests = new LinkedList();

	boolean broken = false;

	/**
	 * Each thread gets its own buffer, built on first use.
	 */
	public final ThreadLocal<MkvUnicodeBuffer> unicodeBuffer = new ThreadLocal() {
		protected synchronized MkvUnicodeBuffer createBuffer() {
			return new MkvUnicodeBuffer(mkv);
		}

		@Override
		protected Object initialValue() {
			return createBuffer();
		}
	};

	boolean marked = false;

	interface RecordFilter{

		boolean accept(MkvDataOutput output, MkvRecord record, int[] fieldIds, boolean flag) throws IOException;
	}

	interface RecordFilterFactory {

		RecordFilter create(boolean first, boolean second, int from, int to);

		void update(int first, int second);

		void reset();
	}

	// Per-thread time stamp, taken lazily on first read after each acquire().
	static class RequestTime {
		private static ThreadLocal instance = new ThreadLocal() {
			@Override
			protected synchronized Object initialValue() {
				return new RequestTime();
			}
		};
		private long time = 0L;

		private RequestTime() {}

		public static RequestTime acquire() {
			RequestTime res = (RequestTime) instance.get();
			// 0 marks the time as not yet read, so the next getTime call samples the clock.
			res.time = 0L;
			return res;
		}

		long getTime() {
			if (time == 0L) {
				time = System.currentTimeMillis();
			}
			return time;
		}
	}

	static class VolatileLong {
		/**
		 * Volatile gives visibility across threads, but read-modify-write on it is not atomic.
		 */
		volatile long value;

		VolatileLong(long initial) {
			this.value = initial;
		}
	}
	public class ObjectBuilder implements MessageListener {

		private final RecordBuffer decoder = new RecordBuffer();
		private final AsciiBuffer protocolBuf = new AsciiBuffer(64);
		private final AsciiBuffer componentBuf = new AsciiBuffer(64);
		private final MkvDataOutput deleteMask = new MkvDataOutput(mkv);
		private final MkvDataOutput pendingBuf = new MkvDataOutput(mkv);

		@Override
		public void onLogin(AsciiBuffer user, byte[] pwd, AsciiBuffer comp, byte compType, byte protocol, byte codec, int compr, AsciiBuffer identification, AsciiBuffer myComp, int elabFlags, int flags){
			// The first login fixes remoteComponent. A later login naming a different component is
			// refused and the connection is shut down.
			if (remoteComponent == null) {
				remoteComponent = platform.internValue(comp);
				isLocalRoute = publishManager.isComponent(remoteComponent);
				throttleTick = ComponentThrottleProperty.readThrottle(mkv, MkvConnection.this);
				// A throttle of 0 from the component setting falls back to the component-type
				// setting.
				if (0 == throttleTick) {
					throttleTick = ComponentTypeThrottleProperty.readTypeThrottle(mkv, MkvConnection.this);
				}
			} else if (!comp.equals(remoteComponent)) {
				if (log != null && mkv.isLevelEnabled(100)) {
					log.add(100, "PSH::Login res refused '" + localComponent + "' -> " + getDisplayName() + " BAD CREDENTIALS (" + comp + ")");
				}
				shutdown();
				return;
			}
			loginName = user.toString();
			// The peer reports its own direction, so ours is the reverse of it.
			direction = ConnectionDirs.reverse(ConnectionDirs.fromCode(compType));
			dispatcher = new ConnectionStats(mkv, remoteComponent, false, false, direction, "ON", "Local", isLocalRoute, statTime);
			dispatcher.setSslEnabled(connectionInfo.isSecure());
			dispatcher.setTlsVersion(connectionInfo.getCipherSuite2());
			MkvConnection.this.flags = flags;
			initHandler(mkv, socket, autoRegister);
			try {
				byte res = platform.getClientManager().authenticate(remoteComponent, loginName, new String(pwd));
				// Only code 1 accepts. Any other code is sent back to the peer as the login status
				// before shutdown.
				if (res != 1) {
					if (log != null && mkv.isLevelEnabled(100)) {
						log.add(100, "PSH::Login req refused '" + localComponent + "' -> " + remoteComponent + " ERR {" + res + "}");
					}
					connection.sendStatus(localComponent, res, 0);
					shutdown();
				} else {
					// A second live connection for the same component is refused with status 5.
					if (!platform.getClientManager().addConnection(MkvConnection.this)) {
						if (log != null && mkv.isLevelEnabled(100)) {
							log.add(100, "PSH::Login req refused '" + localComponent + "' -> " + remoteComponent + " ALREADY LOGGED");
						}
						connection.sendStatus(localComponent, (byte) 5, 0);
						shutdown();
						platform.sysMessage(200, "Login req refused '" + localComponent + "' -> " + remoteComponent + " ALREADY LOGGED");
						return;
					}
					if ((elabFlags & 1) != 0) {
						exclusive = true;
					}
					// Status 1 carries 1 when routing-on-request is enabled, else 0.
					connection.sendStatus(localComponent, (byte) 1, mkv.getQoS().isRoutingOnRequest() ? 1 : 0);
					if (log != null && mkv.isLevelEnabled(100)) {
						log.add(100, "PSH::Login accepted for '" + remoteComponent + "'" + ", throttle tick [" + throttleTick + "] optimizedProtocolMask [" + BitMaskUtil.toBinaryString(flags) + "]");
					}
					mkv.getEventDispatcher().fireConnectionState(getRemoteComponent(), true);
					// The download and the dataReady change happen under the publishManager lock.
					// Code synchronized on it cannot interleave with them.
					synchronized (publishManager) {
						if (direction.isOut()) {
							publishManager.downloadAll(MkvConnection.this);
							dataReady = false;
						}
					}
				}
			} catch (Exception ex) {
				if (log != null && mkv.isLevelEnabled(100)) {
					log.add(100, "PSH::ERROR Failed to react to login req: " + remoteComponent + " Msg[" + ex.getMessage() + "]", ex);
				}
				ex.printStackTrace();
				shutdown();
			}
		}

		@Override
		public void onRegister(AsciiBuffer comp, byte res, int ptime, int pstarttime, int pcstime, int pcsstarttime, AsciiBuffer regserv, AsciiBuffer dest, AsciiBuffer version, int regmask, AsciiBuffer services, AsciiBuffer daemonName, AsciiBuffer userId, AsciiBuffer platformId, AsciiBuffer customErrMsg) {
			MkvRegistrationStatus regres = MkvRegistrationStatus.get(res);
			// A registration reply addressed to another component is only logged as routed.
			if (dest.compareTo(localComponent) != 0) {
				if (log != null) {
					log.add(100, "PSH::Routed Register  IN  [CODE: " + regres.toString() + "] {" + dest + "} <--> {" + remoteComponent + "}");
				}
				return;
			}
			if (res == 1) {
				extraInfo = services.toString();
				kind = platform.internValue(comp);
				mkv.setLastRegistrationDaemon(kind);
				mkv.getPlatform().setRegistrationDaemonName(daemonName);
				mkv.getPlatform().setIdentifiers(userId, platformId);
				// Registration effects and events happen only if the connection is accepted by the
				// client manager.
				if (platform.getClientManager().addConnection(MkvConnection.this)) {
					if (log != null && mkv.isLevelEnabled(100)) {
						log.add(100, "PSH::Register  IN  [SUCCESS] Protocol {" + protocolVersion + "} CipherSuite {" + cipherSuite + "} {" + localComponent + "} <--> {" + remoteComponent + "}");
					}
					initHandler(mkv, socket, true);
					platform.setRegistrationStatus(MkvRegistrationStatus.OK);
					mkv.getEventDispatcher().firePlatformEvent(MkvPlatformEvent.REGISTER);
					if (SystemInfo.getWarning() != null) {
						try {
							platform.sysMessage(300, SystemInfo.getWarning());
						} catch (MkvException ex) {
							onConnectionBroken(ex);
						}
					}
					if (mkv.isSysComponent()) {
						synchronized (publishManager) {
							if (direction.isOut()) {
								publishManager.downloadAll(MkvConnection.this);
								dataReady = false;
							}
						}
					}
				}
			} else {
				if (log != null && mkv.isLevelEnabled(100)) {
					log.add(100, "PSH::Register  IN  [ERROR:" + regres.toString() + "] {" + localComponent + "} <-/_ {" + remoteComponent + "} CustomErrMsg {" + customErrMsg + "}");
				}
				shutdown();
				// Status and UNREGISTER are only reported when no other connection to this
				// component remains.
				if (platform.getClientManager().getConnection(remoteComponent) == null) {
					platform.setRegistrationStatus(MkvRegistrationStatus.get(res));
					if (!mkv.isShutdownRequested()) {
						// The custom message is attached only for this one event, then cleared.
						MkvPlatformEventUtils.setCustomErrMsg(MkvPlatformEvent.UNREGISTER, customErrMsg.toString());
						mkv.getEventDispatcher().firePlatformEvent(MkvPlatformEvent.UNREGISTER);
						MkvPlatformEventUtils.setCustomErrMsg(MkvPlatformEvent.UNREGISTER, null);
					}
				}
			}
		}

		@Override
		public void onRoundTripDelay(byte dir, int clockval) {
			// A non-zero dir is the peer's probe. Its clockval is echoed back with dir 0 and
			// flushed at once, so the peer's measured delay includes no local queueing.
			if (dir != 0) {
				try {
					connection.sendTimed((byte) 0, clockval);
					connection.flushDefault();
				} catch (IOException ex) {
					if (log != null && mkv.isLevelEnabled(100)) {
						log.add(100, "PSH::ERROR RTDELAY: FAILED TO REACT TO RTD", ex);
						onConnectionBroken(ex);
					}
					ex.printStackTrace();
				}
			} else {
				// Microsecond clock cut to 32 bits, minus the echoed stamp. The int subtraction
				// stays right across the counter's wrap as long as the delay is under about 2^31
				// µs. Example: now 1,000,500, clockval 1,000,000 gives rtd 500. Negative results
				// are clamped to 0.
				int rtd = (int) (System.nanoTime() / 1000 & 0xffffffffL) - clockval;
				if (rtd < 0) {
					rtd = 0;
				}
				int minqueuesize = connectionQoS.getMaxqueuesize();
				int maxqueuesize = 8388608;
				// Scaled by 1000 so it compares against rtd, which is in microseconds.
				int maxdelay = connectionQoS.getMaxDelay() * 1000;
				int queuesize = connection.getBufferSize();
				int newqueuesize = queuesize;
				int nBytesSent = 0;

				int nBytesNow = connection.getPendingBytes();
				synchronized (pendingRequests) {
					if (!pendingRequests.isEmpty()) {
						// Byte counts are paired with replies in FIFO order. With none queued,
						// nBytesSent stays 0, so the queue cannot grow on this sample.
						nBytesSent = (Integer) pendingRequests.removeFirst();
					}
				}

				// When the stats object rejects the sample, no resizing happens.
				if(!dispatcher.recordDelay(rtd/mkv.timeStamp.precisionDivisor(), nBytesNow)){
                                return;
				}
				// Grow the send queue while the delay stays low, shrink it when the delay is too high.
				if (nBytesSent >= queuesize && rtd >= 0 && rtd <= maxdelay / 4 && queuesize <= maxqueuesize) {
					newqueuesize = Math.min(maxqueuesize, queuesize * 2);
					if (queuesize != newqueuesize) {
						connection.setBufferSize(newqueuesize);
					}
				} else if (rtd > maxdelay && queuesize >= minqueuesize) {
					newqueuesize = Math.max(minqueuesize, queuesize / 2);
					if (queuesize != newqueuesize) {
						connection.setBufferSize(newqueuesize);
					}
				}
				if (newqueuesize != queuesize) {
					// Block counts of 32,768 bytes are used only for the log line.
					int nBlocksNow = nBytesNow / 32768;
					int nBlocksSent = nBytesSent / 32768;
					if (log != null && mkv.isLevelEnabled(100)) {
						log.add(100, "PSH::RTDELAY: QSize from {" + localComponent + "} to {" + remoteComponent + "} maxblocks {" + queuesize / 32768 + "->" + newqueuesize / 32768 + "} Delay {" + rtd + "} pshAvgDelay {" + dispatcher.getRtDelay() + "} pshNumRTDSent {" + dispatcher.getRtDelayMsg()+ "} pshPeakDelay {"
								+ dispatcher.getRtDelayPeek() + "} pending {" + nBlocksNow + "} nBlocks {" + nBlocksSent + "} LastTraceTime {" + dispatcher.getStatTimeString() + "} pshPeakDelayTime {" + dispatcher.getRtDelayPeekTimeString() + "}");}
				}
			}
		}

		@Override
		public void onP2pMessage(AsciiBuffer comp, AsciiBuffer receiver, AsciiBuffer msgType, BinaryReader message, int uid, AsciiBuffer targetComp) {
			boolean err;
			String sender = comp.toString();
			if (!receiver.equals(localComponent)) {
				return;
			}
			// Unknown message types still get a reply, with error code 1, and are not processed
			// further.
			err = !(msgType.equals("MKV_STOP") || msgType.equals("MKV_UPDATE") || msgType.equals("MKV_UPDATEREQ") || msgType.equals("MKV_REQUEST") || msgType.equals("MKV_FLUSH"));
			String p2pReplyStr = err ? "Not implemented on this version" : "";
			// Listeners get a chance to defer shutdown. If none asked for it, stop now; otherwise
			// report the shutdown message.
			if (msgType.equals("MKV_STOP") && !mkv.isDeferred()) {
				mkv.setInEventHandler(true);
				mkv.getEventDispatcher().firePlatformEvent(MkvPlatformEvent.SHUTDOWN_REQUEST);
				mkv.setInEventHandler(false);
				if (!mkv.isShutdownRequested()) {
					Mkv.stop();
				} else {
					p2pReplyStr = mkv.getShutdownMessage();
					try {
						platform.sysMessage(300, "Shutdown in progress Info: Message=" + p2pReplyStr);
					} catch (MkvException e) {
						if (log != null && mkv.isLevelEnabled(100)) {
							log.add(100, "PSH::ERROR Failed to send a system message to the configuration server.", e);
						}
					}
				}
			}
			try {
				String reqReceiver = sender;
				// 47 is '/'. The reply receiver drops everything up to the first slash, so "a/b"
				// becomes "b".
				if (reqReceiver.indexOf(47) >= 0) {
					reqReceiver = reqReceiver.substring(reqReceiver.indexOf(47) + 1);
				}
				String errStr;
				if (mkv.isShutdownRequested()) {
					errStr = "DELAYED_SHUTDOWN";
				} else {
					errStr = "";
				}
				// After the engine stops, no reply is sent.
				if (mkv.isRunning()) {
					connection.sendReply(localComponent, sender, msgType, uid, err ? (byte) 1 : 0, err ? "Not implemented on this version" : errStr, reqReceiver);
				}
				if (err) {
					return;
				}
			} catch (Exception ex) {
				if (log != null && mkv.isLevelEnabled(100)) {
					log.add(100, "PSH::ERROR Failed to react to p2p req.", ex);
				}
				ex.printStackTrace();
			}
			if (msgType.equals("MKV_STOP")) {
				if (!mkv.isDeferred() && !mkv.isShutdownRequested()) {
					Mkv.stop();
				}
			} else if (msgType.equals("MKV_UPDATE")) {
				platform.getReferenceData().handleUpdate(sender, message);
			} else if (msgType.equals("MKV_UPDATEREQ")) {
				platform.getReferenceData().handleUpdateRequest(sender, message);
			} else if (msgType.equals("MKV_REQUEST")) {
				platform.getReferenceData().handleRequest(sender, message);
			} else if (msgType.equals("MKV_FLUSH")) {
				platform.getReferenceData().handleFlush(sender, message);
			}
		}

		@Override
		public void onPublishIdle(AsciiBuffer compBuf, int timestamp) {
			String comp = compBuf.toString();
			String notifyComp = remoteComponent;
			if (log != null && mkv.isLevelEnabled(30)) {
				log.add(30, "PSH::Publish IDLE  [" + comp + "," + timestamp + "] <-- " + remoteComponent);
			}
			// Plain connections report the peer. When bridging or routing, the originating
			// component named in the message is reported instead.
			if (!mkv.isBridging() && !mkv.isRouting()) {
				notifyComp = remoteComponent;
			} else {
				notifyComp = comp;
			}
			if (mkv.isRouting()) {
				notifyRoutedIdle(notifyComp);
			}
			mkv.getEventDispatcher().firePublishState(notifyComp, true);
		}

		@Override
		public void onRegisterRequest(AsciiBuffer user, byte[] pwd, AsciiBuffer comp, AsciiBuffer host, int port, AsciiBuffer type, int version, int applvers) {
			// As in onLogin, the first request fixes remoteComponent, and a different name causes
			// shutdown.
			if (remoteComponent == null) {
				remoteComponent = platform.internValue(comp);
				isLocalRoute = publishManager.isComponent(remoteComponent);
			} else if (!comp.equals(remoteComponent)) {
				if (log != null && mkv.isLevelEnabled(100)) {
					log.add(100, "PSH::Login res refused '" + localComponent + "' -> " + getDisplayName() + " BAD CREDENTIALS (" + comp + ")");
				}
				shutdown();
				return;
			}
			loginName = user.toString();
			if (log != null && mkv.isLevelEnabled(100)) {
				log.add(100, "PSH::Register  IN  <-- Comp {" + comp + "} CompType {" + type + "} User {" + user + "} Host {" + host + "} Port {" + port + "} EngineVersion {" + version + "} ApplVersion {" + applvers + "}");
			}
		}

		@Override
		public void onP2pReply(AsciiBuffer comp, AsciiBuffer receiver, AsciiBuffer protocol, BinaryReader message, int uid, byte errcode, AsciiBuffer errstr) {
		}

		@Override
		public void onReset(AsciiBuffer originator, int flags) {
			String orig = originator.toString();
			if (log != null && mkv.isLevelEnabled(30)) {
				log.add(30, "PSH::Publish RESET  IN <-- " + remoteComponent + "     [" + orig + "," + flags + "]");
			}
			// Resets with all low 16 flag bits clear are ignored.
			if ((flags & 0xFFFF) != 0) {
				// Resets for originators matching our own filter or hosted locally are discarded.
				if (!publishManager.getFilter().matches(originator) && !platform.hasComponent(orig)) {
					if (mkv.isBridgedOrRouted()) {
						mkv.getEventDispatcher().fireOriginatorReset(orig);
					}
					publishManager.cleanupOriginator(remoteComponent, orig);
					purgeInvalidObjects();
					if (!mkv.isRouting() && !mkv.isBridging()) {
						mkv.getEventDispatcher().firePublishState(remoteComponent, false);
					} else {
						mkv.getEventDispatcher().firePublishState(orig, false);
					}
				} else if (log != null && mkv.isLevelEnabled(100)) {
					log.add(100, "PSH::Discarded RESET <-- " + remoteComponent + "     [" + orig + "," + flags + "]");
				}
			}
		}

		@Override
		public void onAuthPasswordResult(int requestId, Map<String, String> responseParameters) {
			String authenticationToken = responseParameters.get("AuthToken");
			// Throws NumberFormatException when ErrCode is missing or not a number.
			int pshNetResultCode = Integer.parseInt(responseParameters.get("ErrCode"));
			String customErrorMessage = responseParameters.get("CustomErrMsg");
			String overriddenUsername = responseParameters.get("Username");
			Set<String> groupList = parseGroupList(responseParameters);
			if (log != null && mkv.isLevelEnabled(100)) {
				log.add(100, "PSH::OnBehalfOfAuthenticationWithPasswordResult IN requestId {" + requestId + "} PshNetResultCode {" + pshNetResultCode + "} CustomErrorMessage {" + customErrorMessage + "} Username {" + overriddenUsername + "}");
			}
			platform.getOnBehalfOfService().onPasswordAuthenticationResult(requestId, pshNetResultCode, customErrorMessage, authenticationToken, overriddenUsername, groupList);
		}

		@Override
		public void onAuthTokenResult(int requestId, Map<String, String> responseParameters) {
			String username = responseParameters.get("Username");
			String authenticationToken = responseParameters.get("AuthToken");
			String tokenAttributeMap = responseParameters.get("TokenAttributeMap");
			int pshNetResultCode = Integer.parseInt(responseParameters.get("ErrCode"));
			String customErrorMessage = responseParameters.get("CustomErrMsg");
			Set<String> groupList = parseGroupList(responseParameters);
			if (log != null && mkv.isLevelEnabled(100)) {
				log.add(100, "PSH::OnBehalfOfAuthenticationWithTokenResult IN requestId {" + requestId + "} PshNetResultCode {" + pshNetResultCode + "} CustomErrorMessage {" + customErrorMessage + "}");
			}
			platform.getOnBehalfOfService().onTokenAuthenticationResult(requestId, username, tokenAttributeMap, pshNetResultCode, customErrorMessage, authenticationToken, groupList);
		}

		/**
		 * The group list is pipe-separated, and duplicates collapse to one entry. Example: "a|b|a"
		 * gives {a, b} and one warning. A null or empty value gives an immutable empty set.
		 */
		private Set<String> parseGroupList(Map<String, String> responseParameters) {
			String groupListString = responseParameters.get("GroupList");
			if (groupListString == null || "".equals(groupListString)) {
				return Collections.emptySet();
			}
			String[] groupListArray = groupListString.split("\\|");
			Set<String> groupList = new HashSet<String>();
			for (int i = 0; i < groupListArray.length; i++) {
				boolean added = groupList.add(groupListArray[i]);
				if (!added) {
					if (log != null && mkv.isLevelEnabled(100)) {
						log.add(100, "PSH::onOnBehalfOfAuthenticationResult Warning: duplicates in GroupList {" + groupListString + "}");
					}
				}
			}
			return groupList;
		}

	}

}
