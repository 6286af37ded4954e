/*
 * Records activity seen by a listener on an mkv instance as timestamped text lines for later
 * playback, in up to three log files: slot 0 for local objects, slot 1 for observed (non-local)
 * ones and slot 2 for all. start must run first: it registers the properties, builds the number
 * formatters, opens the files, writes a header and resets the wait clocks. Each event callback
 * then takes a per-thread StringBuilder, starts it with a timestamp, appends one command, and
 * writeEntry routes the line by the object's locality and clears the builder. Most callbacks skip
 * work while paused, which PauseProperty can switch at run time. Chain sizes are kept across calls
 * so chain edits can be replayed. onStop writes a closing line, closes the files and clears that
 * state.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvChainAction;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.enums.MkvMQAction;
import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.events.MkvFunctionCallEvent;
import com.selvolix.mkv.events.MkvMQSubscribeEvent;
import com.selvolix.mkv.events.MkvTransactionCallEvent;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.helper.MkvSupplyUtils;
import com.selvolix.mkv.messagequeue.MkvMQ;
import com.selvolix.mkv.messagequeue.MkvMQSubscribe;
import com.selvolix.mkv.properties.MkvIntProperty;
import com.selvolix.mkv.qos.MkvLogFileQoS;
import com.selvolix.utils.TimestampProvider;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * This class is used to register a listener on mkv and record the data
 * messages.
 */

class Recorder implements GlobalEventListener {
    /**
     * Version number of this recorder library.
     */
    final String version = "3.0.8";
    /**
     * Initial capacity of every message builder; longer messages simply grow the builder.
     */
    static final int bufferSize = 256;
    
	/**
	 * Set by start and read by onStop and writeWait, so start must run before either.
	 */
	private Mkv mkv;
	/**
	 * Time of the last wait line per log slot, in microseconds when realtime is on, else in
	 * milliseconds.
	 */
	private long[] lastTimes;
	/**
	 * Indexed 0 = own, 1 = external, 2 = all; a null slot means that trace is off and every writer
	 * skips it.
	 */
	private MkvLog[] logs;
	/**
	 * Kept in the same order as logs so that onStop can close each file by name.
	 */
	private String[] fileNames;
	/**
	 * Timestamp precision index, read from the usemsecs property.
	 */
	private int timeUnit;
	/**
	 * Set from the drecorderpause property in start, changed by PauseProperty.acceptValue and
	 * cleared in onStop.
	 */
	private boolean paused;
	/**
	 * Real-time timestamps.
	 */
	private boolean realtime;
	/**
	 * Pattern with up to precision optional fraction digits, used for doubles between -1e32 and
	 * 1e32.
	 */
	private DecimalFormat plainFormat;
	/**
	 * Exponent pattern with exactly precision fraction digits, used for doubles outside the plain
	 * range.
	 */
	private DecimalFormat sciFormat;
	/**
	 * Three decimals, used to print realtime gaps in milliseconds from a microsecond count.
	 */
	private DecimalFormat gapFormat;

	/**
	 * Source of the time printed at the start of each line.
	 */
	private TimestampProvider clock;
	/**
	 * Maps chains to their sizes.
	 */
	private HashMap<String,Integer> chainSizes;
	
	/**
	 * Only allocates the three slots; every log stays null until start opens it.
	 */
	public Recorder() {
	    lastTimes = new long[3];
	    logs = new MkvLog[3];
	    fileNames = new String[3];
        clock = new TimestampProvider();
        chainSizes = new HashMap<String,Integer>();
	}

	/**
	 * Activate recording on the given files.
	 * @param mkv the current IonMKV instance
     * @param all name of the log file where all actions are traced
     * @param ext name of the log file where only observed actions are traced
     * @param own name of the log file where only local actions are traced
	 */
	public void start(Mkv mkv, String all, String ext, String own) {
		// Kept so onStop can reach the log manager and writeWait can reach the supply timestamp
		// helper.
		this.mkv = mkv;
		MkvProperties pm = mkv.getProperties();
		MkvLogManager logman = mkv.getLogManager();
		
		// register user properties
		pm.registerProperty(new MkvIntProperty("realtime", 1,
			"Enable realtime setting in traces recorded for playback", 0, 1));
		// Registration bounds precision to 0..15, which caps the digits the formatters below
		// receive.
		pm.registerProperty(new MkvIntProperty("precision", 6,
			"Set decimal precision of values in traces recorded for playback", 0, 15));
        pm.registerProperty(new PauseProperty("drecorderpause", 0,
            "Pause state of recording", 0, 1));
	    int prec = pm.getIntProperty("precision");
	    // Used as an index into timestampLengths, so it must lie in 0..3 or writeTimestamp throws.
	    timeUnit = pm.getIntProperty("usemsecs");
		// Registered with default 1, so realtime gaps are on unless the property is set to 0.
		realtime = pm.getIntProperty("realtime") > 0;
		paused = pm.getIntProperty("drecorderpause") > 0;
		
		// create formatters for double precision
		String[] fmt = { "#.", "0." };
		// Each pass adds one fraction digit to both patterns; for precision 3 this gives "#.###"
		// and "0.000" before the exponent.
		for(int i = 0; i < prec; i++) {
			fmt[0] += '#';
			fmt[1] += "0";
		}
		// Completes the scientific pattern, e.g. "0.000E0" for precision 3.
		fmt[1] += "E0";
		plainFormat = new DecimalFormat(fmt[0]);
		sciFormat = new DecimalFormat(fmt[1]);
		gapFormat = new DecimalFormat("0.000");
		
		// create log files
		MkvLogFileQoS qos = pm.getDefaultLogFileQoS();
		qos.setMaxLogSize(0);
		qos.setLevel(1);
		qos.setThreadIdTraced(false);
        
        // The own, ext, all order fixes slot meanings that writeEntry and writeWait rely on.
        fileNames = new String[] { own, ext, all };
        for(int k = 0; k < 3; k++) {
            // A null or empty name leaves that slot null, so nothing is traced for it.
            if (fileNames[k] != null && fileNames[k].length() != 0)
                logs[k] = logman.createLogFile(fileNames[k], qos, false, true);
            else
                logs[k] = null;
        }
		
        // write header information
        String comp = mkv.getProperties().getComponentName();
        // Header lines start with '#'; the script and now lines below carry timestamps like any
        // other line.
        StringBuilder sb = new StringBuilder(bufferSize);
        sb.append("# Recorder component: J-dreclib " + version);
        sb.append("\n# Recording time precision: ");
        if (realtime)
            sb.append("microsecond");
        else
            sb.append("millisecond");
        sb.append("\n# Recording precision: ");
        if (prec > 0)
            sb.append(prec + " decimal places");
        else
            sb.append("general format");
        sb.append("\n# Recorded component(s): '" + comp + "'\n");
        writeTimestamp(sb);
        // Records the component name and today's date formatted as dd-MM-yyyy.
        sb.append("script {" + comp + " " + new SimpleDateFormat("dd-MM-yyyy").format(new Date()) + "}\n");
        writeTimestamp(sb);
        sb.append("now {" + new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + "}\n");
        // The same header text goes to every log that was opened.
        for(int k = 0; k <= 2; k++) {
            if (logs[k] != null)
                logs[k].add(sb.toString());
        }
        
        // reset timestamps
        if (realtime)
            lastTimes[0] = lastTimes[1] = lastTimes[2] = System.nanoTime()/1000;
        else
            lastTimes[0] = lastTimes[1] = lastTimes[2] = System.currentTimeMillis();
	}
	
	// implement GlobalEventListener

	@Override
	public void onStop() {
		// Closes only files that were opened; if the manager is null, nothing is written or closed
		// but the state below is still reset.
		MkvLogManager logman = mkv.getLogManager();
		if (logman != null) {
            StringBuilder sb = new StringBuilder(bufferSize);
            sb.append("\n# Recording stopped\n");
            for(int k = 0; k <= 2; k++) {
                // The slot is nulled after closing so that any later event skips this file.
                if (logs[k] != null) {
                    logs[k].add(sb.toString());
                    logman.closeLogFile(fileNames[k]);
                    logs[k] = null;
                }
            }
		}
		fileNames = null;
		paused = false;
		// Cleared so that a later start counts chain sizes from zero again.
		chainSizes.clear();
	}

	public void extract(String srcfile, String tgtfile, long stime, long etime) {
	}

	/**
	 * Handles publishing and purging of objects.
	 */
	@Override
	public void onPublish(MkvObject obj, boolean start, boolean download) {
        // No pause check here, so creation and purge lines are written even while paused.
        if (obj == null || !obj.isValid() || obj.isFromSystem())
            return;
        
        // Leftover text from a previous call on this thread is cleared before building.
        StringBuilder sb = (StringBuilder) threadBuffer.get();
        sb.setLength(0);
        boolean own = obj.isLocal();
		MkvObjectType otype = obj.getMkvObjectType();
		// Object types not listed below fall through and write nothing.
		switch (otype.intValue()) {
		case MkvObjectType.RECORD_code:
			writeRecord(own, start, (MkvRecord) obj, sb);
			break;
		case MkvObjectType.VIEW_code:
			writeView(own, start, (MkvView) obj, sb);
			break;
		// Recordsets are handled through the MkvRecord interface.
		case MkvObjectType.RECORDSET_code:
			writeRecordset(own, start, (MkvRecord) obj, sb);
			break;
		case MkvObjectType.PATTERN_code:
			writePattern(own, start, (MkvPattern) obj, sb);
			break;
		case MkvObjectType.CHAIN_code:
			writeChain(own, start, (MkvChain) obj, sb);
			break;
		case MkvObjectType.TYPE_code:
			writeType(own, start, (MkvType) obj, sb);
			break;
		case MkvObjectType.FUNCTION_code:
			writeFunction(own, start, (MkvFunction) obj, sb);
			break;
		}
	}

	/**
	 * Processes entry updates.
	 */
	@Override
	public void onUpdate(MkvRecord rec, MkvSupply sup, boolean snap) {
	    // Snapshot updates pass even while paused; records with a nonzero error code are never
	    // traced.
	    if ((paused && !snap) || !rec.isValid() || rec.getErrorCode() != 0 || rec.isFromSystem())
	        return;
        // parseType strips the queue and @ENT suffixes; the queue flag sends the update down the
        // queue path.
        TypeInfo info = parseType(rec.getType().toString());
        boolean own = rec.isLocal();
	    
        // queue records are traced as queue supplies
        StringBuilder sb = (StringBuilder) threadBuffer.get();
        sb.setLength(0);
	    // Only local queue records are traced here; queue updates seen as a subscriber arrive
	    // through the other onUpdate.
	    if (info.queue) {
	        if (!own)
	            return;
            try {
                // If the supply carries no _Id or _Action field, the id stays empty and the action
                // UNDEFINED, which is traced as "undef".
                String recid = "";
                MkvMQAction act = MkvMQAction.UNDEFINED;
                // fields and indexes are parallel arrays, so indexes[i] is the supply slot of the
                // field named fields[i].
                String[] fields = MkvSupplyUtils.getFields(rec, sup);
                int[] indexes = MkvSupplyUtils.getIndexes(sup);
                
                // extract record identifier and action
                for(int i = 0; i < fields.length; i++) {
                    if (fields[i].equals("_Action"))
                        act = MkvMQAction.get(sup.getInt(indexes[i]));
                    if (fields[i].equals("_Id"))
                        recid = sup.getString(indexes[i]);
                }
                    
                // The queue's type is looked up by the stripped name; a missing type or supply
                // writes no line.
                MkvType type = mkv.getPublishManager().getMkvType(info.name);
                if (type != null && sup != null)
                    writeQueueSupply(act, rec, recid, sup, type);
            } catch(MkvException ex) {
                // writeError discards the partial line and writes an error line instead.
                writeError(ex, sb);
            }
            return;
        }
        
        // write wait gaps in corresponding logs
        for(int k = 0; k <= 2; k++) {
            // A wait line goes to the own log (local) or the external log (observed), plus the all
            // log; writeWait writes it directly and clears sb.
            if (logs[k] != null && (k == 2 || (own ? k == 0 : k == 1)))
                writeWait(k, rec, snap, sb);
        }
        
        try {
            // The timestamp is written after the wait lines because writeWait empties the builder.
            writeTimestamp(sb);
            sb.append("supply {");
            sb.append(rec.getName());
            sb.append("}");
            // A false result means no fields were written or an error line was already written, so
            // the supply line is dropped.
            if (!writeSupply(rec.getMkvType(), sup, sb))
                return;
        } catch(Exception ex) {
            writeError(ex, sb);
            return;
        }
        
        // write message
        writeEntry(own, sb);
	}

	/**
	 * Processes chain updates.
	 */
	@Override
	public void onSupply(MkvChain chain, String record, int pos, MkvChainAction action) {
        // Chain events are traced regardless of the pause flag.
        if (!chain.isValid() || chain.isFromSystem())
            return;
        // Holds the size recorded at the last trace; a chain not yet in the table starts at 0.
        int sz = 0;
        StringBuilder sb = (StringBuilder) threadBuffer.get();
        sb.setLength(0);
        String cname = chain.getName();
        boolean own = chain.isLocal();
        
        // get old chain size
        synchronized(chainSizes) {
            if (chainSizes.containsKey(cname))
                sz = chainSizes.get(cname);
        }
        
        // write desynchronized edits if IDLE
        if (action == MkvChainAction.IDLE) {
            // IDLE only traces growth: with a recorded size of 2 and a current size of 5 it writes
            // cedit on, cappend for elements 2, 3 and 4, then cedit off; no growth writes nothing
            // and leaves the table unchanged.
            int nsz = chain.size();
            if (nsz <= sz)
                return;
            writeTimestamp(sb);
            sb.append("cedit {" + cname + "} on");
            writeEntry(own, sb);
            for(int i = sz; i < nsz; i++) {
                writeTimestamp(sb);
                sb.append("cappend {" + cname + "} {" + chain.get(i) + '}');
                writeEntry(own, sb);
            }
            writeTimestamp(sb);
            // The closing cedit line is written by the writeEntry call at the end, after the table
            // is updated.
            sb.append("cedit {" + cname + "} off");
            sz = nsz;
        // trace basic events if not IDLE
        } else if (action == MkvChainAction.DELETE) {
            writeTimestamp(sb);
            sb.append("cremove {" + cname + "} {" + pos + '}');
            if (sz > 0)
                sz--;
        } else if (action == MkvChainAction.INSERT) {
            writeTimestamp(sb);
            sb.append("cinsert {" + cname + "} {" + pos + "} {" + record + '}');
            sz++;
        } else if (action == MkvChainAction.APPEND) {
            writeTimestamp(sb);
            sb.append("cappend {" + cname + "} {" + record + '}');
            sz++;
        } else if (action == MkvChainAction.RESET) {
            writeTimestamp(sb);
            sb.append("creset {" + cname + '}');
            sz = 0;
        } else
            return;
        
        // update chain size table
        synchronized(chainSizes) {
            // The new size is stored before writing, so the next event on this chain starts from
            // it.
            chainSizes.put(cname, new Integer(sz));
        }
        
        // write message
        writeEntry(own, sb);
	}

	/**
	 * Processes queue updates from subscribers, note that publishers use
	 * onUpdate instead.
	 */
	@Override
	public void onUpdate(MkvMQSubscribeEvent evt) {
	    MkvMQAction act = evt.getAction();
	    String rec = evt.getRecord();
	    MkvRecord qrec = evt.getMessageQueueSubscribe().getMkvRecord();
	    MkvSupply sup = evt.getSupply();
	    // Records from the system or missing records or supplies are not traced.
	    if (qrec != null && sup != null && !qrec.isFromSystem())
	        writeQueueSupply(act, qrec, rec, sup, qrec.getMkvType());
	}
	
	/**
	 * Processes queue updates, used by the onUpdate methods.
	 */
	private void writeQueueSupply(MkvMQAction act, MkvRecord qrec,
		String rec, MkvSupply sup, MkvType type) {
	    // Unlike record updates, queue supplies are not traced while paused, snapshot or not.
	    if (paused || qrec == null || qrec.getErrorCode() != 0)
	        return;
        StringBuilder sb = (StringBuilder) threadBuffer.get();
        sb.setLength(0);
	    boolean own = qrec.isLocal();
	    String qact = "";
	    // Maps the queue action to its trace keyword; any other code returns without writing.
	    switch(act.intValue()) {
	    case MkvMQAction.ADD_code:
	        qact = "add";
	        break;
	    case MkvMQAction.DELETE_code:
	        qact = "delete";
	        break;
	    case MkvMQAction.KILL_code:
	        qact = "kill";
	        break;
	    case MkvMQAction.REWRITE_code:
	        qact = "update";
	        break;
	    case MkvMQAction.BATCHSTART_code:
	        qact = "begin";
	        break;
	    case MkvMQAction.BATCHEND_code:
	        qact = "end";
	        break;
	    case MkvMQAction.USER_code:
	        qact = "user";
	        break;
	    case MkvMQAction.UNDEFINED_code:
	        qact = "undef";
	        break;
	    default:
	        return;
	    }
	    
        // Queue supplies are never snapshots, so a wait line is written for each matching log.
        for(int k = 0; k <= 2; k++) {
            if (logs[k] != null && (k == 2 || (own ? k == 0 : k == 1)))
                writeWait(k, qrec, false, sb);
        }
        
        writeTimestamp(sb);
	    sb.append("qsupply {" + qrec.getName() + "} " + qact + " {" + rec + "}");
        // Without any written field, the qsupply line is dropped.
        if (!writeSupply(type, sup, sb))
            return;
        
        // write message
        writeEntry(own, sb);
	}

	/**
	 * Handles function call messages.
	 */
	@Override
	public void onFunCall(MkvFunctionCallEvent evt, String remote) {
	    if (paused)
	        return;
		MkvFunction fun = evt.getFunction();
		MkvSupply sup = evt.getArgs();
		// Calls without a function or arguments, or on system functions, are not traced.
		if (fun == null || sup == null || fun.isFromSystem())
		    return;

		// trace supply messages sent to other component(s)
        StringBuilder sb = (StringBuilder) threadBuffer.get();
        sb.setLength(0);
        writeTimestamp(sb);
        // The call id is written in both the first and the third braces, followed by the function
        // name and its typed arguments.
        sb.append("event {" + evt.getId() + "} {" + remote + "} {" + evt.getId() + "} vcall {" + fun.getName() + "}");
        // Supply fields are walked from firstIndex through nextIndex until a negative index ends
        // the walk.
        for(int i = sup.firstIndex(); i >= 0; i = sup.nextIndex(i)) {
            try {
                writeTypedValue(sup.getType(i), sup.getObject(i), sb);
            } catch(MkvException ex) {
                // A failing argument drops the whole call line, writes an error line, and skips
                // the remaining arguments.
                writeError(ex, sb);
                return;
            }
        }
        writeEntry(evt.getFunction().isLocal(), sb);
	}

	/**
	 * Handles function call result messages.
	 */
	@Override
	public void onResult(MkvFunctionCallEvent evt, String remote, MkvSupply res) {
        if (paused)
            return;
		MkvFunction fun = evt.getFunction();
        if (fun == null || fun.isFromSystem())
            return;
		
		// write result supply
        StringBuilder sb = (StringBuilder) threadBuffer.get();
        sb.setLength(0);
        writeTimestamp(sb);
        // Result values follow the fresult send keywords in the same typed form as call arguments.
        sb.append("event {" + evt.getId() + "} {" + remote + "} {" + evt.getId() + "} fresult send");
        for(int i = res.firstIndex(); i >= 0; i = res.nextIndex(i)) {
            try {
                writeTypedValue(res.getType(i), res.getObject(i), sb);
            } catch(Exception ex) {
                writeError(ex, sb);
                return;
            }
        }
        writeEntry(fun.isLocal(), sb);
	}

	/**
	 * Handles errors in response to function call sent to other
	 * component(s).
	 */
	@Override
	public void onError(MkvFunctionCallEvent evt, String remote, byte ecode, String error) {
        if (paused)
            return;
		MkvFunction fun = evt.getFunction();
        if (fun == null || fun.isFromSystem())
            return;
        
		// write error supply
        StringBuilder sb = (StringBuilder) threadBuffer.get();
        sb.setLength(0);
        writeTimestamp(sb);
        // Errors are written with the numeric code and the message text.
        sb.append("event {" + evt.getId() + "} {" + remote + "} {" + evt.getId() + "} fresult ");
        sb.append("esend {" + ecode + "} {" + error + "}");
        writeEntry(fun.isLocal(), sb);
	}

	/**
	 * Handles transaction calls.
	 */
    @Override
    public void onCall(MkvTransactionCallEvent evt, String remote) {
        if (paused)
            return;
        MkvRecord rec = evt.getRecord();
        if (rec == null || rec.isFromSystem())
            return;
        MkvSupply sup = evt.getSupply();
        if (sup == null)
            return;
        
        // write message
        StringBuilder sb = (StringBuilder) threadBuffer.get();
        sb.setLength(0);
        writeTimestamp(sb);
        sb.append("event {" + evt.getId() + "} {" + remote + "} {");
        // Transaction lines name the record and then list each supplied value with its type.
        sb.append(evt.getId() + "} transact {" + rec.getName() + '}');
        for(int i = sup.firstIndex(); i >= 0; i = sup.nextIndex(i)) {
            try {
                writeTypedValue(sup.getType(i), sup.getObject(i), sb);
            } catch(Exception ex) {
                writeError(ex, sb);
                return;
            }
        }
        writeEntry(rec.isLocal(), sb);
    }

    /**
     * Handles transaction results.
     */
    @Override
    public void onResult(MkvTransactionCallEvent evt, String remote, byte rcode, String rmsg) {
        if (paused)
            return;
        MkvRecord rec = evt.getRecord();
        if (rec == null || rec.isFromSystem())
            return;
        
        // write message
        StringBuilder sb = (StringBuilder) threadBuffer.get();
        sb.setLength(0);
        writeTimestamp(sb);
        sb.append("event {" + evt.getId() + "} {" + remote + "} {" + evt.getId());
        // The result code and message close the transaction result line.
        sb.append("} tresult send {" + rcode + "} {" + rmsg + '}');
        writeEntry(rec.isLocal(), sb);
    }

	/**
     * Timestamp lengths for all timestamp precisions.
     */
    private static final int[] timestampLengths = new int[] { 11, 12, 13, 15 };
    /**
     * Shared scratch buffer with room for the longest timestamp (15 characters); it is reused by
     * every thread, hence the lock in writeTimestamp.
     */
    private char[] stampBuffer = new char[] {
        '0', '0', ':', '0', '0', ':', '0', '0', ':', '0', '0', '0', '0', '0', '0' };
	
    /**
     * Formats the current time at precision timeUnit into stampBuffer, appends the first 11, 12,
     * 13 or 15 characters matching that precision, then a space.
     */
    private void writeTimestamp(StringBuilder sb) {
        synchronized(stampBuffer) {
            LogWriterFactory.formatTime(clock.now(), stampBuffer, timeUnit);
            sb.append(stampBuffer, 0, timestampLengths[timeUnit]);
        }
        sb.append(' ');
    }
    
    /**
     * Synchronized so that reading and replacing lastTimes[k] happen together; e.g. with realtime
     * on, a previous 1,000,000 µs and now 1,002,500 µs, it returns 2500.
     */
    private synchronized long nextGap(int k) {
        // add real-time or millisecond gap to the current line
        long tm;
        if (realtime)
            tm = System.nanoTime()/1000;
        else
            tm = System.currentTimeMillis();
        long gap = tm - lastTimes[k];
        lastTimes[k] = tm;
        return gap;
    }
    
    /**
     * Writes its own complete line straight to logs[k] and clears sb; snapshots write no wait
     * line.
     */
    private void writeWait(int k, MkvRecord rec, boolean snap, StringBuilder sb) {
        if (snap)
            return;
        
        // add real-time or millisecond gap to the current line
        long sgap = nextGap(k);
        String gap;
        if (realtime)
            gap = gapFormat.format(sgap/1000.0);
        else
            gap = "" + sgap;
        
        writeTimestamp(sb);
        // A record gives an owait line with its origin, the gap and its last update time; without
        // a record, realtime writes busy and otherwise wait.
        if (rec != null) {
            sb.append("owait {");
            sb.append(rec.getOrig() + "} {");
            sb.append(gap + "} {");
            // Converts the record's last update stamp through the supply timestamp helper of this
            // mkv instance.
            sb.append(PrivateMkvProxy.getMkvSupplyTimeStamp(mkv).toMUTS(rec.getLastTStamp()) + "}");
        } else if (realtime)
            sb.append("busy {" + gap + "}");
        else
            sb.append("wait {" + gap + "}");
        
        // write message
        sb.append('\n');
        logs[k].add(sb.toString());
        sb.setLength(0);
    }
    
    public static void printLine(String m) {
        System.out.println(m);
    }
    
    /**
     * Appends the newline and routes the line: slot 2 always, slot 0 when own is true, slot 1
     * otherwise, so own=false reaches logs 1 and 2; the builder is then cleared for reuse.
     */
    private void writeEntry(boolean own, StringBuilder sb) {
        sb.append('\n');
        for(int k = 0; k <= 2; k++) {
            if (logs[k] != null && (k == 2 || (own ? k == 0 : k == 1)))
                logs[k].add(sb.toString());
        }
        sb.setLength(0);
    }
	
	/**
	 * Contains information about types decoded from type names, e.g. @ENT suffixes.
	 */
	private class TypeInfo {
	    public String name = "";
	    /**
	     * True when the type name ends with :QUEUE or :QUEUE@ENT.
	     */
	    public boolean queue = false;

        public TypeInfo() {
        }
	}
	
	/**
	 * Strips at most one suffix: "PX:QUEUE@ENT" gives PX as a queue, "PX:QUEUE" gives PX as a
	 * queue, and "PX@ENT" gives PX as a plain type.
	 */
	private TypeInfo parseType(String type) {
	    TypeInfo info = new TypeInfo();
        int len = type.length();
        // The longer suffix is tested first, since a name ending in :QUEUE@ENT does not end with
        // :QUEUE.
        if (type.endsWith(":QUEUE@ENT") ) {
            info.queue = true;
            len -= 10;
        } else if (type.endsWith(":QUEUE")) {
            info.queue = true;
            len -= 6;
        } else {
            if (type.endsWith("@ENT"))
                len -= 4;
        }
        info.name = type.substring(0, len);
        return info;
	}
	
	/**
	 * Writes purge messages.
	 */
	private void writePurge(boolean own, String type, String name, StringBuilder sb) {
	    // Purge lines take the form "purge <kind> {name}".
	    writeTimestamp(sb);
	    sb.append("purge ");
	    sb.append(type);
	    sb.append(" {");
	    sb.append(name);
	    sb.append("}");
	    writeEntry(own, sb);
	}
	
	/**
	 * Writes type creation messages.
	 */
	private void writeType(boolean own, boolean start, MkvType type, StringBuilder sb) {
		// Queue types are neither created nor purged in the trace.
		TypeInfo t = parseType(type.getName());
	    if (t.queue)
	        return;
	    
		if (!start) {
		    writePurge(own, "type", t.name, sb);
		    return;
		}

		// write type message
		writeTimestamp(sb);
		sb.append("type {");
		sb.append(t.name);
		sb.append("}");
		// Each field is written as its braced name followed by its type name.
		for(int i = 0; i < type.size(); i++) {
			sb.append(" {");
			sb.append(type.getFieldName(i));
			sb.append("} ");
			sb.append(type.getFieldType(i).toString());
		}
		writeEntry(own, sb);
	}

	/**
	 * Writes view creation messages.
	 */
	private void writeView(boolean own, boolean start, MkvView view, StringBuilder sb) {
        // Purges use the view name; creation lists the braced field names without types.
        if (!start) {
            writePurge(own, "view", view.getName(), sb);
            return;
        }
        
		// write view message
		writeTimestamp(sb);
		sb.append("view {");
		sb.append(view.getName());
		sb.append("}");
		for(int i = 0; i < view.size(); i++) {
			sb.append(" {");
			sb.append(view.getFieldName(i));
			sb.append("}");
		}
		writeEntry(own, sb);
	}

	/**
	 * Writes record creation messages.
	 */
	private void writeRecord(boolean own, boolean start, MkvRecord rec, StringBuilder sb) {
        // Records without a type object trace neither creation nor purge.
        MkvType type = rec.getMkvType();
        if (type == null)
            return;
	    TypeInfo t = parseType(type.getName());
        if (!start) {
            // Queue records are purged and created with the queue keyword instead of record.
            writePurge(own, t.queue ? "queue" : "record", rec.getName(), sb);
            return;
        }

        // write queue or record message
		writeTimestamp(sb);
		if (t.queue)
		    sb.append("queue {");
		else
		    sb.append("record {");
		sb.append(rec.getName());
		sb.append("} {");
		sb.append(t.name);
		sb.append("}");
		writeEntry(own, sb);
	}

	/**
	 * Writes recordset creation messages.
	 */
	private void writeRecordset(boolean own, boolean start, MkvRecord recset, StringBuilder sb) {
        // Recordsets without a type object are skipped in both directions.
        MkvType type = recset.getMkvType();
        if (type == null)
            return;
        TypeInfo t = parseType(type.getName());
        if (!start) {
            writePurge(own, "recordset", recset.getName(), sb);
            return;
        }

        // write recordset message
        writeTimestamp(sb);
        sb.append("recordset {");
        sb.append(recset.getName());
        sb.append("} {");
        sb.append(t.name);
        sb.append("}");
        writeEntry(own, sb);
	}

	/**
	 * Writes pattern message.
	 */
	private void writePattern(boolean own, boolean start, MkvPattern pat, StringBuilder sb) {
        // Purge happens before the type name is parsed, since only creation needs it.
        MkvType type = pat.getMkvType();
        if (type == null)
            return;
        if (!start) {
            writePurge(own, "pattern", pat.getName(), sb);
            return;
        }
        TypeInfo t = parseType(type.getName());
        
		// write pattern message
        writeTimestamp(sb);
		sb.append("pattern {");
		sb.append(pat.getName());
		sb.append("} {");
		sb.append(t.name);
		sb.append("}");
		writeEntry(own, sb);
	}

	/**
	 * Writes chain creation messages.
	 */
	private void writeChain(boolean own, boolean start, MkvChain chain, StringBuilder sb) {
        // The chain's type comes as a string and is stripped of its suffixes before writing.
        String type = chain.getType();
        if (type == null)
            return;
        if (!start) {
            writePurge(own, "chain", chain.getName(), sb);
            return;
        }
        TypeInfo t = parseType(type);

        // write chain definition
        writeTimestamp(sb);
        sb.append("chain {");
        sb.append(chain.getName());
        sb.append("} {");
        sb.append(t.name);
        sb.append("}");
        writeEntry(own, sb);
	}

	/**
	 * Writes function creation messages.
	 */
	private void writeFunction(boolean own, boolean start, MkvFunction func, StringBuilder sb) {
        // The timestamp is written before branching so that both the purge line and the definition
        // line carry it.
        writeTimestamp(sb);
        if (!start) {
            sb.append("event purge function {");
            sb.append(func.getName());
            sb.append("}");
            writeEntry(own, sb);
            return;
        }

		// write function message
		sb.append("event function {");
		sb.append(func.getName());
		sb.append("} {");
		// Return type first, then each argument as a braced name and a braced type.
		sb.append(func.getRetType());
		sb.append("}");
		int na = func.getArgNum();
		for(int i = 0; i < na; i++) {
			sb.append(" {");
			sb.append(func.getArgName(i));
			sb.append("} {");
			sb.append(func.getArgType(i));
			sb.append("}");
		}
        writeEntry(own, sb);
	}
	
	/**
	 * Escapes a string for the trace format.
	 * 
	 * Methodology:
	 * - '\' => "\\"
	 * - '"' => "\""
	 * - '[' => "\["
	 * - '$' => "\$"
	 * - (space)..'~' and tab => unchanged
	 * - null characters => dropped
	 * - all other characters => printed in octal format: \nnn (at least 3 digits)
	 */
	private String escape(String s)  {
        // For example a newline (10) has octal "12" and becomes \012; é (233) has octal "351" and
        // gets no padding.
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == '\"' || c == '[' || c == '$') {
                sb.append("\\" + c);
            } else if (c >= 32 && c <= '~' || c == '\t') {
                sb.append(c);
            } else if (c > 0) {
                String oct = Integer.toOctalString(c);
                sb.append("\\");
                // padding
                int len = oct.length();
                if (len == 1)
                    sb.append("00");
                else if (len == 2)
                    sb.append("0");
                sb.append(oct);
            }
        }
        return sb.toString();
    }
	
    /**
     * Class to keep track of pause state.
     */
    private class PauseProperty extends MkvIntProperty {

        /**
         * Registered in start with range 0..1 and default 0.
         */
        public PauseProperty(String name, int def, String description,
                int min_value, int max_value) {
            super(name, def, description, min_value, max_value);
        }
        
        /**
         * Accepts only whole numbers 0 or 1; anything else, including text that does not parse, is
         * refused and leaves the pause state unchanged.
         */
        @Override
        public boolean acceptValue(String val) {
            int v = 0;
            try {
                v = Integer.parseInt(val);
            } catch(Exception e) {
                return false;
            }
            if (v < 0 || v > 1)
                return false;
            
            // Switching pause here takes effect on the next event without calling start again.
            paused = v == 1;
            return true;
        }
    }
    
    /**
     * This is a buffer for building messages. It keeps one
     * StringBuilder per thread, since constructing messages is allowed in
     * multiple threads.
     */
    private final static ThreadLocal threadBuffer = new ThreadLocal() {
        // Called once per thread on its first get, so each thread builds messages in its own
        // builder.
        @Override
        protected synchronized Object initialValue() {
            return new StringBuilder(bufferSize);
        }
    };
    
    /**
     * This callback handles additional subscribe information.
     */
    @Override
    public void onSubscribe(boolean own, String peer, MkvObject obj, int[] fields,
        boolean start) {
        
        // Unsubscribe, chain subscribe and subscribe lines all name the peer and the object.
        if (paused || obj == null || obj.isFromSystem())
            return;
        
        StringBuilder sb = (StringBuilder) threadBuffer.get();
        sb.setLength(0);
        writeTimestamp(sb);

        if (!start) {
            // trace unsubscribe
            sb.append("event unsubscribe {");
            sb.append(peer);
            sb.append("} {");
            sb.append(obj.getName());
            sb.append('}');
            
        } else {
            // Chain subscriptions carry no field list.
            if (obj.getMkvObjectType() == MkvObjectType.CHAIN) {
                // trace chain subscribe with peer and chain name
                sb.append("event csubscribe {");
                sb.append(peer);
                sb.append("} {");
                sb.append(obj.getName());
                sb.append('}');
                
            } else {
                // trace subscribe with peer, record (or pattern) name,
                // and field names
                sb.append("event subscribe {");
                sb.append(peer);
                sb.append("} {");
                sb.append(obj.getName());
                
                MkvType t;
                try {
                    // A non-record object is handled as a pattern; if getting the type fails, an
                    // error text is appended to the partial line, which is written to the own and
                    // all logs.
                    t = obj.getMkvObjectType() == MkvObjectType.RECORD ?
                        ((MkvRecord)obj).getMkvType() : ((MkvPattern)obj).getMkvType();
                } catch(Exception e) {
                    sb.append("error {failed to get type object for " + obj.getName() + "}");
                    writeEntry(true, sb);
                    return;
                }
                // fields holds type field indexes; each pass closes the previous brace and opens
                // the next, so fields {0, 2} give "{name} {f0} {f2}".
                for(int i = 0; i < fields.length; i++) {
                    sb.append("} {");
                    sb.append(t.getFieldName(fields[i]));
                }
                sb.append('}');
            }
        }
        writeEntry(own, sb);
    }
    
    /**
     * This callback handles new queue subscriptions.
     */
    @Override
    public void onQueueSubscribe(boolean own, String peer, MkvMQSubscribe sub, boolean start) {
        // trace queue subscribe with peer and queue name
        if (paused)
            return;
        StringBuilder sb = (StringBuilder) threadBuffer.get();
        sb.setLength(0);
        writeTimestamp(sb);
        // Both queue unsubscribe and subscribe carry the peer and the queue name.
        if (!start)
            sb.append("event unsubscribe {");
        else
            sb.append("event qsubscribe {");
        sb.append(peer);
        sb.append("} {");
        sb.append(sub.getName());
        sb.append('}');
        writeEntry(own, sb);
    }
    
    /**
     * This callback is trigged by any publisher startup.
     */
    @Override
    public void onPublishStart() {
        // A publisher start writes "pedit off" and is always routed as own.
        if (paused)
            return;
        StringBuilder sb = (StringBuilder) threadBuffer.get();
        sb.setLength(0);
        writeTimestamp(sb);
        sb.append("pedit off");
        writeEntry(true, sb);
    }
    
    /**
     * This callback is trigged by any publisher stop.
     */
    @Override
    public void onPublishStop() {
        // A publisher stop writes "pedit on", the mirror of onPublishStart.
        if (paused)
            return;
        StringBuilder sb = (StringBuilder) threadBuffer.get();
        sb.setLength(0);
        writeTimestamp(sb);
        sb.append("pedit on");
        writeEntry(true, sb);
    }
    
    @Override
    public void onQueueFlush(MkvMQ queue) {
        if (paused)
            return;
        StringBuilder sb = (StringBuilder) threadBuffer.get();
        sb.setLength(0);
        // Queue flushes are always routed to the own and all logs.
        writeTimestamp(sb);
        sb.append("qflush {");
        sb.append(queue.getName());
        sb.append('}');
        writeEntry(true, sb);
    }
    
    @Override
    public void onQueueClose(MkvMQ queue, int timeout) {
        if (paused)
            return;
        StringBuilder sb = (StringBuilder) threadBuffer.get();
        sb.setLength(0);
        // The close line carries the queue name and the timeout value as given.
        writeTimestamp(sb);
        sb.append("qclose {");
        sb.append(queue.getName());
        sb.append("} {");
        sb.append(timeout);
        sb.append('}');
        writeEntry(true, sb);
    }
    
    /**
     * Stringify a field as its value followed by its type.
     */
    private void writeTypedValue(MkvFieldType typ, Object val, StringBuilder sb) {
        // Produces " {value} TYPE", e.g. " {5} INT" for an integer field.
        sb.append(' ');
        writeValue(typ, val, sb);
        sb.append(' ');
        sb.append(typ.toString());
    }

    /**
     * Stringify a typed value.
     */
    private void writeValue(MkvFieldType typ, Object val, StringBuilder sb) {
        switch(typ.intValue()) {
        case MkvFieldType.INT_code:
        case MkvFieldType.DATE_code:
        case MkvFieldType.TIME_code:
            // val must be an Integer for these types and a Double for REAL. STR is printed as an
            // escaped, quoted string, and any other type prints empty braces.
            sb.append("{" + (Integer)val + "}");
            break;
        case MkvFieldType.STR_code:
            // Strings go in double quotes instead of braces, escaped so quotes, backslashes, '['
            // and '$' survive.
            sb.append('"' + escape(val.toString()) + '"');
            break;
        case MkvFieldType.REAL_code:
            // NaN fails both range comparisons, and so do infinities, so they fall through to the
            // tests below; large finite values end in the exponent form, e.g. 1e40 at precision 3
            // prints {1.000E40}.
            Double d = (Double)val;

            // print decimal format to ensure fixed number of digits after period
            if (d > -1e32 && d < 1e32)
                sb.append("{" + plainFormat.format(d) + "}");
            
            // write special values NaN, Inf and -Inf
            else if (d.isNaN())
                sb.append("{NaN}");
            else if (d.isInfinite()) {
                if (d < 0)
                    sb.append("{-Inf}");
                else
                    sb.append("{Inf}");
                
            // use exponential notation if too large or small
            } else
                sb.append("{" + sciFormat.format(d) + "}");
            break;
        default:
            // Types without a case print empty braces so the line keeps its shape.
            sb.append("{}");
        }
    }
    
    /**
     * Write all fields with names from a record update. The type parameter
     * is used to access field names.
     * @return true if any fields were written
     */
    private boolean writeSupply(MkvType type, MkvSupply sup, StringBuilder sb) {
        // A null type writes nothing and returns false.
        if (type == null)
            return false;
        // The starting length lets the result tell whether any field was appended.
        int len = sb.length();
        try {
            int i = sup.firstIndex();
            if (i < 0)
                return false;
            int max = type.size();
            // Fields at or past the type's size end the walk, so any later supply fields are not
            // written.
            while(i >= 0 && i < max) {
                sb.append(" {");
                sb.append(type.getFieldName(i));
                sb.append("} ");
                writeValue(sup.getType(i), sup.getObject(i), sb);
                i = sup.nextIndex(i);
            }
        } catch(Exception e) {
            // The error replaces the whole partial line, and false tells the caller to write
            // nothing more.
            writeError(e, sb);
            return false;
        }
        return sb.length() > len;
    }
    
    /**
     * Writes a catch-all message for internal recorder errors.
     */
    private void writeError(Exception e, StringBuilder sb) {
        // Any partial message is discarded, and the error line goes to the own and all logs.
        sb.setLength(0);
        writeTimestamp(sb);
        sb.append("error {" + e + "}");
        writeEntry(true, sb);
    }
}
