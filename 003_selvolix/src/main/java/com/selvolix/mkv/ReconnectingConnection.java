/*
 * Wraps a connection that never reports itself connected. Each isOpen call tries to connect to its
 * component when the platform lists that component as active. A failure is reported as a platform
 * warning and a level-100 log entry, and gives false.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvConnectionDir;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.qos.MkvConnectionQoS;

class ReconnectingConnection extends ConnectionBase
{
  ReconnectingConnection(Mkv mkv, String component,
                                MkvConnectionDir conn_type, boolean isLocal,
                                MkvConnectionQoS connectionqos) {

    super(mkv, component, conn_type, isLocal, connectionqos);

  }

  boolean active;

  @Override
  boolean isConnected() {
    return false;
  }

  @Override
  boolean isOpen() {
    // With the component unknown or inactive, false is returned without any attempt.
    MkvComponent comp = mkv.getPlatform().getComponent(component);
    if (comp != null && comp.isActive())
    {
      try {
        return connect(comp.getHost(), comp.getPort());
      }
      catch (Exception ex)
      {
        try {
          // A failure while sending the warning is swallowed, so the log entry and the false
          // result still follow.
          mkv.getPlatform().sysMessage(MkvPlatform.SYS_WARNING_code,
                  "PSH::connection error ["+ex.getMessage()+"]: connecting to ["+comp.getEndpoint()+"]");
        }
        catch (MkvException ex2)
        {
        }
        if (mkv.isLogEnabled(100)) mkv.log.add(100,
                "PSH::Connection attempt failed Comp["+comp.getEndpoint()+"] Msg["+ex.getMessage()+"]");
        return false;
      }
    }
    return false;
  }
}
