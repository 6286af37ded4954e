/*
 * Serves the CT_CONNECTION table. Incoming records marked IsMine make this process open or drop
 * links to named components, and subscribing components receive its connection list. request
 * registers a subscriber and sends it a full snapshot. The sendUpdate methods push later changes
 * to all registered subscribers through the CS connection, and send nothing when that connection
 * is null.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvConnectionDir;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.table.CT_CONNECTION_Record;
import com.selvolix.table.MkvDBRecordReader;
import com.selvolix.table.MkvTableListener;
import com.selvolix.utils.MkvConnectionDirHelp;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

class CT_CONNECTION implements MkvTableListener {
	
	private static final String TABLE_NAME = "CT_CONNECTION";
	private static final Logger LOG = Logger.getLogger(CT_CONNECTION.class.getName());
	private HashSet requestTable = new HashSet();
	private final Mkv mkv;
	
	CT_CONNECTION(Mkv mkv)
	{
		this.mkv = mkv;
	}
	
	public synchronized void updatereq(int action, byte[] record)
	{
		// KIL is dropped before parsing, so clearing the table never closes connections here.
		if (action == MkvTableManager.KIL)
			return;
		
		/*
		 * Any component can initiate connections to other components
		 * by receiving updates of records in CT_CONNECTION
		 */
		try {
			MkvDBRecordReader rec = new MkvDBRecordReader(record);
			String CompName = rec.getString("ComponentName");
			int IsMine = rec.getInteger("IsMine");
			MkvConnectionDir ConnType = MkvConnectionDirHelp.create(rec.getString("ConnType"));
			switch(action)
			{
			case MkvTableManager.ADD:
			case MkvTableManager.RWT:
				// Records with IsMine other than 1 are ignored for every action.
				if (IsMine != 1)
					return;
				// Connects with the default QoS only when checkConnectionTo allows it for that
				// component.
				if (mkv.getPlatform().getConnectionManager().checkConnectionTo(CompName))
					mkv.getPlatform().connect(CompName, ConnType, false, mkv.getProperties().getDefaultConnectionQoS());
				return;
			case MkvTableManager.DEL:
				if (IsMine == 1)
					mkv.getPlatform().getConnectionManager().delNotLocal(CompName);
				return;
			}
		} catch (IOException ioe) {
			LOG.log(Level.WARNING, "Cannot read " + TABLE_NAME + " record", ioe);
		} catch (MkvException mkve) {
			LOG.log(Level.WARNING, "Cannot handle " + TABLE_NAME + " record", mkve);
		} catch (NullPointerException npe) {
			LOG.log(Level.WARNING, "Incomplete " + TABLE_NAME + " record", npe);
		}
	}
	
	public void update(int action, int isdwl, byte[] record) {}

	public synchronized void request(String from, int flowType)
	{
		switch (flowType)
		{
		// FLOW_START falls through, so a new subscriber also gets a snapshot; FLOW_SNAPSHOT sends
		// one without registering the sender.
		case MkvTableManager.FLOW_START:
			requestTable.add(from);
			/* NO BREAK */
		case MkvTableManager.FLOW_SNAPSHOT:
			dwldConnTable(from);
			break;
		case MkvTableManager.FLOW_STOP:
			requestTable.remove(from);
		}
	}

	public void flush(String from)
	{
		// Flushing persists the connection manager's connections rather than anything held in this
		// table's subscriber set.
		mkv.getPlatform().getConnectionManager().saveConn();
	}
	
	/**
	 * Sends a KIL so the receiver drops its copy, then an ADD for each live and each pending
	 * connection that is not a registration, then an IDL to end the snapshot. Every message passes
	 * 1 as the third argument. Any write failure ends the snapshot and removes the CS connection.
	 */
	final void dwldConnTable(String sender)
	{
		MkvConnectionManager cm = mkv.getPlatform().getConnectionManager();
		MkvConnection cs_conn = cm.getCSConnection_not_synchronized();
		
		if (cs_conn == null)
			return;
		
		try {
			cs_conn.writeTableUpdate(sender, MkvTableManager.KIL, 1, TABLE_NAME, null);
			MkvConnection [] conns = cm.getConnections();
			for (int i = 0; i < conns.length; ++i)
			{
				MkvConnection conn = conns[i];
				if (conn.isRegistration())
					continue;
				cs_conn.writeTableUpdate(sender, MkvTableManager.ADD, 1, TABLE_NAME, conn.getStat().toByteArray());
			}
			
			HashMap trying = cm.getTryingConnections();
			Iterator it = trying.values().iterator();
			while (it.hasNext())
			{
				MkvClientRequest retry = (MkvClientRequest)it.next();
				if (retry.isRegistration())
					continue;
				cs_conn.writeTableUpdate(sender, MkvTableManager.ADD, 1, TABLE_NAME, retry.getStat().toByteArray());
			}
			cs_conn.writeTableUpdate(sender, MkvTableManager.IDL, 1, TABLE_NAME, null);
		} catch (IOException ioe) {
			cs_conn.removeConnection(ioe);
		}

	}
	
	/**
	 * Rewrites every non-registration connection to every subscriber as RWT, so 3 subscribers and
	 * 4 such connections give 12 writes. The first IOException ends all remaining writes.
	 */
	public void sendUpdate()
	{
		MkvConnection cs_conn = mkv.getPlatform().getConnectionManager().getCSConnection_not_synchronized();
		
		if (cs_conn == null)
			return;
		
		MkvConnection [] conns = mkv.getPlatform().getConnectionManager().getConnections();
		try {
			synchronized(this)
			{
			    Iterator it = requestTable.iterator();
			    while (it.hasNext())
			    {
				    String dest = (String)it.next();
				    for (int i = 0; i < conns.length; ++i)
				    {
					    MkvConnection conn = conns[i];
					    if (conn.isRegistration())
						    continue;
					    cs_conn.writeTableUpdate(dest, MkvTableManager.RWT, 0, TABLE_NAME, conn.getStat().toByteArray());
				    }
			    }
			}
		} catch (IOException ioe) {
			cs_conn.removeConnection(ioe);
		}
	}	
	
	final synchronized void sendUpdate(int action, CT_CONNECTION_Record record)
	{
		MkvConnection cs_conn = mkv.getPlatform().getConnectionManager().getCSConnection_not_synchronized();
		
		if (cs_conn == null)
			return;
		
		byte[] rec = record.toByteArray();
		Iterator it = requestTable.iterator();
		while (it.hasNext())
		{
			String dest = (String)it.next();
			// Each destination has its own try, so after a failed write the loop still reaches the
			// other subscribers.
			try {
				cs_conn.writeTableUpdate(dest, action, 0, TABLE_NAME, rec);
			} catch (IOException ioe) {
				cs_conn.removeConnection(ioe);
			}
		}
	}
}
