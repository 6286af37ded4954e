/*
 * Buffers statistic samples for one category and turns them into messages written to the optional
 * stats log and passed to a daemon TableSet function. Producers call send from any thread, which
 * appends to pendings under the instance lock. The manager's timer calls collectAndReport: it lets
 * the listener produce samples, emits a schema message on the first cycle and every tenth after
 * that, swaps pendings with backBuffer under the lock, then drains the swapped list without
 * holding it. Both message kinds are built in the shared msgBuilder from the field layout in type.
 * extendTable and addKeyFields supply the parent table and key fields reported in the schema.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvFieldType;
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
public class MkvCustomStatsTable {

    private final Mkv mkv;

    private final String category;
    private final MkvType type;
    private final MkvCustomStatsListener listener;

    /**
     * Indexed by PARENT_TABLE and KEY_FIELDS, holding a String and a String[]; formatMetadataTrace
     * casts them back to those types.
     */
    private final Map<Integer,Object> properties;

    private final String component;

    /**
     * send appends only to pendings, and only collectAndReport drains backBuffer; swapping the two
     * lets senders keep adding while a cycle formats the previous batch.
     */
    private ArrayList<MkvStatSample> pendings;
    private ArrayList<MkvStatSample> backBuffer;

    private final StringBuilder msgBuilder;

    /**
     * Cycle counter kept in the range 0 to 9; the schema is sent whenever it is 0.
     */
    private int schemaDumped;

    private static final int PARENT_TABLE = 0;
    private static final int KEY_FIELDS = PARENT_TABLE+1;
    
    private static final String METADATA_TABLE = "CUSTOMSTATS_METADATA"; //$NON-NLS-1$
    private static final String METADATA_TABLE_TAG = "Table"; //$NON-NLS-1$
    private static final String METADATA_PARENT_TAG = "ParentTable"; //$NON-NLS-1$
    private static final String METADATA_KEY_FIELDS_TAG = "PrimaryKeyFields"; //$NON-NLS-1$
    private static final String METADATA_FIELDS_TAG = "Fields"; //$NON-NLS-1$
    private static final String METADATA_TIMESTAMP_TAG = "TimeStamp"; //$NON-NLS-1$
    
    private static final String DATA_TABLE = "CUSTOMSTATS"; //$NON-NLS-1$
    private static final String DATA_TABLE_TAG = "Table"; //$NON-NLS-1$
    private static final String DATA_OWNER_TAG = "Owner"; //$NON-NLS-1$

    private final boolean logCustomStats;

    public MkvCustomStatsTable(String category, MkvType type, MkvCustomStatsListener listener, boolean logCustomStats){

        mkv = Mkv.getInstance_int();

        this.category = category;
        this.type = type;
        this.listener = listener;

        this.properties = new HashMap<Integer,Object>();

        component = mkv.getProperties().getComponentName();

        pendings = new ArrayList<MkvStatSample>();
        backBuffer = new ArrayList<MkvStatSample>();

        msgBuilder = new StringBuilder();

        this.logCustomStats = logCustomStats;

        schemaDumped = 0;
    }

    /**
     * Sets only the ParentTable value reported in the schema; this table's own category does not
     * change. Returns this so calls can be chained.
     */
    public MkvCustomStatsTable extendTable(String category){
        properties.put(PARENT_TABLE,category);
        return this;
    }

    public MkvCustomStatsTable addKeyFields(String[] keyFields){
        properties.put(KEY_FIELDS,keyFields);
        return this;
    }

    public MkvType getType(){
        return type;
    }

    /**
     * reportTime, in milliseconds, is formatted at once and overrides the cycle's report time for
     * this sample.
     */
    public void send(MkvSupply data, long timestamp, long reportTime){
        internalSend(data, timestamp, MkvDate.formatTime(reportTime));
    }

    /**
     * A null report time is replaced by the cycle's report time when the sample is drained.
     */
    public void send(MkvSupply data, long timestamp){
        internalSend(data, timestamp, null);
    }

    public void send(MkvSupply data){
        internalSend(data,MkvDate.getLocaltime(),null);
    }

    private void internalSend(MkvSupply data, long timestamp, String reportTime){
        synchronized(this){
            pendings.add(new MkvStatSample(data, timestamp,reportTime));
        }

        if(mkv.checkLog(100)){
            mkv.log.add(100, "PSH::CustomStats CollectAndReport Added new supply for table " + category); //$NON-NLS-1$
        }
    }

    /**
     * Without a listener the method returns at once: queued samples stay in pendings, no schema is
     * sent and the cycle counter does not advance.
     */
    protected void collectAndReport(String reportTime){

        if(listener == null){
            return;
        }

        if(mkv.checkLog(100)){
            mkv.log.add(100, "PSH::CustomStats CollectAndReport Started for table " + category); //$NON-NLS-1$
        }

        try{
            // The listener may call send on this table; those samples reach pendings before the
            // swap below, so they go out in this same cycle. Its exceptions are logged and
            // swallowed so the schema and the queued samples are still reported.
            listener.produceStats(this);
        }catch(Exception e){            
            if(mkv.checkLog(100)){
                mkv.log.add(100, "PSH::CustomStats CollectAndReport exception thrown by Application Layer Listener", e); //$NON-NLS-1$
            }
        }

        if(mkv.checkLog(100)){
            mkv.log.add(100, "PSH::CustomStats CollectAndReport Application Layer Listener completed"); //$NON-NLS-1$
        }

        // Dumps schema once in 10 collection cycles
        if(schemaDumped == 0){
            formatMetadataTrace(reportTime);

            if(mkv.checkLog(100)){
                mkv.log.add(100, "PSH::CustomStats CollectAndReport Schema dumped for table " + category); //$NON-NLS-1$
            }
        }

        // From 0 the schema is dumped and the counter becomes 1; after ten cycles it returns to 0
        // and the schema is dumped again.
        schemaDumped = (schemaDumped + 1) % 10;

        // Only the swap needs the lock; afterwards sends land in the emptied list and are reported
        // next cycle.
        synchronized(this){
            ArrayList<MkvStatSample> swap = backBuffer;
            backBuffer = pendings;
            pendings = swap;
        }

        // Samples are taken from the front, so they are formatted in the order they were sent.
        while(!backBuffer.isEmpty()){
            MkvStatSample statSample = backBuffer.remove(0);
            if (statSample.reportTime == null) {
                statSample.reportTime = reportTime;
            }
            formatDataTrace(statSample);
        }

        if(mkv.checkLog(100)){
            mkv.log.add(100, "PSH::CustomStats CollectAndReport Report completed for table " + category); //$NON-NLS-1$
        }
    }

    private void sendMessageToDaemon(String table, String message, String reportTime){
        // The function name is built from the daemon the component last registered with, as
        // "__SYSTEM_" + that name + ".TableSet".
        String functionName = "__SYSTEM_" + mkv.getLastRegistrationDaemon() + ".TableSet"; //$NON-NLS-1$ //$NON-NLS-2$
        MkvFunction funObj = mkv.getPublishManager().getMkvFunction(functionName);
        // If the function is not published, the message is dropped after an optional log line.
        if(funObj != null){
            MkvSupply args = MkvSupplyFactory.create(new Object[]{
                "SYS_R_COMP_STAT_CUSTOM", //$NON-NLS-1$
                "Component", component, //$NON-NLS-1$
                "Tag", table, //$NON-NLS-1$
                "Message", message, //$NON-NLS-1$
                "ReportTime", reportTime //$NON-NLS-1$
            });

            try{
                // Only an MkvException thrown by the call itself is logged; the asynchronous
                // result and error go to CustomFunctionListener, which discards them.
                funObj.call(args, new CustomFunctionListener());
            }catch(MkvException e){

                if(mkv.checkLog(100)){
                    mkv.log.add(100, "PSH::CustomStats CollectAndReport exception thrown by Daemon Function Call {" //$NON-NLS-1$
                            + functionName + "} Invokation", e); //$NON-NLS-1$
                }
            }

        }else{
            if(mkv.checkLog(100)){
                mkv.log.add(100, "PSH::CustomStats CollectAndReport Cannot find Daemon Function Call {" + functionName + "}"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

    /**
     * For category markets, no parent, key field Market and one STR field Name, the message is
     * "-Table {markets} -ParentTable {} -PrimaryKeyFields {Market,} -Fields
     * {Name,STR,TimeStamp,STR,}", trailing commas included.
     */
    private void formatMetadataTrace(String reportTime){
        msgBuilder.setLength(0);

        String parent = (String)properties.get(PARENT_TABLE);
        if(parent == null) parent="";

        String[] pkFields = (String[])properties.get(KEY_FIELDS);

        msgBuilder.append("-").append(METADATA_TABLE_TAG).append(" {").append(category).append("} ");
        msgBuilder.append("-").append(METADATA_PARENT_TAG).append(" {").append(parent).append("} ");

        msgBuilder.append("-").append(METADATA_KEY_FIELDS_TAG).append(" {");
        if(pkFields!=null){
            for(int i=0; i < pkFields.length; i++){
                msgBuilder.append(pkFields[i]).append(",");
            }
        }
        msgBuilder.append("} ");

        msgBuilder.append("-").append(METADATA_FIELDS_TAG).append(" {");
        // A field whose type code matches none of the five cases gets no entry in the list.
        for(int i=0; i < type.size(); i++){
            switch(type.getFieldType(i).intValue()){
            case MkvFieldType.STR_code:
                msgBuilder.append(type.getFieldName(i)).append(",STR,");
                break;

            case MkvFieldType.REAL_code:
                msgBuilder.append(type.getFieldName(i)).append(",REAL,");
                break;

            case MkvFieldType.INT_code:
                msgBuilder.append(type.getFieldName(i)).append(",INT,");
                break;
            case MkvFieldType.DATE_code:
                msgBuilder.append(type.getFieldName(i)).append(",DATE,");
                break;  
            case MkvFieldType.TIME_code:
                msgBuilder.append(type.getFieldName(i)).append(",TIME,");
                break;
            }
        }
        // TimeStamp is declared as an extra STR field to match the -TimeStamp value that
        // formatDataTrace appends to each sample.
        msgBuilder.append(METADATA_TIMESTAMP_TAG).append(",STR,");
        msgBuilder.append("}");

        // The log file is looked up by the name start used when it created the file, which it does
        // only when logCustomStats is true.
        if(logCustomStats) mkv.getLogManager().getLogFile(MkvCustomStatsManager.CUSTOM_STATS_LOG).add("CustomStat: -" + METADATA_TABLE + " " + msgBuilder); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        sendMessageToDaemon(METADATA_TABLE, msgBuilder.toString(),reportTime);
    }

    /**
     * Produces "-Table {category} -Owner {component}" followed by one "-Name {value}" pair per
     * field of type and a final "-TimeStamp {formatted time}".
     */
    private void formatDataTrace(MkvStatSample statSample){
        msgBuilder.setLength(0);

        msgBuilder.append("-").append(DATA_TABLE_TAG).append(" {").append(category).append("} ");
        msgBuilder.append("-").append(DATA_OWNER_TAG).append(" {").append(component).append("} ");

        for(int i=0; i < type.size(); i++){     

            try{
                switch(type.getFieldType(i).intValue()){
                case MkvFieldType.STR_code:
                    msgBuilder.append("-").append(type.getFieldName(i)).append(" {").append(statSample.supply.getString(i)).append("} ");
                    break;

                case MkvFieldType.REAL_code:
                    msgBuilder.append("-").append(type.getFieldName(i)).append(" {").append(statSample.supply.getDouble(i)).append("} ");
                    break;
                // DATE and TIME values are read from the supply as ints.
                case MkvFieldType.INT_code:
                case MkvFieldType.DATE_code:
                case MkvFieldType.TIME_code:
                    msgBuilder.append("-").append(type.getFieldName(i)).append(" {").append(statSample.supply.getInt(i)).append("} ");
                    break;
                }
            }catch(Exception e){
                if(mkv.checkLog(40)){
                    mkv.log.add(40, "PSH::CustomStats CollectAndReport Exception when formatting MkvSupply, field: " //$NON-NLS-1$
                    		+ type.getFieldName(i), e);
                }
            }
        }

        msgBuilder.append("-").append(METADATA_TIMESTAMP_TAG).append(" {").append(MkvDate.formatTime(statSample.timestamp)).append("}");

        if(logCustomStats) mkv.getLogManager().getLogFile(MkvCustomStatsManager.CUSTOM_STATS_LOG).add("CustomStat: -" + DATA_TABLE + " " + msgBuilder); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        sendMessageToDaemon(DATA_TABLE, msgBuilder.toString(),statSample.reportTime);
    }

    /**
     * reportTime is not final because collectAndReport fills it in with the cycle's time when send
     * left it null.
     */
    private class MkvStatSample{

        private final MkvSupply supply;
        private final long timestamp;
        private String reportTime;

        private MkvStatSample(MkvSupply supply, long timestamp, String reportTime){
            this.supply = supply;
            this.timestamp = timestamp;
            this.reportTime = reportTime;
        }
    }

    /**
     * Both callbacks are empty, so daemon replies and errors have no effect.
     */
    class CustomFunctionListener implements MkvFunctionCallListener {

        public void onError(MkvFunctionCallEvent mkvFunctionCallEvent, byte errCode, String errStr) {

        }

        public void onResult(MkvFunctionCallEvent mkvFunctionCallEvent, MkvSupply result) {

        }
    }

}
