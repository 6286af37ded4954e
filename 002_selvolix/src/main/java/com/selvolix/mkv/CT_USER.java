/*
 * Keeps the user table in a map keyed by user name; the map is loaded from CT_USER.mvt when the
 * object is constructed and written back on flush. Incoming updates change the map and are
 * forwarded to every subscribed component, and a component starting a flow first receives the
 * whole table. Access to the map and to the subscriber set goes through this object's lock.
 * Outgoing messages need the CS connection and are skipped when it is null.
 */
package com.selvolix.mkv;

import com.selvolix.table.CT_USER_Record;
import com.selvolix.table.MkvDBRecordReader;
import com.selvolix.table.MkvTableListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class CT_USER implements MkvTableListener {
	
	private static final String TABLE_NAME = "CT_USER";
	/**
	 * Captures the quoted name of a Load {UserName} line; the greedy group takes everything up to
	 * the last quote on the line.
	 */
	private static final Pattern pattern = Pattern.compile("\\s*Load\\s+\\{UserName\\}\\s+\"(.*)\"\\s*");
	private HashSet requestTable = new HashSet();
	/**
	 * Maps each user name to its CT_USER_Record, so a name loaded twice keeps the later record.
	 */
	private HashMap users = new HashMap();
	private final Mkv mkv;
	
	CT_USER(Mkv mkv)
	{
		this.mkv = mkv;
		loadUsers();
	}

	final synchronized void loadUsers()
	{
        boolean logerror = mkv.getProperties().getIntProperty("DBLOGERR") == 1;
        String p_dbpath = mkv.getProperties().dbdir;
        // With dbdir set to /data on a system using / as separator, the folder is /data/MkvDB/;
        // with an empty dbdir it is MkvDB. Either path is then made absolute.
        if (p_dbpath.length() > 0) {
            p_dbpath = p_dbpath+File.separator+"MkvDB"+File.separator;
        } else {
            p_dbpath = "MkvDB";
        }
        p_dbpath = MkvProperties.getAbsolutePath(p_dbpath);

		try {
		    File fd = new File(p_dbpath,"CT_USER.mvt");
		    // A missing file is not an error and leaves the map as it was.
		    if (!fd.exists())
		        return;
		    FileReader freader = new FileReader(fd);
            BufferedReader breader = new BufferedReader(freader);
            try {
            while (breader.ready())
            {
                String line = breader.readLine();
                // A trailing backslash joins the line with the next one, so the two-line Load form
                // written by saveUsers matches as one line.
                while (line.endsWith("\\"))
                {
                    line = line.substring(0,line.length()-1);
                    line += breader.readLine();
                }
                // Lines that do not match, such as the set Table header or blank lines, are
                // skipped.
                Matcher m = pattern.matcher(line);
                if (m.matches()) {
                    String newuser = m.group(1);
                    users.put(newuser,new CT_USER_Record(newuser, mkv));
                }
            }
            } finally {
                breader.close();
            }
		}
		catch (IOException e) {
            // Read errors are logged only when DBLOGERR is 1 and level 100 is enabled; otherwise
            // they pass silently.
            if (logerror && mkv.checkLog(100))
                mkv.log.add(100,"PSH::ERROR loading CT_USER.mvt",e);
		}
	}
	
	/**
	 * Writes the header and one two-line Load entry per user into CT_USER.mvt.tmp. It then deletes
	 * CT_USER.mvt and renames the temporary file over it. An exception while writing skips the
	 * delete, so the old file stays.
	 */
	final synchronized void saveUsers()
	{
        boolean logerror = mkv.getProperties().getIntProperty("DBLOGERR") == 1;
        String p_dbpath = mkv.getProperties().dbdir;
        if (p_dbpath.length() > 0) {
            p_dbpath = p_dbpath+File.separator+"MkvDB"+File.separator;
        } else {
            p_dbpath = "MkvDB";
        }
        p_dbpath = MkvProperties.getAbsolutePath(p_dbpath);
        try {
            new File(p_dbpath).mkdirs();
        	File fd = new File(p_dbpath,"CT_USER.mvt.tmp");
        	File fddest = new File(p_dbpath,"CT_USER.mvt");
        	FileWriter fwriter = new FileWriter(fd);
        	BufferedWriter bwriter = new BufferedWriter(fwriter);
        	try {
        	String msg = "set Table {CT_USER}";
        	bwriter.write(msg,0,msg.length()); bwriter.newLine();
        	bwriter.newLine();
        	Iterator it = users.entrySet().iterator();
        	while (it.hasNext())
        	{
        		CT_USER_Record usr = (CT_USER_Record)((Map.Entry)it.next()).getValue();
        		// Each user is written as "Load" with a trailing backslash, then the UserName
        		// line, so loadUsers rejoins them.
        		msg = "Load\t\t\t\t\\"; bwriter.write(msg,0,msg.length()); bwriter.newLine();
        		msg = "\t\t{UserName} \"" + usr.getUserName()+"\""; bwriter.write(msg,0,msg.length()); bwriter.newLine();
        	}
        	} finally {
        	    bwriter.close();
        	}
        	fddest.delete();
        	if (!fd.renameTo(fddest) && logerror && mkv.checkLog(100))
        	    mkv.log.add(100,"PSH::ERROR cannot rename CT_USER.mvt.tmp");
        }
        catch (IOException ioe) {
            if (logerror && mkv.checkLog(100))
                mkv.log.add(100,"PSH::ERROR writing CT_USER.mvt.tmp",ioe);
        }
		
	}

	public synchronized CT_USER_Record getUser(String usr)
	{
		return (CT_USER_Record)users.get(usr);
	}
	
	public synchronized Collection getUsers()
	{
		// Returns the map's live values view, so it reflects later changes and is no longer
		// guarded by the lock once returned.
		return users.values();
	}
	
	public synchronized void updatereq(int action, byte[] record)
	{
		if (action == MkvTableManager.KIL)
		{
			users.clear();
			return;
		}
		
		try {
			MkvDBRecordReader rec = new MkvDBRecordReader(record);
			CT_USER_Record user = new CT_USER_Record(rec, mkv);
			
			switch(action)
			{
			case MkvTableManager.ADD:
				// An ADD for a name already present is ignored and not forwarded, while an RWT
				// always replaces and forwards.
				if (!users.containsKey(user.getUserName()))
				{
					users.put(user.getUserName(), user);
					sendUpdate(action, user);
				}
				break;
			case MkvTableManager.RWT:
				users.put(user.getUserName(), user);
				sendUpdate(action, user);
				break;
			case MkvTableManager.DEL:
				users.remove(user.getUserName());
				sendUpdate(action, user);
				break;
			}
		} catch (IOException ioe) {}
	}
	
	public void update(int action, int isdwl, byte[] record) {}

	public synchronized void request(String from, int flowType)
	{
		switch (flowType)
		{
		case MkvTableManager.FLOW_START:
			requestTable.add(from);
			/* NO BREAK */
		case MkvTableManager.FLOW_SNAPSHOT:
			dwldUserTable(from);
			break;
		case MkvTableManager.FLOW_STOP:
			requestTable.remove(from);
		}
	}

	public void flush(String from)
	{
		saveUsers();
	}
	
	/**
	 * Sends one subscriber a snapshot: a KIL, one ADD per user, then an IDL, all with 1 as the
	 * third argument. It is reached only from the synchronized request, so the map is iterated
	 * under the lock.
	 */
	private final void dwldUserTable(String sender)
	{
		MkvConnectionManager cm = mkv.getPlatform().getConnectionManager();
		MkvConnection cs_conn = cm.getCSConnection();
		
		if (cs_conn == null)
			return;
		
		try {
			Iterator it = users.entrySet().iterator();
			cs_conn.writeTableUpdate(sender, MkvTableManager.KIL, 1, TABLE_NAME, null);
			while (it.hasNext())
			{
				CT_USER_Record rec = (CT_USER_Record)(((Map.Entry)it.next()).getValue());
				cs_conn.writeTableUpdate(sender, MkvTableManager.ADD, 1, TABLE_NAME, rec.toByteArray());
			}
			cs_conn.writeTableUpdate(sender, MkvTableManager.IDL, 1, TABLE_NAME, null);
		} catch (IOException ioe) {
			cs_conn.removeConnection(ioe);
		}
	}
	
	final synchronized void sendUpdate(int action, CT_USER_Record record)
	{
		MkvConnection cs_conn = mkv.getPlatform().getConnectionManager().getCSConnection();
		
		if (cs_conn == null)
			return;
		
		// The record is serialized once and the same bytes go to every subscriber; a failed write
		// removes the CS connection, but the loop goes on.
		byte[] rec = record.toByteArray();
		Iterator it = requestTable.iterator();
		while (it.hasNext())
		{
			String dest = (String)it.next();
			try {
				cs_conn.writeTableUpdate(dest, action, 0, TABLE_NAME, rec);
			} catch (IOException ioe) {
				cs_conn.removeConnection(ioe);
			}
		}
	}

}
