/*
 * Keeps one custom statistics table per category name and triggers reporting on all of them.
 * Callers create or fetch tables with createTable, createTableInternal or getTable. The start
 * method decides whether tables also write to the STATISTICS log file. reportAllTables takes a
 * snapshot of the current tables and asks each one to report, using one shared local time; the
 * table map is guarded by this object's lock.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.events.MkvCustomStatsListener;
import com.selvolix.mkv.qos.MkvLogFileQoS;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;
import com.selvolix.utils.MkvDate;

import java.util.HashMap;
import java.util.Map;

@Keep
@KeepPublicClassMemberNames
public class MkvCustomStatsManager
{
  private final Mkv mkv;
  /**
   * Keyed by category, and each category maps to at most one cached table.
   */
  private Map<String, MkvCustomStatsTable> tables;

  public final static String CUSTOM_STATS_LOG = "STATISTICS";


  public static final String HOSTS_TABLE = "hinfo";
  public static final String HOSTS_KEY_FIELD = "Component";

  public static final String COMPONENTS_TABLE = "components";
  public static final String COMPONENTS_KEY_FIELD = "Component";

  public static final String AGGRCONNECTIONS_TABLE = "aggrconnections";
  public static final String AGGRCONNECTIONS_KEY_FIELD_FROM = "From";
  public static final String AGGRCONNECTIONS_KEY_FIELD_TO = "To";

  public static final String CONNECTIONS_TABLE = "connections";
  public static final String CONNECTIONS_KEY_FIELD_FROM = "From";
  public static final String CONNECTIONS_KEY_FIELD_TO = "To";

  public static final String E2EDELAYS_TABLE = "e2edly";
  public static final String E2EDELAYS_KEY_FIELD_FROM = "From";
  public static final String E2EDELAYS_KEY_FIELD_TO = "To";

  public static final String MARKET_TABLE = "markets";
  public static final String MARKET_KEY_FIELD = "Market";

  public static final String COMMONMARKET_TABLE = "cmstatistics";
  public static final String COMMONMARKET_KEY_FIELD = "Market";

  public static final String SETTINGS_TABLE = "settings";
  public static final String SETTINGS_KEY_FIELD = "Market";

  private boolean logEnabled;

  /**
   * LOGCUSTOMSTATS is read only here, and each table copies the flag when it is created, so tables
   * created before start never write to the log file.
   */
  public void start()
  {
    logEnabled = mkv.getProperties().getIntProperty("LOGCUSTOMSTATS") != 0;

    if (logEnabled)
    {
      MkvLogFileQoS logQos = mkv.getProperties().getDefaultLogFileQoS();
      // Thread ids are left out of the entries in the statistics log created with this QoS.
      logQos.setThreadIdTraced(false);
      mkv.getLogManager().createLogFile(CUSTOM_STATS_LOG, logQos);
    }
  }

  public void closeAll()
  {
  }

  protected MkvCustomStatsManager(Mkv mkv)
  {
    this.mkv = mkv;
    this.tables = new HashMap<>();
  }

  /**
   * An existing table for the category is returned as it is, so the type and listener passed on a
   * repeated call are ignored.
   */
  public synchronized MkvCustomStatsTable createTable(String category, MkvType type,
                                                MkvCustomStatsListener listener)
  {
    MkvCustomStatsTable newTable = tables.get(category);
    if (newTable == null)
    {
      newTable = new MkvCustomStatsTable(category, type, listener, logEnabled);
      tables.put(category, newTable);
    }
    return newTable;
  }

  /** Like createTable, but the new table is bound to the given Mkv instance.
   *  When registerTable is false the new table is still returned but NOT cached in tables. */
  synchronized MkvCustomStatsTable createTableInternal(Mkv builtInMkv, String category, MkvType type,
                                                       MkvCustomStatsListener listener,
                                                       boolean registerTable)
  {
    // Follows the same reuse rule as createTable, but a table built with registerTable false is
    // not cached, so a later call for that category builds a new one.
    MkvCustomStatsTable newTable = tables.get(category);
    if (newTable == null)
    {
      newTable = new MkvCustomStatsTable(builtInMkv, category, type, listener, logEnabled);
      if (registerTable)
      {
        tables.put(category, newTable);
      }
    }
    return newTable;
  }

  public synchronized MkvCustomStatsTable getTable(String category)
  {
    return tables.get(category);
  }

  void reportAllTables()
  {
    Object[] set;

    // The values are copied under the lock and reported outside it, so listener callbacks run
    // without holding this manager and tables can be added in the meantime.
    synchronized (this)
    {
      set = tables.values().toArray();
    }
    // One time string is computed for the whole pass, so samples that have no report time of their
    // own share it across every table.
    String reportTime = MkvDate.formatTime(MkvDate.getLocaltime());
    for (int i = 0; i < set.length; i++)
    {
      ((MkvCustomStatsTable)set[i]).report(reportTime);
    }
  }
}
