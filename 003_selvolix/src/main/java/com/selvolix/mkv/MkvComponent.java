/*
 * Wraps one component record parsed from the registry and exposes its fields read-only. It adds a
 * few derived values: an endpoint string, an active flag, a bridged flag and user names resolved
 * through the owning Mkv's user service. The record is built once in the constructor and never
 * replaced, and the display user name is the only value cached afterwards.
 */
package com.selvolix.mkv;

import com.selvolix.registry.ComponentRecord;
import com.selvolix.registry.RecordParser;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.io.IOException;

@Keep
@KeepPublicClassMemberNames
public class MkvComponent
{
  private final ComponentRecord record;
  private String userName = null;
  private final Mkv mkv;


  MkvComponent(RecordParser rec, Mkv mkv) throws IOException
  {
    this.mkv = mkv;
    this.record = new ComponentRecord(rec);
  }

  /**
   * Concatenates name, host and port, so a component "feed" on host "hostA" at port 9000 yields
   * "feed@hostA:9000".
   */
  String getEndpoint()
  {
    return getName() + '@' + getHost() + ':' + getPort();
  }

  public String getName()
  {
    return this.record.name;
  }
  int getUserId()
  {
    return this.record.userId;
  }

  public String getHost()
  {
    return this.record.host;
  }

  public String getHostName()
  {
    return this.record.hostName;
  }

  public int getPort()
  {
    return this.record.port;
  }

  String getStatus()
  {
    return this.record.status;
  }

  /**
   * Matching ignores case, so "OK" or "registered" also count as active, while any other status,
   * including an empty one, does not.
   */
  boolean isActive()
  {
    return this.record.status.equalsIgnoreCase("Ok") ||
        this.record.status.equalsIgnoreCase("Registered");
  }

  public String getType()
  {
    return this.record.type;
  }

  public String getAPIVersion()
  {
    return this.record.apiVersion;
  }

  String getLogin()
  {
    return this.record.login;
  }

  String getDescription()
  {
    return this.record.description;
  }

  public String getApplicationVersion()
  {
    return this.record.applicationVersion;
  }

  /**
   * The name is resolved once and then cached. A non-empty configured user name wins; otherwise
   * the name of the user found by the record's user id is used; otherwise the empty string, which
   * is non-null and so also stays cached.
   */
  public synchronized String getUserName()
  {
    if (this.userName == null)
    {
      this.userName = this.record.configUserName;
      if (this.userName == null ||
          this.userName.length() == 0)
      {
        MkvUser user = this.mkv.getPlatform().getUserService().users.findUser(this.record.userId);
        if (user != null)
        {
          this.userName = user.getName();
        }
        if (this.userName == null)
        {
          this.userName = "";
        }
      }
    }
    return this.userName;
  }

  public boolean isBridged()
  {
    return getBridge() != null && !getBridge().equals("");
  }

  public String getBridge()
  {
    return this.record.bridge;
  }

  String getLocation()
  {
    return this.record.location;
  }

  int getMaxSessions()
  {
    return this.record.maxSessions;
  }

  int getMaxQueue()
  {
    return this.record.maxQueue;
  }

  String getRegion()
  {
    return this.record.region;
  }

  public String getHWInfo()
  {
    return this.record.hwInfo;
  }

  /**
   * Unlike getUserName, this looks the user up on every call, returns its internal name rather
   * than its name, and falls back to the empty string.
   */
  synchronized String getOwnerUserName()
  {
    String res = null;

    MkvUser user = this.mkv.getPlatform().getUserService().users.findUser(this.record.userId);
    if (user != null)
    {
      res = user.getInternalName();
    }
    return res != null ? res : "";
  }

  String getSerial()
  {
    return this.record.serial;
  }

  String getBuild()
  {
    return this.record.build;
  }

  int getSessionLimit()
  {
    return record.sessionLimit;
  }
}
