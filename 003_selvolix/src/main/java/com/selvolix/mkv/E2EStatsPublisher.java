/*
 * Publishes end-to-end latency figures in two ways. createStatsTable defines a nineteen-field
 * custom type and a stats table, keyed by Component and From and extended over components, whose
 * producer turns each delay probe into one row per collection run. The class is also a record sink
 * for the ST_PROBE topic. Subscribe and unsubscribe calls keep a set of client names, each
 * subscriber receives an empty snapshot, and publish pushes a probe record to every current
 * subscriber over the CS connection. The client set is guarded by this object's monitor.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.events.MkvCustomStatsListener;
import com.selvolix.mkv.helper.MkvSupplyBuilder;
import com.selvolix.registry.DelayMonitor;
import com.selvolix.registry.RecordSink;
import com.selvolix.utils.MkvDate;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;

class E2EStatsPublisher
    implements RecordSink
{

    private final Mkv mkv;
    private static final String PROBE_TOPIC = "ST_PROBE";
    
    private HashSet clients = new HashSet();
    private final MkvLog log;
    /**
     * Both this field and statsType stay null until createStatsTable succeeds, so produceStats
     * depends on that call having completed first.
     */
    private MkvSupplyBuilder supplyBuilder = null;
    private E2EStatsProducer statsListener = null;
    MkvType statsType;

    public E2EStatsPublisher(Mkv mkv)
    {
        this.mkv = mkv;
        this.log = mkv.getLogManager().getLogFile("PSH");;
    }

    class E2EStatsProducer implements MkvCustomStatsListener {
    	 /**
    	  * Runs once per stats collection and visits every connection. Each probe that has samples
    	  * yields one row and is then reset, so the next row covers only new samples.
    	  */
    	 @Override
    	 public void produceStats(MkvCustomStatsTable table)
    	 {
    		 // gathering stats for all streams type 'components'
    		 MkvConnection[] conns = mkv.getPlatform().getConnectionManager().getConnections();
			
			for (int i = 0; i < conns.length ; i++) 
			{
				MkvConnection conn = conns[i];
				DelayMonitor[]  probes = null;
				
				// on registration connection the monitor is on mkv itself
				if (conn.isRegistration())
				{
					probes =  mkv.getPlatform().getDelayMonitors();
				}
				else
				{
					probes = conn.getProbes();
				}
				for (int j = 0; j < probes.length ; j++) 
				{
    			  DelayMonitor probe = probes[j];
    			  
    			  // ignore entries with no samples
    			  if (!probes[j].hasSamples()) 
                  {
                      // reset other stats
                      probe.reset();
                      continue;
                  }
                  // The builder is shared across rows. Clearing it stops fields such as the RTT
                  // values of a previous probe from showing up on a probe that has no round trips.
                  supplyBuilder.clear();
                  supplyBuilder.setField(statsType.getFieldIndex( "Component" ), mkv.getProperties().getComponentName());
                  supplyBuilder.setField(statsType.getFieldIndex( "To" ), probe.getDestination());
                  // Averages must be computed before the getters below read them.
                  probe.computeAverages();
                  supplyBuilder.setField( "From", probe.getOriginator());
                  if (probe.getSampleCount()>0)
                  {
                      supplyBuilder.setField( "Delay", probe.getAvgDelay());
                      supplyBuilder.setField( "DelayMin", probe.getMinDelay());
                      supplyBuilder.setField( "DelayMax", probe.getMaxDelay());
                      supplyBuilder.setField( "DelayMaxTime", MkvDate.formatTime(probe.getMaxDelayTime()));
                      supplyBuilder.setField( "DelayAdjusted", probe.getAvgAdjustedDelay());
                      supplyBuilder.setField( "DelayMaxAdjusted", probe.getMaxAdjustedDelay());
                      supplyBuilder.setField( "DelayBaseline", probe.getBaseDelay());
                      // Updates counts both samples and snapshots, so 8 samples and 2 snapshots
                      // give 10.
                      supplyBuilder.setField( "Updates", probe.getSampleCount()+probe.getSnapshotCount());
                      supplyBuilder.setField( "TotUpdates", probe.getUpdateCount());
                  }
                  if (probe.getRoundTripCount()>0)
                  {
                      supplyBuilder.setField("RTTDelayMin", probe.getMinRoundTrip());
                      supplyBuilder.setField("RTTDelayMax", probe.getMaxRoundTrip());
                      supplyBuilder.setField("RTTDelayMaxTime", MkvDate.formatTime(probe.getMaxRoundTripTime()));
                      supplyBuilder.setField("RTTDelay", probe.getAvgRoundTrip());
                      supplyBuilder.setField("RTTUpdates", probe.getRoundTripCount());
                      supplyBuilder.setField("RTTTotUpdates", probe.getRoundTripWeight());
                  }
                  supplyBuilder.setField("Snapshots", probe.getSnapshotCount());
                  table.send(supplyBuilder.getSupply(), -1);
                  probe.reset();                			  
				}
			}
    	 }
    	
    }
    
    public void createStatsTable()
    {
    	try {
	    	// Names and types are matched by position, 19 of each, so Component is STR, Updates
	    	// INT, TotUpdates REAL and Snapshots INT. Adding a field means adding to both arrays
	    	// at the same index.
	    	statsType = new MkvType (mkv,
	                "customTypeE2EStatsExtend",
	                new String    [] { "Component", "From", "To", 										// components string fields
	        						  "Delay", "DelayMin", "DelayMax", "DelayMaxTime", "DelayAdjusted",
	        						  "DelayMaxAdjusted", "DelayBaseline", "Updates", "TotUpdates",		//	one way latency measurement
	        						  "RTTDelay", "RTTDelayMin", "RTTDelayMax", "RTTDelayMaxTime", "RTTUpdates",
	        						  "RTTTotUpdates", "Snapshots"},
	                new MkvFieldType [] 
	                		{ MkvFieldType.STR, MkvFieldType.STR, MkvFieldType.STR, 
									MkvFieldType.REAL, MkvFieldType.REAL, MkvFieldType.REAL, MkvFieldType.STR, MkvFieldType.REAL,
									MkvFieldType.REAL, MkvFieldType.REAL, MkvFieldType.INT, MkvFieldType.REAL,
									MkvFieldType.REAL, MkvFieldType.REAL, MkvFieldType.REAL, MkvFieldType.STR, MkvFieldType.INT,
									MkvFieldType.REAL, MkvFieldType.INT
							});
	    	
	    	
	    	 supplyBuilder = new MkvSupplyBuilder(statsType);
	         
	         statsListener = new E2EStatsProducer();
	         // The producer is attached when the table is created, and the key fields Component
	         // and From are then added to the components extension.
	         MkvTable justCreated = PrivateMkvProxy.createTable(mkv, "E2EDLY Stats", statsType, statsListener);
	    	justCreated.extendTable("components")
	    	.addKeyFields(new String [] {"Component", "From"});
	
    	}
    	catch(Exception e) {
    		// A failure here leaves supplyBuilder and statsType unset, and it is logged only when
    		// that log level is enabled.
    		if (mkv.isLogEnabled(100))
        		log.add("Unable to initialize the E2E Custom Stats table", e);
    	}
    
    }
    
    @Override
    public void sendBytes(int action, byte[] record) {}

    @Override
    public void sendInt(String sender, int flowType)
    {
        // Flow type 1 subscribes the sender and sends it an empty snapshot, 2 unsubscribes it, and
        // 3 resends the snapshot without subscribing. Other values are ignored.
        switch(flowType)
        {
        case 1:
            // Because clients is a set, subscribing the same name twice keeps a single entry.
            synchronized (this) { this.clients.add(sender); }
            sendProbeTo(sender);
            break;

        case 2:
            synchronized (this) { this.clients.remove(sender); }
            break;

        case 3:
        	sendProbeTo(sender);
            break;
        }
    }

    @Override
    public void sendString(String fromname) {}

    @Override
    public void sendBytesWithOffset(int action, int offset, byte[]record) {}

    /**
     * Returns false when there is no CS connection or a write fails. A failed write also flags the
     * connection as broken through onConnectionBroken.
     */
    private boolean sendProbeTo(String dest)
    {
        MkvConnection cs_conn = mkv.getPlatform().getConnectionManager().getCsConnection();
        if (cs_conn==null) return false;

        try
        {
            // empty snapshot: begin and end only
            cs_conn.sendTableUpdate(dest, 4,
                                    1, PROBE_TOPIC, null);

            cs_conn.sendTableUpdate(dest, 5,
                                    1, PROBE_TOPIC, null);

            return true;
        }
        catch (IOException e)
        {
            cs_conn.onConnectionBroken(e);
            return false;
        }
    }

    /**
     * Holding this monitor keeps the client set from changing while it is iterated.
     */
    public synchronized void publish(byte[] rec)
    {
        MkvConnection cs_conn = mkv.getPlatform().getConnectionManager().getCsConnection();
        if (cs_conn==null) return;

        Iterator it = this.clients.iterator();
        while (it.hasNext())
        {
            String dest = (String)it.next();
            try
            {                        
                cs_conn.sendTableUpdate(dest, 1, 
                                        1, PROBE_TOPIC,
                                        rec);
            }
            catch (IOException ioe)
            {
                // A failed send flags the connection as broken, but the loop still tries the
                // remaining clients.
                cs_conn.onConnectionBroken(ioe);
            }
        }
    }

    public synchronized void reset()
    {
    }

}
