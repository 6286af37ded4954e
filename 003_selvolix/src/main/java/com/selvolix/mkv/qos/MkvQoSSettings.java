/*
 * Null-tolerant static access to the package-private override and link lookups of MkvQoS. Callers
 * with no QoS instance, such as the property classes when Mkv.getInstance() is null, still get an
 * answer.
 */
package com.selvolix.mkv.qos;

import java.util.HashSet;
import java.util.Set;

public class MkvQoSSettings
{
    public static String getOverriddenPropertyDefault(MkvQoS qos, String upname)
    {
        if (qos == null)
        {
          return null;
        }
        
        return qos.getOverriddenPropertyDefault(upname);
    }

    public static String getLinkedPropertyName(MkvQoS qos, String settingName)
    {
        if (qos == null)
        {
            return null;
        }
        
        return qos.getLinkedPropertyName(settingName);
    }


    public static Set<String> getOverriddenPropertyNames(MkvQoS qos)
    {
      
        if (qos == null)
        {
          // With no QoS, each call returns a fresh empty set; with one, the map's live key set is
          // returned.
          return new HashSet<>();
        }
        
        return qos.getOverriddenPropertyNames();
    }

    public static Set<String> getLinkedPropertyNames(MkvQoS qos)
    {
        if (qos == null)
        {
            return new HashSet<>();
        }
        
        return qos.getLinkedPropertyNames();
    }
}
