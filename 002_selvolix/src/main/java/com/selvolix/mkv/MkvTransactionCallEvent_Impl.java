/*
 * Holds one transaction call and delivers its result. setResult first removes the call from the
 * transaction manager, which lets a result be set only once. For a local call, it then notifies
 * the global listeners and the local listener in the same process. Otherwise it takes the last
 * segment of the path as the connection name and writes the result back over that connection.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.events.MkvTransactionCallEvent;
import com.selvolix.mkv.events.MkvTransactionCallListener;
import com.selvolix.mkv.exceptions.MkvException;

import java.io.IOException;

class MkvTransactionCallEvent_Impl implements MkvTransactionCallEvent {


  MkvRecord rec;

  String path;

  int id;

  String remote;

  MkvSupply supply;

  /**
   * A non-null listener marks a call made in this process (see isLocal). Calls that arrive over a
   * connection leave it null.
   */
  MkvTransactionCallListener lner;

  final int ts;


  MkvTransactionCallEvent_Impl (MkvRecord rec, String path, int id, String remote, MkvSupply supply, MkvTransactionCallListener lner, int ts) {
    this.rec = rec;
    this.path = path;
    this.id = id;
    // A null remote is stored as empty, so getRemote and writeTransactionRes never receive null.
    this.remote = remote != null ? remote : "";
    this.supply = supply;
    this.lner = lner;
    this.ts = ts;
  }

  private boolean isLocal () {
    return lner != null;
  }

  /**
   * "A/B/C" gives "A/B". A path with no slash, or a null path, gives "".
   */
  private String getResPath () {
    if (path != null) {
      int i = path.lastIndexOf('/');
      if (i >= 0) {
        return path.substring(0,i);
      }
    }
    return "";
  }

  /**
   * "A/B/C" gives "C". A path with no slash is returned whole, and null stays null.
   */
  private String getResComp () {
    if (path != null) {
      int i = path.lastIndexOf('/');
      if (i >= 0) {
        return path.substring(i+1);
      }
    }
    return path;
  }

  public MkvRecord getRecord () {
    return rec;
  }

  public int getId () {
    return id;
  }

  /**
   * "A/B/C" gives "A". A null path throws NullPointerException here.
   */
  public String getCaller () {
    int i = path.indexOf('/');
    if (i >= 0) {
      return path.substring(0,i);
    }
    return path;
  }

  public String getRemote () {
    return remote;
  }

  public MkvSupply getSupply () {
    return supply;
  }

  public void setResult (byte code, String msg) throws MkvException {
    if (msg == null) {
      throw new NullPointerException();
    }
    Mkv mkv = rec.mkv;
    // This fails if the call was already removed, either by an earlier setResult or because its
    // record was dropped, so a second setResult throws.
    if (!mkv.getTransactionManager().removeIn(this)) {
      throw new MkvException("Operation not permitted");
    }
    if (!rec.isValid()) {
      throw new MkvException("Operation not permitted");
    }
    if (isLocal()) {
      try {
        // All listeners run in one try block. An exception from a global listener is logged, but
        // it also skips the remaining global listeners and lner.
        for (GlobalEventListener g : mkv.getGlobalEventListners()) {
          g.onResult(this, rec.getOrig(), code, msg); // user-defined global listener
        }
        lner.onResult(this, code, msg);
      }
      catch (Throwable t) {
        if (mkv.checkLog(100)) {
          mkv.log.add(100, "PSH:ERROR Exception in user-defined listener", t);
        }
      }
    } else {
      String connection = getResComp();
      // The path is overwritten. For "X/Y/conn", the reply goes on connection "conn" with path
      // "X/Y", and later getCaller calls see the shorter path.
      path = getResPath();
      MkvConnection conn = mkv.getPlatform().getConnectionManager().find(connection);
      if (conn == null) {
        throw new MkvException("Not longer connected to " + connection);
      }
      for (GlobalEventListener g : mkv.getGlobalEventListners()) {
        g.onResult(this, conn.getRemoteComponent(), code, msg); // user-defined global listener
      }
      try {
        if (mkv.log != null) {
          mkv.log.add(50, "PSH::Trans      OUT  [RES] --> [" + id + "] result [" + code + "," + msg + "]");
        }
        conn.writeTransactionRes(id, path, remote, code, msg);
      }
      catch (IOException ioe) {
        // A write failure tears the connection down before the failure is reported to the caller.
        conn.removeConnection(ioe);
        throw new MkvException("Not longer connected to " + connection);
      }
    }
  }

  public int getTS () {
    return ts;
  }

}
