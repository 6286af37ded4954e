/*
 * Gives public static entry points to Mkv internals: its log check and log field, its
 * supplyTimeStamp and dataStore fields, type construction, and the creation, activity start and
 * destruction of an Mkv. Each method only forwards to the given Mkv or MkvPlatform and keeps no
 * state of its own, so its behaviour and exceptions are those of the member it calls.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.qos.MkvQoS;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMembers;
import com.selvolix.utils.MkvSupplyTimeStamp;

@Keep
@KeepPublicClassMembers
public class PrivateMkvProxy {
   public static boolean checkLog(Mkv mkv, int level) {
      return mkv.checkLog(level);
   }

   public static void addLog(Mkv mkv, int level, String message, Throwable e) {
      mkv.log.add(level, message, e);
   }

   public static MkvSupplyTimeStamp getMkvSupplyTimeStamp(Mkv mkv) {
      return mkv.supplyTimeStamp;
   }

   public static MkvType createMkvType(Mkv mkv, String name, String[] fields, MkvFieldType[] types) throws MkvException {
      return new MkvType(mkv, name, fields, types);
   }

   public static Mkv Mkv_create(MkvQoS qos) throws MkvException {
      return new Mkv(qos);
   }

   public static void Mkv_start_activity(Mkv mkv) throws MkvException {
      mkv.start_activity();
   }

   public static void Mkv_destroy(Mkv mkv) {
      mkv.destroy();
   }

   public static WriteStatistics getLogIOStats(Mkv mkv) {
      // Returns the dataStore field through its WriteStatistics type.
      return mkv.dataStore;
   }

   public static void addPendingSysMessage(MkvPlatform platform, String str) {
      platform.sendOrDeferWarning(str);
   }
}
