/*
 * Wraps one component record parsed from a database record reader and exposes its fields through
 * getters, several of them package-private. Most getters read the record directly. The user name
 * and password are resolved through the owning Mkv's platform user table, looked up by the
 * record's user ID. Only the user name is cached after its first resolution.
 */
package com.selvolix.mkv;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;
import com.selvolix.table.CS_COMPONENTS_Record;
import com.selvolix.table.MkvDBRecordReader;

import java.io.IOException;

@Keep
@KeepPublicClassMemberNames
public class MkvComponent {
    /**
     * Built once in the constructor; every getter reads from this record.
     */
    private final CS_COMPONENTS_Record comp_impl;
    /**
     * Lazy cache for getUserName: null means not yet resolved, and after the first call it is
     * never null, at worst "".
     */
    private String UserName = null;
    private  final Mkv mkv;

    MkvComponent(MkvDBRecordReader rec, Mkv mkv) throws IOException {
        super();

        this.mkv = mkv;
        // The record is parsed from rec here, so any IOException from reading propagates out of
        // the constructor.
        this.comp_impl = new CS_COMPONENTS_Record(rec);
    }

    String getNetworkName() {
        return getName() + "@" + getHost() + ":" + getPort();
    }

    public String getName() {
        return comp_impl.ComponentName;
    }

    int getUserID() {
        return comp_impl.UserID;
    }

    public String getHost() {
        return comp_impl.Host;
    }

    public String getHostName() {
        return comp_impl.HostName;
    }

    public int getPort() {
        return comp_impl.Port;
    }

    String getStatus() {
        return comp_impl.Status;
    }

    /**
     * Either status matches in any letter case, so "OK" or "registered" also count; every other
     * status does not.
     */
    boolean isRegistered() {
        return comp_impl.Status.equalsIgnoreCase("Ok")
            || comp_impl.Status.equalsIgnoreCase("Registered");
    }

    public String getType() {
        return comp_impl.Type;
    }

    public String getAPIVersion() {
        return comp_impl.Version;
    }

    String getStartTime() {
        return comp_impl.StartTime;
    }

    String getStartDate() {
        return comp_impl.StartDate;
    }

    public String getApplicationVersion() {
        return comp_impl.ApplicationVersion;
    }

    /**
     * Synchronized so concurrent first callers do not resolve and assign the cache at the same
     * time.
     */
    public synchronized String getUserName() {
        if (null == UserName) {
            UserName = comp_impl.UserName;
            // se la UserName non e' valorizzata la prendo dall'utente
            if (null == UserName || 0 == UserName.length()) {
                MkvUser user = mkv.getPlatform().getTableManager().cs_users.getUser(comp_impl.UserID);
                if (null != user)
                    UserName = user.getName();
                // Storing "" makes the cache non-null, so later calls skip the lookup even when no
                // user was found.
                if (null == UserName)
                    UserName = "";
            }
        }
        return UserName;
    }

    String getRegistrationServer() {
        return comp_impl.RegistrationServer;
    }

    int getRouting() {
        return comp_impl.Routing;
    }

    int getPID() {
        return comp_impl.PID;
    }

    String getConfig() {
        return comp_impl.Config;
    }

    String getHWInfo() {
        return comp_impl.HWInfo;
    }

    /**
     * Unlike the user name, the password is looked up on every call and gives "" when the user or
     * password is missing.
     */
    synchronized String getPasswd() {
        String res = null;
        MkvUser user = mkv.getPlatform().getTableManager().cs_users.getUser(comp_impl.UserID);
        if (null != user)
            res = user.getPasswd();
        return (null != res ? res : "");
    }

    String getPubKey() {
        return comp_impl.PubKey;
    }

    String getServices() {
        return comp_impl.Services;
    }

    int getRegMask() {
        return comp_impl.RegMask;
    }

    String getBridge() {
        return comp_impl.Bridge;
    }

}
