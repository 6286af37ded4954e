/*
 * Holds the CT_USER table as a map from user name to UserNameRequest, persists it to CT_USER.mvt
 * in the MkvDB directory, and relays its changes to subscribers. The constructor loads the file,
 * and records arriving through sendBytes update the map and are forwarded by publishUser. sendInt
 * manages subscribers and snapshots, and sendString writes the file back. Sends go through the
 * client manager's CS connection and are skipped when it is null. The map and the subscriber set
 * are guarded by this object's monitor.
 */
package com.selvolix.mkv;

import com.selvolix.registry.RecordParser;
import com.selvolix.registry.RecordSink;
import com.selvolix.registry.UserNameRequest;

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

/**
 * Publish CT_USER
 */
class UserTablePublisher implements RecordSink {

    private static final String TOPIC_NAME = "CT_USER";
    /**
     * Matches a whole logical line such as Load {UserName} "name", with any whitespace around the
     * tokens. The captured name runs from the first quote to the last quote.
     */
    private static final Pattern LOAD_PATTERN = Pattern.compile("\\s*Load\\s+\\{UserName\\}\\s+\"(.*)\"\\s*");
    private HashSet subscribers = new HashSet();
    /**
     * Keyed by user name, so a later entry with the same name replaces the earlier one.
     */
    private HashMap users = new HashMap(); // String
    private final Mkv mkv;

    /**
     * Create an object that publishes CT_USER, loading the stored users.
     */
    UserTablePublisher(Mkv mkv) {
        this.mkv = mkv;
        loadUsers();
    }

    final synchronized void loadUsers() {
        boolean logerror = (this.mkv.getProperties().getIntProperty(
                "DBLOGERR") == 1);
        String p_dbpath = this.mkv.getProperties().dbDirectory;

        // A configured directory gets MkvDB plus a separator appended; with none, the relative
        // name MkvDB is used, and either form is then made absolute. saveUsers repeats the same
        // derivation, so both methods use the same file.
        if (p_dbpath.length() > 0) // if contains path
            p_dbpath = p_dbpath + File.separator + "MkvDB" + File.separator;
        else
            p_dbpath = "MkvDB";

        p_dbpath = MkvProperties.toAbsolutePath(p_dbpath);

        try {
            File fd = new File(p_dbpath, "CT_USER.mvt");
            // A missing file leaves the map unchanged and logs nothing.
            if (!fd.exists())
                return;
            FileReader freader = new FileReader(fd);
            BufferedReader breader = new BufferedReader(freader);
            try {
            String line, newuser;
            Matcher m;
            // The map is not cleared first, so loading adds to or replaces entries already
            // present.
            while (breader.ready()) {
                line = breader.readLine();

                // check for escaped lines
                while (line.endsWith("\\")) {
                    // The trailing backslash is dropped and the next physical line appended. This
                    // turns the two-line form written by saveUsers back into one line the pattern
                    // can match, while the header line never matches and is skipped.
                    line = line.substring(0, line.length() - 1) + breader.readLine();
                }
                m = LOAD_PATTERN.matcher(line);
                if (m.matches()) {
                    newuser = m.group(1);
                    this.users.put(newuser, new UserNameRequest(newuser,
                            this.mkv));
                }
            }
            } finally {
                breader.close();
            }
        } catch (IOException e) {
            // Errors are logged only when DBLOGERR is 1 and log level 100 is enabled; otherwise
            // they are dropped.
            if (logerror && this.mkv.isLogEnabled(100)) {
                this.mkv.log.add(100, "PSH::ERROR loading CT_USER.mvt",
                        e);
            }
        }
    }

    final synchronized void saveUsers() {

        boolean logerror = (mkv.getProperties().getIntProperty(
                "DBLOGERR") == 1);
        String p_dbpath = mkv.getProperties().dbDirectory;

        if (p_dbpath.length() > 0) // if contains path
            p_dbpath = p_dbpath + File.separator + "MkvDB" + File.separator;
        else
            p_dbpath = "MkvDB";

        p_dbpath = MkvProperties.toAbsolutePath(p_dbpath);

        try {
            File dbdir = new File(p_dbpath);
            // Writes CT_USER.mvt.tmp first, closes it, deletes the old file and renames the
            // temporary file over it. An IOException while writing therefore leaves the previous
            // CT_USER.mvt untouched.
            dbdir.mkdirs();

            File fd = new File(p_dbpath, "CT_USER.mvt.tmp");
            File fddest = new File(p_dbpath, "CT_USER.mvt");
            FileWriter fwriter = new FileWriter(fd);
            BufferedWriter bwriter = new BufferedWriter(fwriter);
            try {

            String msg = "set Table {CT_USER}";
            bwriter.write(msg, 0, msg.length());
            bwriter.newLine();
            bwriter.newLine();

            UserNameRequest usr;
            for (Iterator it = users.entrySet().iterator(); it.hasNext();) {

                usr = (UserNameRequest) ((Map.Entry) it.next()).getValue();

                // Each user is written as two lines, a Load line ending in a backslash and an
                // indented {UserName} line, which loadUsers rejoins.
                msg = "Load\t\t\t\t\\";
                bwriter.write(msg, 0, msg.length());
                bwriter.newLine();

                msg = "\t\t{UserName} \"" + usr.getUserName() + "\"";
                bwriter.write(msg, 0, msg.length());
                bwriter.newLine();
            }

            } finally {
                bwriter.close();
            }
            fddest.delete();
            // A failed rename is only logged; the old file is already deleted at this point, and
            // the users remain in CT_USER.mvt.tmp.
            if (!fd.renameTo(fddest)) {
                if (logerror && mkv.isLogEnabled(100)) {
                    mkv.log.add(100,
                            "PSH::ERROR cannot rename CT_USER.mvt.tmp");
                }
            }
        } catch (IOException ioe) {
            if (logerror && mkv.isLogEnabled(100)) {
                mkv.log.add(100,
                        "PSH::ERROR writing CT_USER.mvt.tmp", ioe);
            }
        }
    }

    public synchronized UserNameRequest getUser(String usr) {
        return (UserNameRequest) users.get(usr);
    }

    /**
     * Returns the map's live values view, so it reflects later changes made by sendBytes or
     * loadUsers.
     */
    public synchronized Collection getUsers() {
        return users.values();
    }

    @Override
    public synchronized void sendBytes(int action, byte[] record) {
        // Empties the table without notifying subscribers.
        if (action == 4) {
            users.clear();
            return;
        }

        // An IOException while parsing or building the user drops the record silently.
        try {
            RecordParser rec = new RecordParser(record);
            UserNameRequest user = new UserNameRequest(rec, mkv);

            // Action 1 inserts only a name not yet present and publishes only in that case. Action
            // 2 inserts or replaces and always publishes, and action 3 removes and publishes the
            // received record. Other actions change nothing.
            switch (action) {
                case 1:
                    if (!users.containsKey(user.getUserName())) {
                        users.put(user.getUserName(), user);
                        publishUser(action, user);
                    }
                    break;
                case 2:
                    users.put(user.getUserName(), user);
                    publishUser(action, user);
                    break;
                case 3:
                    users.remove(user.getUserName());
                    publishUser(action, user);
                    break;
            }

        } catch (IOException e) {
        }
    }

    @Override
    public void sendBytesWithOffset(int action, int isdwl, byte[] record) {
    }

    @Override
    public synchronized void sendInt(String from, int flowType) {
        // Flow type 1 registers the sender and sends it a snapshot, 2 unregisters it, and 3
        // resends a snapshot; any other value is ignored.
        switch (flowType) {
        case 1:
            subscribers.add(from);
            sendSnapshotTo(from);
            break;

        case 2:
            subscribers.remove(from);
            break;

        case 3:
            sendSnapshotTo(from);
            break;
        default:
            break;
        }

    }

    @Override
    public void sendString(String from) {
        // The sender name is ignored; the whole table is written to disk.
        saveUsers();
    }

    /**
     * Send a snapshot to a single subscriber.
     */
    private final void sendSnapshotTo(String sender) {
        // Framing is an action-4 update, then one action-1 update per user with 1 as the fourth
        // argument, then an action-5 update. An IOException aborts the rest and reports the CS
        // connection as broken. This method runs under the lock taken by sendInt.
        ConnectionManager cm = mkv.getPlatform().getClientManager();
        PlatformConnection cs_conn = cm.getCsConnection();
        if (cs_conn == null) {
            return;
        }
        try {
            UserNameRequest rec;
            Iterator it = users.entrySet().iterator();
            cs_conn.sendTableUpdate(sender, 4, 1,
                    TOPIC_NAME, null);
            while (it.hasNext()) {
                rec = (UserNameRequest) ((Map.Entry) it.next()).getValue();

                cs_conn.sendTableUpdate(sender, 1, 1,
                        TOPIC_NAME, rec.toBytes());
            }
            cs_conn.sendTableUpdate(sender, 5, 1,
                    TOPIC_NAME, null);
        } catch (IOException ioe) {
            cs_conn.onConnectionBroken(ioe);
        }
    }

    /**
     * Send an update to one of the counters.
     */
    final synchronized void publishUser(int action, UserNameRequest record) {
        PlatformConnection cs_conn = mkv.getPlatform().getClientManager()
                .getCsConnection();
        if (cs_conn == null) {
            return;
        }

        // Serializes the user once and sends it to every subscriber, with the caller's action and
        // 0 as the fourth argument. A failed send is reported, and the loop goes on to the next
        // subscriber.
        byte[] rec = record.toBytes();

        for (Iterator it = subscribers.iterator(); it.hasNext();) {
            String dest = (String) it.next();
            try {
                cs_conn.sendTableUpdate(dest, action, 0, TOPIC_NAME, rec);
            } catch (IOException ioe) {
                cs_conn.onConnectionBroken(ioe);
            }
        }
    }

}
