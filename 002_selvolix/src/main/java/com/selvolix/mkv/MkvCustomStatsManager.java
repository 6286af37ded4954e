/*
 * Keeps a registry of custom statistics tables keyed by category and drives their periodic
 * reporting. start reads LOGCUSTOMSTATS to decide whether a dedicated stats log file is created,
 * and reads statime, in seconds, to start a timer whose ticks call collectAndReport on every
 * registered table. The table map is guarded by the instance lock. collectAndReport copies the
 * tables under that lock and reports outside it, so a table created during a cycle waits for the
 * next one. Each table copies logCustomStats when it is created, so start should run before
 * createTable.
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
public class MkvCustomStatsManager {

    private final Mkv mkv;
    /**
     * Keyed by category; createTable is the only writer, and collectAndReport reads a snapshot of
     * the values.
     */
    private Map<String,MkvCustomStatsTable> customStatsTables;
    private MkvCustomStatsReportingTask customStatsReportingTask;

    public static final String CUSTOM_STATS_LOG = "CUSTOM.STATS"; //$NON-NLS-1$

    public static final String HOSTS_TABLE = "hinfo"; //$NON-NLS-1$

    public static final String HOSTS_KEY_FIELD = "Component"; //$NON-NLS-1$

    public static final String COMPONENTS_TABLE = "components"; //$NON-NLS-1$

    public static final String COMPONENTS_KEY_FIELD = "Component"; //$NON-NLS-1$

    public static final String AGGRCONNECTIONS_TABLE = "aggrconnections"; //$NON-NLS-1$

    public static final String AGGRCONNECTIONS_KEY_FIELD_FROM = "From"; //$NON-NLS-1$

    public static final String AGGRCONNECTIONS_KEY_FIELD_TO = "To"; //$NON-NLS-1$

    public static final String CONNECTIONS_TABLE = "connections"; //$NON-NLS-1$

    public static final String CONNECTIONS_KEY_FIELD_FROM = "From"; //$NON-NLS-1$

    public static final String CONNECTIONS_KEY_FIELD_TO = "To"; //$NON-NLS-1$

    public static final String E2EDELAYS_TABLE = "e2edly"; //$NON-NLS-1$

    public static final String E2EDELAYS_KEY_FIELD_FROM = "From"; //$NON-NLS-1$

    public static final String E2EDELAYS_KEY_FIELD_TO = "To"; //$NON-NLS-1$

    public static final String MARKET_TABLE = "markets"; //$NON-NLS-1$

    public static final String MARKET_KEY_FIELD = "Market"; //$NON-NLS-1$

    public static final String COMMONMARKET_TABLE = "cmstatistics"; //$NON-NLS-1$

    public static final String COMMONMARKET_KEY_FIELD = "Market"; //$NON-NLS-1$

    public static final String SETTINGS_TABLE = "settings"; //$NON-NLS-1$

    public static final String SETTINGS_KEY_FIELD = "Market"; //$NON-NLS-1$
    
    /**
     * False until start runs; copied into each table at creation, not read again later.
     */
    private boolean logCustomStats;

    public void start(){

        //read a property to know if we want to log
        logCustomStats = mkv.getProperties().getIntProperty("LOGCUSTOMSTATS")!=0; //$NON-NLS-1$

        if (logCustomStats) {                                             
            //create stats log file
            MkvLogFileQoS qos = mkv.getProperties().getDefaultLogFileQoS();
            // Lines in the stats log are written without the thread id.
            qos.setThreadIdTraced(false);
            mkv.getLogManager().createLogFile(CUSTOM_STATS_LOG,qos);
        }

        int statime = mkv.getProperties().getIntProperty("statime");
        // statime is in seconds, so 30 gives a 30000 ms interval; zero or a negative value starts
        // no timer, so no periodic reporting happens and closeAll has nothing to close.
        if (statime > 0){
            //Create and start stats thread
            customStatsReportingTask = new MkvCustomStatsReportingTask(mkv,statime*1000);
            customStatsReportingTask.start();

            if (mkv.checkLog(100)) {
                mkv.log.add(100, "PSH::CustomStats Collecting Thread successfully installed"); //$NON-NLS-1$
            }
        }
    }

    public void closeAll(){
        if (customStatsReportingTask != null) {
            customStatsReportingTask.close();
        }

        if(mkv.checkLog(100)){
            mkv.log.add(100, "PSH::CustomStats Collecting Thread stopped"); //$NON-NLS-1$
        }
    }

    protected MkvCustomStatsManager(Mkv mkv) {
        this.mkv = mkv;

        customStatsTables = new HashMap<>();
    }

    /**
     * Only the first call for a category builds a table; later calls return that table and ignore
     * the type and listener passed in.
     */
    public synchronized MkvCustomStatsTable createTable(String category,MkvType type, MkvCustomStatsListener listener) {

        MkvCustomStatsTable newTable = customStatsTables.get(category);

        if (newTable == null) {
            newTable = new MkvCustomStatsTable(category, type, listener, logCustomStats);
            customStatsTables.put(category, newTable);
        }

        return newTable;
    }

    public synchronized MkvCustomStatsTable getTable(String category) {

        return customStatsTables.get(category);
    }

    /**
     * The tables are copied to an array under the lock and reported without it, so producers
     * calling createTable or getTable are not blocked by formatting and daemon calls.
     */
    private void collectAndReport(){
        Object[] values;
        synchronized(this){
            values = customStatsTables.values().toArray();
        }

        // One report time string is shared by every table in this cycle; samples sent without
        // their own report time take this one.
        String reportTime = MkvDate.formatTime(MkvDate.getLocaltime());

        if(mkv.checkLog(100)){
            mkv.log.add(100, "PSH::CustomStats CollectAndReport started on all configured tables"); //$NON-NLS-1$
        }

        for(int i=0;i<values.length;i++){
            ((MkvCustomStatsTable)values[i]).collectAndReport(reportTime);
        }
    }

    class MkvCustomStatsReportingTask extends InternalMkvTimer{
        public MkvCustomStatsReportingTask(Mkv mkv, int interval) {
            super(mkv, "CustomStatsReporter", interval, null); //$NON-NLS-1$
        }

        @Override
        public boolean call(long time, Object userData) {
            // The delay is recomputed from statime on every tick, so a changed property is picked
            // up from the next interval on.
            setNextDelay(MkvCustomStatsManager.this.mkv.getProperties().getIntProperty("statime") * 1000);
            MkvCustomStatsManager.this.collectAndReport();
            return true;
        }
    }
}
