/*
 * Interface through which a caller reports its name and its network address as strings.
 */
package com.selvolix.mkv;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMembers;

@Keep
@KeepPublicClassMembers
public interface MkvCallerInfo
{
  public String getCallerName();
  public String getInetAddress();
}
