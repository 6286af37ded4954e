/*
 * Collects samples for one custom statistics category and pushes them, together with a schema
 * description, to the registration daemon's TableSet function and optionally to the STATISTICS
 * log. Producers call send at any time, which queues a sample under the table's lock. Each report
 * first lets the listener add samples, writes the schema on every tenth pass, then swaps the
 * pending and reporting lists and formats each sample. The swap lets send keep queuing into a
 * fresh list while the previous batch is written outside the lock.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.events.MkvCustomStatsListener;
import com.selvolix.mkv.events.MkvFunctionCallEvent;
import com.selvolix.mkv.events.MkvFunctionCallListener;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.helper.MkvSupplyFactory;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;
import com.selvolix.utils.MkvDate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@Keep
@KeepPublicClassMemberNames
public class MkvCustomStatsTable
{
  private final Mkv mkv;

  private final String category;
  private final MkvType type;
  private final MkvCustomStatsListener listener;
  /**
   * Holds the parent table name under PARENT_KEY as a String and the key field names under
   * KEY_FIELDS_KEY as a String array; writeMetadata casts the values back to these types.
   */
  private final Map<Integer,Object> extras;
  private final String componentName;
  /**
   * New samples go into pendingSamples and report drains reportingSamples; the two lists trade
   * places on each report.
   */
  private ArrayList<Sample> pendingSamples;
  private ArrayList<Sample> reportingSamples;

  /**
   * Shared by writeMetadata and writeSample, each of which clears it before building one message.
   */
  private final StringBuilder logBuffer;
  private int cycleCounter;


  private final static int PARENT_KEY = 0;
  private final static int KEY_FIELDS_KEY = 1;

  private final static String METADATA_NAME = "CUSTOMSTATS_METADATA";
  private final static String TABLE_TAG = "Table";
  private final static String PARENT_TABLE_TAG = "ParentTable";
  private final static String PRIMARY_KEY_TAG = "PrimaryKeyFields";
  private final static String FIELDS_TAG = "Fields";
  private final static String TIMESTAMP_TAG = "TimeStamp";
  private final static String STATS_NAME = "CUSTOMSTATS";
  private final static String TABLE_FIELD_TAG = "Table";
  private final static String OWNER_TAG = "Owner";


  private final boolean logCustomStats;

  public MkvCustomStatsTable(String category, MkvType type, MkvCustomStatsListener listener, boolean logCustomStats)
  {
    this(Mkv.getStartedInstance(), category, type, listener, logCustomStats);
  }

  /** Internal constructor that ties the table to the given Mkv instance. */
  MkvCustomStatsTable(Mkv mkv, String category, MkvType type, MkvCustomStatsListener listener, boolean logCustomStats)
  {
    this.mkv = mkv;
    this.category = category;
    this.type = type;
    this.listener = listener;
    this.extras = new HashMap<>();
    // Read once here, it becomes the Owner of every sample and the Component argument of every
    // daemon call.
    this.componentName = mkv.getProperties().getComponentName();
    this.pendingSamples = new ArrayList<>();
    this.reportingSamples = new ArrayList<>();
    this.logBuffer = new StringBuilder();
    this.logCustomStats = logCustomStats;
    this.cycleCounter = 0;
  }

  /** Declares that this table is an extension of the given parent table. */
  public MkvCustomStatsTable extendTable(String category)
  {
    extras.put(PARENT_KEY, category);
    return this;
  }

  /** Declares the primary key fields of the table.
   *  <table border="1">
   *  <caption>Construction sample</caption>
   *     <tr><td align="center"><b><code>fld1</code></b></td><td align="center"><b><code>fld2</code></b></td><td align="center"><b>...</b></td><td align="center"><b><code>fldM</code></b></td><td align="center"><b>Description</b></td></tr>
   *     <tr><td align="center"><code>keyA</code></td><td align="center"><code>keyB</code></td><td align="center"><b>...</b></td><td align="center"><code>keyM</code></td><td align="center">Key fields</td></tr>
   *     <tr><td align="center"><code>   </code></td><td align="center"><code>fldB</code></td><td align="center"><b>...</b></td><td align="center"><code>fldM</code></td><td align="center">Non key fields</td></tr>
   * </table> */
  public MkvCustomStatsTable addKeyFields(String[] keyFields)
  {
    // The array is kept by reference and read at each schema write, so later changes the caller
    // makes to it appear in the next schema.
    extras.put(KEY_FIELDS_KEY, keyFields);
    return this;
  }

  public MkvType getType()
  {
    return type;
  }

  /**
   * The report time is formatted now, so the sample keeps it instead of taking the time of the
   * report that writes it.
   */
  public void send(MkvSupply data, long timestamp, long reportTime)
  {
    enqueueSupply(data, timestamp, MkvDate.formatTime(reportTime));
  }

  public void send(MkvSupply data, long timestamp)
  {
    enqueueSupply(data, timestamp, null);
  }

  /**
   * Passes -1 as the sample timestamp, which writeSample formats like any other timestamp.
   */
  public void send(MkvSupply data)
  {
    enqueueSupply(data, -1L, null);
  }

  private void enqueueSupply(MkvSupply data, long timestamp, String reportTime)
  {
    synchronized (this)
    {
      pendingSamples.add(new Sample(data, timestamp, reportTime));
    }
    if (mkv.isLogEnabled(100))
    {
      mkv.log.add(100, "PSH::CustomStats CollectAndReport Added new supply for table " + category);
    }
  }

  /** Reports pending samples immediately, restarting the schema cycle. */
  void flush()
  {
    // Resetting the counter makes this report write the schema and restarts the cycle of ten from
    // here.
    String reportTime = MkvDate.formatTime(MkvDate.getLocaltime());
    cycleCounter = 0;
    report(reportTime);
  }

  protected void report(String reportTime)
  {
    // Without a listener nothing is reported: no schema is written and queued samples stay
    // pending.
    if (listener == null)
    {
      return;
    }

    if (mkv.isLogEnabled(100))
    {
      mkv.log.add(100, "PSH::CustomStats CollectAndReport Started for table " + category);
    }

    try
    {
      // The listener may call send from here, and because the lists are swapped later, those
      // samples go out in this same report.
      listener.produceStats(this);
    }
    catch (Exception t)
    {
      // A failing listener is only logged, so the schema and the queued samples are still written.
      if (mkv.isLogEnabled(100))
      {
        mkv.log.add(100, "PSH::CustomStats CollectAndReport exception thrown by Application Layer Listener", t);
      }
    }

    if (mkv.isLogEnabled(100))
    {
      mkv.log.add(100, "PSH::CustomStats CollectAndReport Application Layer Listener completed");
    }

    // With the counter starting at 0, the schema goes out on the 1st, 11th and 21st report, and so
    // on.
    if (cycleCounter == 0)
    {
      writeMetadata(reportTime);
      if (mkv.isLogEnabled(100))
      {
        mkv.log.add(100, "PSH::CustomStats CollectAndReport Schema dumped for table " + category);
      }
    }
    cycleCounter = (cycleCounter + 1) % 10;

    // swap
    synchronized (this)
    {
      // After the swap, send appends to the emptied list while this batch is drained below without
      // the lock.
      ArrayList<Sample> tmp = reportingSamples;
      reportingSamples = pendingSamples;
      pendingSamples = tmp;
    }
    // Removing from the front writes samples in the order they were sent and leaves the list empty
    // for the next swap.
    while (!reportingSamples.isEmpty())
    {
      Sample statSample = reportingSamples.remove(0);
      // A sample sent without its own report time takes this report's time.
      if (statSample.reportTime == null)
      {
        statSample.reportTime = reportTime;
      }
      writeSample(statSample);
    }
    if (mkv.isLogEnabled(100))
    {
      mkv.log.add(100, "PSH::CustomStats CollectAndReport Report completed for table " + category);
    }
  }

  /**
   * Passed to each daemon call so that its result and any error are discarded.
   */
  class NoOpFunctionCallListener implements MkvFunctionCallListener
  {
    @Override
    public void onError(MkvFunctionCallEvent e, byte errType, String errMsg)
    {
    }

    @Override
    public void onResult(MkvFunctionCallEvent ev, MkvSupply result)
    {
    }
  }

  private void sendDaemonCall(String table, String message, String reportTime)
  {
    // The target is named after the last registration daemon, so for a daemon named "D1" the call
    // goes to "__SYSTEM_D1.TableSet".
    String functionName = "__SYSTEM_" + mkv.getLastRegistrationDaemon() +
        ".TableSet";

    MkvFunction funObj = mkv.getPublishManager().getMkvFunction(functionName);

    if (funObj != null)
    {
      // The argument array starts with a fixed tag, followed by name/value pairs for the
      // component, the table tag, the message and the report time.
      MkvSupply args = MkvSupplyFactory.create(new Object[] {
          "SYS_R_COMP_STAT_CUSTOM",
          "Component", componentName,
          "Tag", table,
          "Message", message,
          "ReportTime", reportTime
      });

      try
      {
        funObj.call(args, new NoOpFunctionCallListener());
      }
      catch (MkvException e)
      {
        if (mkv.isLogEnabled(100))
          mkv.log.add(100,
                      "PSH::CustomStats CollectAndReport exception thrown by Daemon Function Call {" + functionName +
                      "} Invokation", e);
      }
    }
    else
    {
      // When the function is not found, the message is dropped and only logged at level 100.
      if (mkv.isLogEnabled(100))
      {
        mkv.log.add(100, "PSH::CustomStats CollectAndReport Cannot find Daemon Function Call {" + functionName +
                    "}");
      }
    }
  }

  private void writeMetadata(String reportTime)
  {
    logBuffer.setLength(0);
    String parent = (String)extras.get(PARENT_KEY);
    if (parent == null)
    {
      parent = "";
    }
    String[] pkFields = (String[])extras.get(KEY_FIELDS_KEY);

    // For category "orders" with no parent, key field Market, and fields Market STR and Qty INT,
    // the buffer ends up as "-Table {orders} -ParentTable {} -PrimaryKeyFields {Market,} -Fields
    // {Market,STR,Qty,INT,TimeStamp,STR,}".
    logBuffer.append("-").append(TABLE_TAG).append(" {").append(category).append("} ");
    logBuffer.append("-").append(PARENT_TABLE_TAG).append(" {").append(parent).append("} ");
    logBuffer.append("-").append(PRIMARY_KEY_TAG).append(" {");
    if (pkFields != null)
    {
      for (int i = 0; i < pkFields.length; i++)
      {
        logBuffer.append(pkFields[i]).append(",");
      }
    }
    logBuffer.append("} ");

    logBuffer.append("-").append(FIELDS_TAG).append(" {");
    for (int i = 0; i < type.size(); i++)
    {
      // Field types other than 0 to 4 match no case and are left out of the schema.
      switch (type.getFieldType(i).intValue())
      {
        case 0: // STR
          logBuffer.append(type.getFieldName(i)).append(",STR,");
          break;
        case 1: // REAL
          logBuffer.append(type.getFieldName(i)).append(",REAL,");
          break;
        case 2: // INT
          logBuffer.append(type.getFieldName(i)).append(",INT,");
          break;
        case 3: // DATE
          logBuffer.append(type.getFieldName(i)).append(",DATE,");
          break;
        case 4: // TIME
          logBuffer.append(type.getFieldName(i)).append(",TIME,");
          break;
      }
    }
    // A TimeStamp string column is always appended, matching the TimeStamp value that writeSample
    // adds to each sample.
    logBuffer.append(TIMESTAMP_TAG).append(",STR,");
    logBuffer.append("}");
    if (logCustomStats)
    {
      mkv.getLogManager().getLogFile(MkvCustomStatsManager.CUSTOM_STATS_LOG)
          .add("CustomStat: -" + METADATA_NAME + " " + logBuffer);
    }
    sendDaemonCall(METADATA_NAME, logBuffer.toString(), reportTime);
  }

  private void writeSample(Sample statSample)
  {
    logBuffer.setLength(0);

    logBuffer.append("-").append(TABLE_FIELD_TAG).append(" {").append(category).append("} ");
    logBuffer.append("-").append(OWNER_TAG).append(" {").append(componentName).append("} ");

    // The supply's indices are walked until nextIndex returns -1, and each index is used as the
    // field position in type, so the supply has to follow this table's type.
    for (int i = statSample.supply.firstIndex(); i != -1; i = statSample.supply.nextIndex(i))
    {
      try
      {
        switch (type.getFieldType(i).intValue())
        {
          case 0: // STR
            logBuffer.append("-").append(type.getFieldName(i)).append(
                " {").append(statSample.supply.getString(i)).append("} ");
            break;
          case 1: // REAL
            logBuffer.append("-").append(type.getFieldName(i)).append(
                " {").append(statSample.supply.getDouble(i)).append("} ");
            break;
          // DATE and TIME values are written in their int form, not as formatted dates.
          case 2: // INT
          case 3: // DATE
          case 4: // TIME
            logBuffer.append("-").append(type.getFieldName(i)).append(
                " {").append(statSample.supply.getInt(i)).append("} ");
            break;
        }
      }
      catch (Exception e)
      {
        // A field that fails to format is logged at level 40 and skipped, so the rest of the
        // sample is still sent.
        if (mkv.isLogEnabled(40))
        {
          mkv.log.add(40, "PSH::CustomStats CollectAndReport Exception when formatting MkvSupply, field: " +
                      type.getFieldName(i), e);
        }
      }
    }
    // With the table above, a sample could read "-Table {orders} -Owner {compA} -Market {EU} -Qty
    // {5} -TimeStamp {formatted timestamp}".
    logBuffer.append("-").append(TIMESTAMP_TAG).append(" {").append(
        MkvDate.formatTime(statSample.timestamp)).append("}");
    if (logCustomStats)
    {
      // Only the log line gets a SupplyTimestamp with the current time; the daemon receives the
      // buffer without it.
      mkv.getLogManager().getLogFile(MkvCustomStatsManager.CUSTOM_STATS_LOG)
          .add("CustomStat: -" + STATS_NAME + " " + logBuffer +
               " -SupplyTimestamp {" + MkvDate.formatTime(Mkv.currentTimeMillis()) + "}");
    }
    sendDaemonCall(STATS_NAME, logBuffer.toString(), statSample.reportTime);
  }

  private class Sample
  {
    private final MkvSupply supply;
    private final long timestamp;
    /**
     * Not final, because report fills it in when the sample was sent without one.
     */
    private String reportTime;

    private Sample(MkvSupply supply, long timestamp, String reportTime)
    {
      this.supply = supply;
      this.timestamp = timestamp;
      this.reportTime = reportTime;
    }
  }
}
