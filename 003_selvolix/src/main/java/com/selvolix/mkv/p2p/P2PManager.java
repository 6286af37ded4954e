package com.selvolix.mkv.p2p;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvLog;
import com.selvolix.mkv.events.ChannelEvent;
import com.selvolix.mkv.events.Filter;
import com.selvolix.net.ConnectionCallback;
import com.selvolix.net.ConnectionHandler;
import com.selvolix.net.Proactor;
import com.selvolix.utils.BinaryReader;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Represents the core object for the point-to-point communications library
 * 
 */
public class P2PManager {

	final MkvLog logger;
	private final int debugLevel;
	final Proactor proactor;

	private HashMap connectors = new HashMap(); // string:ConnectTask
	private HashMap sessions = new HashMap(); // string:MessageChannel
	private ArrayList listeners = new ArrayList();

	Timer timer = new Timer();

	/**
	 * Constructs the point-to-point communications manager
	 * 
	 * @param mkv
	 *            the Mkv instance providing properties, log and proactor
	 * @param listen
	 *            include a {@code HandshakeHandler} for incoming connections
	 */
	public P2PManager(Mkv mkv, boolean listen) {
		this.debugLevel = mkv.getProperties().getIntProperty("debug");
		this.logger = mkv.getLogManager().getLogFile("PSH");
		this.proactor = mkv.getProactor();

		if (listen) {
			mkv.getProactiveHandler().addFilter(new HandshakeHandler());
		}
	}

	/**
	 * Tells whether messages at the given level are logged
	 * 
	 * @param logLevel
	 *            level of the message
	 * @return true if a log is available and the level reaches the debug level
	 */
	final boolean isLoggable(int logLevel) {
		if (logger == null || debugLevel == 0 || logLevel < debugLevel) {
			return false;
		}
		return true;
	}

	/**
	 * Adds a listener to the current manager
	 * 
	 * @param listener
	 *            the listener to be added
	 * @return true if the listeners was added
	 **/
	public synchronized boolean addListener(SessionListener listener) {
		ArrayList list = listeners;
		if (!list.contains(listener)) {
			ArrayList newList = new ArrayList(list);
			newList.add(listener);
			listeners = newList;
			return true;
		}
		return false;
	}

	/**
	 * Removes a listener from the current manager
	 * 
	 * @param listener
	 *            the listener to be removed
	 * @return true if the listeners was removed
	 **/
	public synchronized boolean removeListener(SessionListener listener) {
		ArrayList list = listeners;
		if (list.contains(listener)) {
			ArrayList newList = new ArrayList(list);
			newList.remove(listener);
			listeners = newList;
			return true;
		}
		return false;
	}

	/**
	 * Notifies connection
	 * 
	 * @param session
	 *            the session just connected
	 **/
	void notifyConnected(MessageChannel session) {
		ArrayList list;
		synchronized (this) {
			list = listeners;
		}
		for (int i = 0; i < list.size(); i++) {
			try {
				((SessionListener) list.get(i)).onConnected(session);
			} catch (Throwable t) {
				if (isLoggable(100)) {
					logger.add(100,
							"MkvP2P:ERROR Exception in user-defined listener",
							t);
				}
			}
		}
	}

	/**
	 * Notifies disconnection
	 * 
	 * @param session
	 *            the session just disconnected
	 **/
	void notifyDisconnected(MessageChannel session) {
		ArrayList list;
		synchronized (this) {
			list = listeners;
		}
		for (int i = 0; i < list.size(); i++) {
			try {
				((SessionListener) list.get(i)).onDisconnected(session);
			} catch (Throwable t) {
				if (isLoggable(100)) {
					logger.add(100,
							"MkvP2P:ERROR Exception in user-defined listener",
							t);
				}
			}
		}
	}

	/**
	 * Adds an active connector
	 * 
	 * @param name
	 *            name of the connector
	 * @param qos
	 *            settings used to connect to remote peer
	 * @return <code>true</code> if the connector was added successfully
	 */
	public boolean addConnector(String name,ConnectionSettings qos) {
		synchronized (connectors) {
			if (!connectors.containsKey(name)) {
				ConnectTask connectTask=new ConnectTask(qos);
				connectors.put(name, connectTask);
				timer.scheduleAtFixedRate(connectTask, 1000, 10000);
				return true;
			} else
				return false;
		}
	}

	/**
	 * Removes an active connector
	 * 
	 * @param name
	 *            name of the connector
	 * @return <code>true</code> if the connector was removed successfully
	 */
	public boolean removeConnector(String name) {
		boolean res=false;
		synchronized (connectors) {
			ConnectTask connectTask = (ConnectTask) connectors.remove(name);
			if (connectTask!=null) {
				connectTask.cancel();
				connectTask.stopConnect();
				res=true;
			}
		}
		P2PSession session=(P2PSession) getSession(name);
		if (session!=null && session.isClient()) {
			session.close();
		}
		return res;
	}

	/**
	 * @param name
	 *            connection name
	 * @return the <code>MessageChannel</code> with the connection name
	 *          specified, or null if not connected
	 */
	public MessageChannel getSession(String name) {
		P2PSession res=null;
		synchronized (sessions) {
			res = (P2PSession) sessions.get(name);
		}
		return res;
	}

	/**
	 * Adds a new connected session to the sessions list
	 * 
	 * @param session
	 *            session to be added
	 * @return true if added, false if the session cannot be accepted
	 */
	boolean addSession(MessageChannel session) {
		synchronized (sessions) {
			if (sessions.containsKey(session.toString())) {
				// already connected to remote peer
				return false;
			}
			sessions.put(session.toString(), session);
		}
		notifyConnected(session);
		return true;
	}

	/**
	 * Removes a connected session from the list of connected sessions
	 * 
	 * @param session
	 *            session to be removed
	 */
	void removeSession(MessageChannel session) {
		P2PSession res=null;
		synchronized (sessions) {
			res= (P2PSession) sessions.get(session.toString());
			if (res!=session) {
				return;
			}
			sessions.remove(session.toString());
		}
		notifyDisconnected(session);
	}

	/**
	 * Filter used to add connected sessions to the internal list
	 */
	public class HandshakeHandler implements Filter {
		@Override
		public boolean accept(ChannelEvent evt) throws IOException {
			BinaryReader reader = evt.getHeader();
			java.nio.channels.SocketChannel channel = evt.getChannel();

			reader.rewind();
			String command = reader.readUtf8(reader.getLimit());
			if (command.startsWith("IONP2PPT")) {
				P2PSession session = null;
				session = new P2PSession(command, channel,
						P2PManager.this);
				if (!addSession(session)) {
					// can't accept, close
					session.close();
				}
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Shutdown P2P communications
	 *
	 */
	public void shutdown() {
		timer.cancel();
		synchronized (connectors) {
			Iterator ct=connectors.values().iterator();
			while (ct.hasNext()) {
				((ConnectTask) ct.next()).stopConnect();
			}
			connectors.clear();
		}
		synchronized (sessions) {
			Iterator it=((HashMap)sessions.clone()).values().iterator();
			while (it.hasNext()) {
				MessageChannel session=(MessageChannel) it.next();
				session.close();
			}
		}
	}

	class ConnectTask extends TimerTask implements ConnectionCallback {

		private ConnectionHandler connector;
		private final ConnectionSettings qos;
		private P2PSession session;
		private boolean stopped;
		
		ConnectTask(ConnectionSettings qos) {
			this.qos=qos;
		}
		
		synchronized void stopConnect() {
			stopped=true;
			if (connector!=null) {
				connector.close();
				connector=null;
			}
		}
		
		@Override
		public void run() {
			synchronized (this) {
				if (session!=null && session.getStatus()==ConnectionStatus.CONNECTED) {
					return;
				} else {
					session=null;
				}
			}
			if (connector!=null) {
				connector.close();
				connector=null;
			}
			try {
				connector=new ConnectionHandler(proactor,new InetSocketAddress(qos.getHost(), qos.getPort()), qos.getTcpBufferSize(), this);
			} catch (Exception ex) {
				if (isLoggable(100)) {
					logger.add(100,
							"MkvP2P:Connect Exception", ex);
				}
			}
		}

		@Override
		public void onConnect(ConnectionHandler connector) {
			SocketChannel channel=connector.getChannel();
			connector.release();
			try {
				P2PSession newSession=new P2PSession(qos,channel,P2PManager.this);
				if (P2PManager.this.addSession(newSession)) {
					boolean drop;
					synchronized (this) {
						drop=stopped;
						if (!drop) {
							session=newSession;
						}
					}
					if (drop) {
						newSession.close();
					}
				} else {
					newSession.close();
				}
			} catch (Throwable t) {
				if (isLoggable(100)) {
					logger.add(100,
						"MkvP2P:Handle Connect Exception", t);
				}
				try {
					channel.close();
				} catch (IOException e) {
				}
			}
		}
	}

}
