/*
 * Keeps a registry of peer sessions by name and creates them from two sides. connect schedules a
 * ConnectTask that retries the connection until its session is running. When built with listen, an
 * accept listener turns incoming channels whose header starts with IONP2PPT into server sessions.
 * Both paths register through addSession, which rejects duplicate names and fires onConnect, and
 * removeSession fires onDisconnect. The listener list is copy-on-write, so notification runs over
 * a snapshot without holding the lock. stop cancels retries and closes every session.
 */
package com.selvolix.mkv.p2p;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvLog;
import com.selvolix.mkv.proactor.MkvAcceptEvent;
import com.selvolix.mkv.proactor.MkvAcceptListener;
import com.selvolix.proactor.ASocketChannelConnector;
import com.selvolix.proactor.SocketChannelProactor;
import com.selvolix.proactor.SocketConnectHandler;
import com.selvolix.utils.InputByteBuffer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class MkvP2P {
	final MkvLog log;
	private final int loglevel;
	
	final SocketChannelProactor proactor;
		
	private HashMap requests = new HashMap();
	private HashMap sessions = new HashMap();
	
	private ArrayList listeners = new ArrayList();
	
	Timer connecttimer = new Timer();
	public MkvP2P(Mkv mkv, boolean listen) {
		this.loglevel = mkv.getProperties().getIntProperty("debug");
		this.log = mkv.getLogManager().getLogFile("PSH");
		this.proactor = mkv.getProactor();
		if (listen) {
			mkv.getProactiveHandler().addAcceptListener(new P2PAcceptListener());
		}
	}
	
	/**
	 * Logging happens only when a log exists, the debug level is nonzero, and l is at least that
	 * level; debug=50 with l=100 logs, debug=0 never logs.
	 */
	final boolean checkLog(int l) {
	
		if (log != null && loglevel != 0 && l >= loglevel) {
			return true;
		}

		return false;

	}
	/**
	 * Replaces the list instead of changing it, so a notify loop that already holds the old list
	 * is not disturbed.
	 */
	public synchronized boolean addListener(MkvP2PListener lner) {
		ArrayList ll = listeners;
		if (ll.contains(lner) == false) {
			ArrayList nl = new ArrayList(ll);
			nl.add(lner);
			listeners = nl;
			return true;
		}
		return false;
	}
	
	public synchronized boolean removeListener(MkvP2PListener lner) {
		ArrayList ll = listeners;
		if (ll.contains(lner) == true) {
			ArrayList nl = new ArrayList(ll);
			nl.remove(lner);
			listeners = nl;
			return true;
		}
		return false;
	}
	
	void notifyConnect(MkvSession s) {
		ArrayList ll = null; int i;
		synchronized(this) {
			ll = listeners;
		}
		// An exception from one listener is logged and does not stop the remaining listeners.
		for(i=0;i< ll.size();++i) {
			try {
				((MkvP2PListener)ll.get(i)).onConnect(s);
			} catch (Throwable t) {
				if (checkLog(100)) {
					log.add(100,"MkvP2P:ERROR Exception in user-defined listener",  t);
				}
			}
		}
	}
	
	void notifyDisconnect(MkvSession s) {
		ArrayList ll = null; int i;
		synchronized(this) {
			ll = listeners;
		}
		for(i=0;i< ll.size();++i) {
			try {
				((MkvP2PListener)ll.get(i)).onDisconnect(s);
			} catch (Throwable t) {
				if (checkLog(100)) {
					log.add(100,"MkvP2P:ERROR Exception in user-defined listener",  t);
				}
			}
		}
	}
	
	/**
	 * Allows one pending request per name; the first attempt runs after 1 s and then every 10 s
	 * until disconnect or stop.
	 */
	public boolean connect(String name, MkvSessionQoS qos) {
		synchronized (requests) {
			if (!requests.containsKey(name)) {
				ConnectTask ct = new ConnectTask(qos);
				requests.put(name, ct);
				connecttimer.scheduleAtFixedRate(ct, 1000, 10000);
				return true;
			}
		}
		return false;
	}
	/**
	 * Returns true only if a request existed, but it still closes a registered session of that
	 * name when that session was opened outbound.
	 */
	public boolean disconnect(String name) {
		boolean res = false;
		synchronized (requests) {
			ConnectTask ct = (ConnectTask)requests.remove(name);
			if (ct != null) {
				ct.cancel();
				ct.stopConnect();
				res = true;
			}
		}
		MkvSession_Impl s = (MkvSession_Impl)getSession(name); 
		if (s != null && s.isClient()) {
			s.close();
		}
		return res;
	}
	
	public MkvSession getSession(String name) {
		MkvSession_Impl res = null;
		synchronized(sessions) {
			res = (MkvSession_Impl)sessions.get(name);
		}
		return res;
	}
	
	/**
	 * Keyed by the session's toString (its QoS name); a duplicate returns false without notifying
	 * anyone.
	 */
	boolean addSession(MkvSession s) {
		synchronized(sessions) {
			if (sessions.containsKey(s.toString())) {
				return false;
			}
			sessions.put(s.toString(), s);
		}	
		notifyConnect(s);
		return true;
	}
	
	void removeSession(MkvSession s) {
		MkvSession_Impl res = null;
		synchronized(sessions) {
			res = (MkvSession_Impl)sessions.get(s.toString());
			// Removes the entry only when it maps to this same object, so closing a rejected
			// duplicate leaves the registered session in place.
			if (res != s) return;
			sessions.remove(s.toString());
		}
		notifyDisconnect(s);
	}
	public class P2PAcceptListener implements MkvAcceptListener {

		public boolean handleAccept(MkvAcceptEvent evt) throws IOException {

			InputByteBuffer hbb = evt.getHeader();
			SocketChannel nsc   = evt.getSocketChannel();
			
			hbb.reset();
			// The whole header is read as one string, and only the prefix is checked.
			String command = hbb.readStringBytes(hbb.getSize());
			if (command.startsWith("IONP2PPT")) {
				MkvSession_Impl ts=null;
				ts = new MkvSession_Impl(command, nsc, MkvP2P.this);
				if (!addSession(ts)) {
					ts.close();
				}
				return true;
			}
			return false;
		}
		
	}
	/**
	 * The timer is cancelled first so that no new attempt starts while the requests are torn down.
	 */
	public void stop() {
		connecttimer.cancel();
		synchronized(requests) {
			for (Iterator it = requests.values().iterator(); it.hasNext();) {
				((ConnectTask)it.next()).stopConnect();
			}
			requests.clear();
		}
		synchronized(sessions) {
			// Iterates over a clone because each close calls removeSession, which changes the map
			// on this same thread.
			Iterator it = ((HashMap)sessions.clone()).values().iterator();
			while(it.hasNext()) {
				MkvSession s = (MkvSession)it.next();
				s.close();
			}
		}
	}
	
	/**
	 * A timer task for one named request. Each run starts a new asynchronous connector unless the
	 * last session is still running, and handle_connect is the callback that builds a client
	 * session when the connection completes.
	 */
	class ConnectTask extends TimerTask implements SocketConnectHandler {
		private final MkvSessionQoS qos;
		private ASocketChannelConnector connector;
		private MkvSession_Impl session;
		private boolean stopped;
		
		ConnectTask(MkvSessionQoS qos) {
			this.qos = qos;
		}
		/**
		 * Sets stopped so that a connection completing afterwards closes its session instead of
		 * keeping it.
		 */
		synchronized void stopConnect() {
			stopped = true;
			if (connector != null) {
				connector.unregister();
				connector = null;
			}
		}
		public void run() {
			synchronized(this) {
				// A running session suppresses retries, and a session in any other state is
				// dropped so that a new attempt starts.
				if (session != null) {
					if (session.getStatus() == MkvSessionStatus.RUNNING) {
						return;
					}
					session = null;
				}
			}
			if (connector!=null) {
				// Unregisters a previous connector that never completed before a new one replaces
				// it.
				connector.unregister();
				connector = null;
			}
			try {
				connector = new ASocketChannelConnector(proactor, 
					new InetSocketAddress(qos.getHost(),qos.getPort()),
					qos.getTcpBuffer(), this);
			} catch(Exception e) {
				if (checkLog(100)) {
					log.add(100,"MkvP2P:Connect Exception", e);
				}
			}
		}
		public void handle_connect(ASocketChannelConnector connector) {
			SocketChannel sc = connector.getSocketChannel();
			connector.finishConnect();
			try {
				// The client session constructor performs the handshake, so a failed handshake
				// ends up in the catch and the raw channel is closed.
				MkvSession_Impl s= new MkvSession_Impl(qos,sc,MkvP2P.this);
				if (addSession(s)) {
					boolean drop;
					// stopped is read under the task lock, so a disconnect that raced with the
					// connect gets the new session closed.
					synchronized(this) {
						drop = stopped;
						if (!drop) this.session = s;
					}
					if (drop) s.close();
				} else {
					s.close();
				}
			} catch(Throwable e) {
				if (checkLog(100)) {
					log.add(100,"MkvP2P:Handle Connect Exception", e);
				}
				try {
					sc.close();
				} catch(IOException ioe) {
				}
			}
		}
	
	}
}
