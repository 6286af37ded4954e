/*
 * Records this component's middleware activity as timed text command lines in up to three trace
 * files meant for later playback: one for locally owned objects, one for remote ones, and one that
 * gets every line. start must run before any callback, because it stores mkv, opens the files,
 * builds the number formats and sets the per-trace base times. Each callback formats its event
 * into a per-thread StringBuilder, prefixes it with the clock time, and hands it to flush, which
 * routes it by ownership. Record and queue supplies are preceded by a gap line giving the time
 * since that trace's previous supply. A property-driven pause flag makes most callbacks return
 * early, and onStop writes a closing line, closes the files and resets the pause and chain state.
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
import com.selvolix.utils.MkvLocalNanoTime;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

class DRecorder implements GlobalEventListener {

	// String to be printed at the starting of each trace
    final String version = "3.0.8";

    // length of a line recorded
    static final int LINE_LENGTH = 256;

    private Mkv mkv;

    /**
     * Time of the previous supply for each of the three traces: microseconds when realtime is on,
     * milliseconds otherwise, so supplyGap can subtract in matching units.
     */
    private long[] dur;

    /**
     * Trace writers indexed 0 = own (local objects), 1 = external (remote objects), 2 = all; an
     * entry stays null when no file name was given, and every writer checks for that.
     */
    private MkvLog[] log;

    /**
     * Kept so onStop can close each file by the same name it was created with.
     */
    private String[] fnames;

    /**
     * Read from the "usemsecs" property; it indexes dateBufferLength, so it must be 0 to 3.
     */
    private int usemsecs;

    /**
     * Set at start and by DRecorderPauseProperty.acceptValue, and cleared by onStop.
     */
    private boolean pauseRec;

    private boolean realtime;

    private DecimalFormat fmtReal;

    private DecimalFormat fmtExp;

    private DecimalFormat gap_fmt;

    private MkvLocalNanoTime nanoTimer;

    /**
     * Last known size of each chain, keyed by chain name, so onSupply can tell which elements are
     * new; guarded by synchronizing on the map itself.
     */
    private HashMap<String, Integer> chainHash;

    /**
     * All three arrays are sized 3 to match the own, external and all traces.
     */
    public DRecorder() {
	dur = new long[3];
	log = new MkvLog[3];
	fnames = new String[3];
	nanoTimer = new MkvLocalNanoTime();
	chainHash = new HashMap<String, Integer>();
    }

    /**
     * _int, ext and all become trace indexes 0, 1 and 2; a null or empty name leaves that trace
     * off. Properties are registered before they are read so their defaults are available.
     */
    public void start(Mkv mkv, String all, String ext, String _int) {
	this.mkv = mkv;
	MkvProperties pm = mkv.getProperties();
	MkvLogManager logman = mkv.getLogManager();

	// register the properties used for recording
	pm.registerProperty(new MkvIntProperty("realtime", 1,
		"Enable realtime setting in traces recorded for playback", 0, 1));
	pm.registerProperty(new MkvIntProperty("precision", 6,
		"Set decimal precision of values in traces recorded for playback", 0,
		15));
	pm.registerProperty(new DRecorderPauseProperty("drecorderpause", 0,
		"Pause state of recording", 0, 1));
	// get "precision" to format the real numbers in traces
	int prec = pm.getIntProperty("precision");

	usemsecs = pm.getIntProperty("usemsecs");

	// get "realtime" boolean
	realtime = pm.getIntProperty("realtime") > 0;
	// get "pauseRec" flag
	pauseRec = pm.getIntProperty("drecorderpause") > 0;

	// Builds both patterns from the precision, e.g. precision 3 gives "#.###" and "0.000E0", so
	// 1234.5678 prints as 1234.568 and 1.2345678E40 as 1.235E40.
	String[] fmt = { "#.", "0." };
	for (int i = 0; i < prec; i++) {
	    fmt[0] += '#';
	    fmt[1] += '0';
	}
	fmt[1] += "E0";
	fmtReal = new DecimalFormat(fmt[0]);
	fmtExp = new DecimalFormat(fmt[1]);
	gap_fmt = new DecimalFormat("0.000");

	// retrieve disk trace configurations
	MkvLogFileQoS qos = pm.getDefaultLogFileQoS();
	// specify no constraint on file size
	qos.setMaxLogSize(0);
	qos.setLevel(1);
	// disable preceding thread ID
	qos.setThreadIdTraced(false);

	// set the names of the three trace files
	fnames = new String[] { _int, ext, all };
	for (int k = 0; k < 3; k++) {
	    if (fnames[k] == null || fnames[k].length() == 0) {
		log[k] = null;
	    } else {
		// Every trace shares the same QoS object, so all of them get the unlimited size and no
		// thread ID.
		log[k] = logman.createLogFile(fnames[k], qos, false, true);
	    }
	}

	String comp = mkv.getProperties().getComponentName();

	// add header comments
	StringBuilder sb = new StringBuilder(LINE_LENGTH);
	// Header lines start with '#', and the script and now lines that follow each get a time prefix
	// like every recorded event.
	sb.append("# Recorder component: J-dreclib " + version);
	sb.append("\n# Recording time precision: ");
	if (realtime) {
	    sb.append("microsecond");
	} else {
	    sb.append("millisecond");
	}
	sb.append("\n# Recording precision: ");
	if (prec > 0) {
	    sb.append(prec + " decimal places");
	} else {
	    sb.append("general format");
	}
	sb.append("\n# Recorded component(s): '" + comp + "'\n");

	// add script name and start time
	addTime(sb);
	sb.append("script {" + comp + " "
		+ new SimpleDateFormat("dd-MM-yyyy").format(new Date())
		+ "}\n");
	addTime(sb);
	sb.append("now {" + new SimpleDateFormat("HH:mm:ss.SSS").format(new Date())
		+ "}\n");

        // write to every file
	for (int k = 0; k <= 2; k++) {
	    if (log[k] != null) {
		log[k].add(sb.toString());
	    }
	}

	// store the base time
	if (realtime) {
	    // The base time uses the same clock and units as supplyGap, so the first gap is measured
	    // from start.
	    dur[0] = dur[1] = dur[2] = (System.nanoTime() / 1000L);
	} else {
	    dur[0] = dur[1] = dur[2] = System.currentTimeMillis();
	}
    }

    // implementation for GlobalEventListener
    public void onStop() {
	// If there is no log manager, the files are not closed, but the file names and the rest of the
	// state are still reset.
	MkvLogManager logman = mkv.getLogManager();
	if (logman != null) {
	    StringBuilder sb = new StringBuilder(LINE_LENGTH);
	    sb.append("\n# Recording stopped\n");
	    // log in the trace files that the recording has stopped
	    for (int k = 0; k <= 2; k++) {
		if (log[k] != null) {
		    log[k].add(sb.toString());
		    logman.closeLogFile(fnames[k]);
		    log[k] = null;
		}
	    }
	}
	fnames = null;
	pauseRec = false;
	// Clearing the chain sizes makes the first IDLE after a restart re-record every element of
	// each chain.
	chainHash.clear();
    }

    public void extractRecording(String srcfile, String tgtfile, long stime,
	    long etime) {
    }

    public void onPublish(MkvObject obj, boolean start, boolean download) {
	// Invalid and system objects are ignored, and object kinds without a case below write nothing;
	// the pause flag is not checked here.
	if (obj == null || !obj.isValid() || obj.isFromSystem()) {
	    return;
	}
	StringBuilder sb = threadSB.get();
	sb.setLength(0);

	boolean own = obj.isLocal();
	MkvObjectType otype = obj.getMkvObjectType();
	switch (otype.intValue()) {
	case MkvObjectType.VIEW_code:
	    publishView(own, start, (MkvView) obj, sb);
	    break;

	case MkvObjectType.TYPE_code:
	    publishType(own, start, (MkvType) obj, sb);
	    break;

	case MkvObjectType.RECORD_code:
	    publishRecord(own, start, (MkvRecord) obj, sb);
	    break;

	case MkvObjectType.FUNCTION_code:
	    publishFunction(own, start, (MkvFunction) obj, sb);
	    break;

	case MkvObjectType.CHAIN_code:
	    publishChain(own, start, (MkvChain) obj, sb);
	    break;

	case MkvObjectType.PATTERN_code:
	    publishPattern(own, start, (MkvPattern) obj, sb);
	    break;

	}
    }

    public void onUpdate(MkvRecord rec, MkvSupply sup, boolean snap) {
	// avoid recording any normal update message when pauseRec is true
	if ((pauseRec && !snap) || !rec.isValid()
		|| rec.getErrorCode() != 0
		|| rec.isFromSystem()) {
	    return;
	}

	// strip type name from trailing suffixes ":QUEUE@ENT" or ":QUEUE"
	// or "@ENT"
	TypeInfo info = stripType(rec.getType().toString());

	// we record the message queue events for the local records only
	boolean own = rec.isLocal();
	StringBuilder sb = threadSB.get();
	sb.setLength(0);

	// Queue records are recorded only when local. The action and record id come from the "_Action"
	// and "_Id" supply fields; without them the action stays UNDEFINED and the id empty, producing
	// an "undef" line. The type is looked up by its stripped base name, and the private overload
	// checks pause again, so queue supplies are skipped while paused even for snapshots.
	if (info.isQ) {
	    // record the message queue event only if it was published locally
	    if (!own) {
		return;
	    }
	    try {
		String recid = "";
		MkvMQAction act = MkvMQAction.UNDEFINED;

		String[] fields = MkvSupplyUtils.getFields(rec, sup);
		int[] indexes = MkvSupplyUtils.getIndexes(sup);

		for (int i = 0; i < fields.length; i++) {
		    // find action in supply
		    if (fields[i].equals("_Action")) {
			act = MkvMQAction.get(sup.getInt(indexes[i]));
		    }
		    // find _Id in supply
		    if (fields[i].equals("_Id")) {
			recid = sup.getString(indexes[i]);
		    }
		}

		MkvType type = mkv.getPublishManager().getMkvType(
			info.basetype);
		if (type != null && sup != null) {
		    onUpdate(act, rec, recid, sup, type);
		}
	    } catch (MkvException e) {
		error(e, sb);
	    }
	    return;
	}

	// calculate the time passed from the previous supply for each
	// trace file
	for (int k = 0; k <= 2; k++) {
	    if (log[k] == null) {
		continue;
	    }
	    // The all trace always gets the gap, plus the own trace for local records or the external
	    // trace for remote ones, the same routing flush uses.
	    if (k == 2 || (own ? k == 0 : k == 1)) {
		calcTimeGap(k, rec, snap, sb);
	    }
	}

	try {
	    addTime(sb);
	    sb.append("supply {");
	    sb.append(rec.getName());
	    sb.append("}");
	    // When no field is appended the supply line is dropped, although the gap lines above have
	    // already been written.
	    if (!addSupField(rec.getMkvType(), sup, sb)) {
		return;
	    }
	} catch (Exception e) {
	    error(e, sb);
	    return;
	}
	flush(own, sb);
    }

    public void onSupply(MkvChain chain, String record, int pos,
	    MkvChainAction action) {
	if (!chain.isValid() || chain.isFromSystem()) {
	    return;
	}
	int sz = 0;
	StringBuilder sb = threadSB.get();
	sb.setLength(0);
	String cname = chain.getName();
	boolean own = chain.isLocal();

	// The previous size is read under the lock and written back under it after the action is
	// applied; a chain not seen yet starts at 0.
	synchronized (chainHash) {
	    if (chainHash.containsKey(cname)) {
		sz = chainHash.get(cname).intValue();
	    }
	}
	// IDLE records the chain's growth as a block, e.g. recorded size 2 and current size 5 give
	// "cedit on", cappend for elements 2, 3 and 4, then "cedit off"; if the chain did not grow,
	// nothing is written.
	if (action == MkvChainAction.IDLE) {
	    int nsz = chain.size();
	    if (nsz <= sz) {
		return;
	    }
	    addTime(sb);
	    sb.append("cedit {" + cname + "} on");
	    flush(own, sb);
	    for (int i = sz; i < nsz; i++) {
		addTime(sb);
		sb.append("cappend {" + cname + "} {" + chain.get(i) + '}');
		flush(own, sb);
	    }
	    addTime(sb);
	    sb.append("cedit {" + cname + "} off");
	    sz = nsz;
	} else if (action == MkvChainAction.DELETE) {
	    addTime(sb);
	    sb.append("cremove {" + cname + "} {" + pos + '}');
	    // The stored size never goes below zero, even for a delete on a chain whose size was not
	    // tracked.
	    if (sz > 0) {
		sz--;
	    }
	} else if (action == MkvChainAction.INSERT) {
	    addTime(sb);
	    sb.append("cinsert {" + cname + "} {" + pos + "} {" + record + '}');
	    sz++;
	} else if (action == MkvChainAction.APPEND) {
	    addTime(sb);
	    sb.append("cappend {" + cname + "} {" + record + '}');
	    sz++;
	} else if (action == MkvChainAction.RESET) {
	    addTime(sb);
	    sb.append("creset {" + cname + '}');
	    sz = 0;
	} else {
	    return;
	}
	synchronized (chainHash) {
	    chainHash.put(cname, new Integer(sz));
	}
	flush(own, sb);
    }

    public void onUpdate(MkvMQSubscribeEvent evt) {
	MkvMQAction act = evt.getAction();
	String rec = evt.getRecord();
	MkvRecord qrec = evt.getMessageQueueSubscribe().getMkvRecord();
	MkvSupply sup = evt.getSupply();
	// skip missing records or supplies and records from the system
	if (qrec == null || sup == null || qrec.isFromSystem()) {
	    return;
	}
	onUpdate(act, qrec, rec, sup, qrec.getMkvType());
    }

    private void onUpdate(MkvMQAction act, MkvRecord qrec, String rec,
	    MkvSupply sup, MkvType type) {
	if (pauseRec || qrec == null
		|| qrec.getErrorCode() != 0) {
	    return;
	}

	StringBuilder sb = threadSB.get();
	sb.setLength(0);

	// local records go to the own trace, remote ones to the external one
	boolean own = qrec.isLocal();

	String qact = "";
	// Maps each queue action to its trace keyword, e.g. REWRITE becomes "update" and BATCHSTART
	// "begin"; any other action code records nothing.
	switch (act.intValue()) {
	case MkvMQAction.UNDEFINED_code:
	    qact = "undef";
	    break;

	case MkvMQAction.ADD_code:
	    qact = "add";
	    break;

	case MkvMQAction.REWRITE_code:
	    qact = "update";
	    break;

	case MkvMQAction.DELETE_code:
	    qact = "delete";
	    break;

	case MkvMQAction.KILL_code:
	    qact = "kill";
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

	default:
	    return;
	}

	// calculate the time passed from the previous supply for each
	// trace file
	for (int k = 0; k <= 2; k++) {
	    if (log[k] == null) {
		continue;
	    }
	    if (k == 2 || (own ? k == 0 : k == 1)) {
		// Passing false for snap means a gap line is always written for queue supplies.
		calcTimeGap(k, qrec, false, sb);
	    }
	}
	addTime(sb);
	sb.append("qsupply {" + qrec.getName() + "} " + qact + " {" + rec
		+ "}");
	if (!addSupField(type, sup, sb)) {
	    return;
	}
	flush(own, sb);
    }

    public void onFunCall(MkvFunctionCallEvent evt, String remote) {
	if (pauseRec) {
	    return;
	}
	MkvFunction fun = evt.getFunction();
	MkvSupply sup = evt.getArgs();
	if (fun == null || sup == null || fun.isFromSystem()) {
	    return;
	}
	StringBuilder sb = threadSB.get();
	sb.setLength(0);
	addTime(sb);
	// Writes the call id twice, the remote peer and the function name, then one " value TYPE" pair
	// per argument.
	sb.append("event {" + evt.getId() + "} {" + remote + "} {"
		+ evt.getId() + "} vcall {" + fun.getName() + "}");
	// Walks the supply's indexes from firstIndex until nextIndex returns a negative value; a
	// formatting failure replaces the whole line with an error line.
	for (int i = sup.firstIndex(); i >= 0; i = sup.nextIndex(i)) {
	    try {
		valueType(sup.getType(i), sup.getObject(i), sb);
	    } catch (MkvException ex) {
		error(ex, sb);
		return;
	    }
	}
	flush(evt.getFunction().isLocal(), sb);
    }

    public void onResult(MkvFunctionCallEvent evt, String remote,
	    MkvSupply res) {
	if (pauseRec) {
	    return;
	}
	MkvFunction fun = evt.getFunction();
	if (fun == null || fun.isFromSystem()) {
	    return;
	}
	StringBuilder sb = threadSB.get();
	sb.setLength(0);

	addTime(sb);
	// Result values use the same " value TYPE" form as call arguments, routed by whether the
	// function is local.
	sb.append("event {" + evt.getId() + "} {" + remote + "} {"
		+ evt.getId() + "} fresult send");
	for (int i = res.firstIndex(); i >= 0; i = res.nextIndex(i)) {
	    try {
		valueType(res.getType(i), res.getObject(i), sb);
	    } catch (Exception ex) {
		error(ex, sb);
		return;
	    }
	}
	flush(fun.isLocal(), sb);
    }

    public void onError(MkvFunctionCallEvent evt, String remote, byte ecode,
	    String error) {
	if (pauseRec) {
	    return;
	}
	MkvFunction fun = evt.getFunction();
	if (fun == null || fun.isFromSystem()) {
	    return;
	}
	StringBuilder sb = threadSB.get();
	sb.setLength(0);
	addTime(sb);
	// The error code and message are written with the "esend" keyword instead of values.
	sb.append("event {" + evt.getId() + "} {" + remote + "} {"
		+ evt.getId() + "} fresult ");
	sb.append("esend {" + ecode + "} {" + error + "}");
	flush(fun.isLocal(), sb);
    }

    public void onCall(MkvTransactionCallEvent evt, String remote) {
	if (pauseRec) {
	    return;
	}
	MkvRecord rec = evt.getRecord();
	if (rec == null || rec.isFromSystem()) {
	    return;
	}
	MkvSupply sup = evt.getSupply();
	if (sup == null) {
	    return;
	}
	StringBuilder sb = threadSB.get();
	sb.setLength(0);

	addTime(sb);
	// Transaction calls list the supplied values after the record name, routed by whether the
	// record is local.
	sb.append("event {" + evt.getId() + "} {" + remote + "} {");
	sb.append(evt.getId() + "} transact {" + rec.getName() + '}');
	for (int i = sup.firstIndex(); i >= 0; i = sup.nextIndex(i)) {
	    try {
		valueType(sup.getType(i), sup.getObject(i), sb);
	    } catch (Exception ex) {
		error(ex, sb);
		return;
	    }
	}
	flush(rec.isLocal(), sb);
    }

    public void onResult(MkvTransactionCallEvent evt, String remote,
	    byte rcode, String rmsg) {
	if (pauseRec) {
	    return;
	}
	MkvRecord rec = evt.getRecord();
	if (rec == null || rec.isFromSystem()) {
	    return;
	}
	StringBuilder sb = threadSB.get();
	sb.setLength(0);

	addTime(sb);
	sb.append("event {" + evt.getId() + "} {" + remote + "} {"
		+ evt.getId());
	// Only the result code and message are recorded for a transaction result, not any values.
	sb.append("} tresult send {" + rcode + "} {" + rmsg + '}');
	flush(rec.isLocal(), sb);
    }

    // buffer for printing times as hh:mm:ss with fractional seconds
    private char[] dateBuffer = { '0', '0', ':', '0', '0', ':', '0', '0',
	    ':', '0', '0', '0', '0', '0', '0' };
    /**
     * Number of buffer characters copied for each usemsecs value 0 to 3, so a larger value prints
     * more of the fractional seconds.
     */
    private final static int[] dateBufferLength = { 11, 12, 13, 15 };

    // append the current time to the buffer
    private void addTime(StringBuilder sb) {
	// set time
	synchronized (dateBuffer) {
	    // The buffer is shared by all threads, so filling it and copying it out happen under one
	    // lock.
	    MkvBufferedWriterBase.printDateInBuffer(nanoTimer.get(), dateBuffer,
		    usemsecs);
	    sb.append(dateBuffer, 0, dateBufferLength[usemsecs]);
	}
	sb.append(' ');
    }

    // return microseconds or millisecond gap since last supply for trace k
    private synchronized long supplyGap(int k) {
	// Synchronized so reading and replacing dur[k] cannot interleave between threads; e.g.
	// previous 1000 ms and now 1250 ms returns 250 and stores 1250.
	long tm;
	if (realtime) {
	    tm = (System.nanoTime() / 1000L);
	} else {
	    tm = System.currentTimeMillis();
	}
	long gap = tm - dur[k];
	dur[k] = tm;
	return gap;
    }

    private void calcTimeGap(int k, MkvRecord rec, boolean snap, StringBuilder sb) {
	// Snapshots neither write a gap nor move the base time, so the next real supply measures from
	// the previous real one.
	if (snap) {
	    return;
	}
	long sgap = supplyGap(k);
	String gap;
	if (realtime) {
	    // In realtime the microsecond gap is shown in milliseconds with three decimals, e.g. 2500
	    // becomes "2.500".
	    gap = gap_fmt.format(sgap / 1000.);
	} else {
	    gap = sgap + "";
	}
	addTime(sb);
	if (rec != null) {
	    sb.append("owait {");
	    sb.append(rec.getOrig() + "} {");
	    sb.append(gap + "} {");
	    sb.append(rec.getLastTStamp() + "}");
	} else {
	    if (realtime) {
		sb.append("busy {" + gap + "}");
	    } else {
		sb.append("wait {" + gap + "}");
	    }
	}
	sb.append('\n');
	// The gap line goes straight to trace k only, not through flush, so each trace gets its own
	// gap; sb is then emptied for the event line.
	log[k].add(sb.toString());
	sb.setLength(0);
    }

    public static void pr(String m) {
	System.out.println(m);
    }

    private void flush(boolean own, StringBuilder sb) {
	sb.append('\n');
	for (int k = 0; k <= 2; k++) {
	    if (log[k] == null) {
		continue;
	    }
	    // Own objects go to trace 0, others to trace 1, and every line also goes to trace 2; the
	    // builder is emptied afterwards for reuse.
	    if ((k == 2) || (own ? k == 0 : k == 1)) {
		log[k].add(sb.toString());
	    }
	}
	sb.setLength(0);
    }

    private class TypeInfo {
	public String basetype = "";

	public boolean isQ = false;

	public TypeInfo() {
	}
    }

    // strip type name from trailing suffixes ":QUEUE@ENT" or ":QUEUE" or
    // "@ENT"
    private TypeInfo stripType(String type) {
	TypeInfo info = new TypeInfo();
	int len = type.length();
	// E.g. "Px:QUEUE@ENT" gives base type "Px" marked as a queue, and "Px@ENT" gives "Px" not
	// marked as a queue.
	if (type.endsWith(":QUEUE@ENT")) {
	    info.isQ = true;
	    len -= 10;
	} else if (type.endsWith(":QUEUE")) {
	    info.isQ = true;
	    len -= 6;
	} else if (type.endsWith("@ENT")) {
	    len -= 4;
	}
	info.basetype = type.substring(0, len);
	return info;
    }

    /**
     * Writes "purge <kind> {name}"; the publish helpers use it when an object is withdrawn.
     */
    private void unpublishObj(boolean own, String type, String name,
	    StringBuilder sb) {
	addTime(sb);
	sb.append("purge ");
	sb.append(type);
	sb.append(" {");
	sb.append(name);
	sb.append("}");
	flush(own, sb);
    }

    private void publishType(boolean own, boolean start, MkvType type,
	    StringBuilder sb) {
	TypeInfo t = stripType(type.getName());
	// queue types not recorded
	if (t.isQ) {
	    return;
	}
	if (!start) {
	    unpublishObj(own, "type", t.basetype, sb);
	    return;
	}
	addTime(sb);
	sb.append("type {");
	sb.append(t.basetype);
	sb.append("}");
	// Each field is written as its braced name followed by its field type name.
	for (int i = 0; i < type.size(); i++) {
	    sb.append(" {");
	    sb.append(type.getFieldName(i));
	    sb.append("} ");
	    sb.append(type.getFieldType(i).toString());
	}
	flush(own, sb);
    }

    private void publishView(boolean own, boolean start, MkvView view,
	    StringBuilder sb) {
	if (!start) {
	    unpublishObj(own, "view", view.getName(), sb);
	    return;
	}
	addTime(sb);
	sb.append("view {");
	sb.append(view.getName());
	sb.append("}");
	for (int i = 0; i < view.size(); i++) {
	    sb.append(" {");
	    sb.append(view.getFieldName(i));
	    sb.append("}");
	}
	flush(own, sb);
    }

    private void publishRecord(boolean own, boolean start, MkvRecord rec,
	    StringBuilder sb) {
	MkvType type = rec.getMkvType();
	if (type == null) {
	    return;
	}
	TypeInfo t = stripType(type.getName());
	if (!start) {
	    // The purge kind follows the record's type, so queue records are purged as "queue".
	    unpublishObj(own, (t.isQ ? "queue" : "record"), rec.getName(), sb);
	    return;
	}
	addTime(sb);
	if (t.isQ) {
	    sb.append("queue {");
	} else {
	    sb.append("record {");
	}
	sb.append(rec.getName());
	sb.append("} {");
	sb.append(t.basetype);
	sb.append("}");
	flush(own, sb);
    }

    private void publishPattern(boolean own, boolean start, MkvPattern pat,
	    StringBuilder sb) {
	MkvType type = pat.getMkvType();
	if (type == null) {
	    return;
	}
	if (!start) {
	    unpublishObj(own, "pattern", pat.getName(), sb);
	    return;
	}
	TypeInfo t = stripType(type.getName());
	addTime(sb);
	sb.append("pattern {");
	sb.append(pat.getName());
	sb.append("} {");
	sb.append(t.basetype);
	sb.append("}");
	flush(own, sb);
    }

    private void publishChain(boolean own, boolean start, MkvChain chain,
	    StringBuilder sb) {
	String type = chain.getType();
	if (type == null) {
	    return;
	}
	if (!start) {
	    unpublishObj(own, "chain", chain.getName(), sb);
	    return;
	}
	TypeInfo t = stripType(type);
	addTime(sb);
	sb.append("chain {");
	sb.append(chain.getName());
	sb.append("} {");
	sb.append(t.basetype);
	sb.append("}");
	flush(own, sb);
    }

    private void publishFunction(boolean own, boolean start, MkvFunction func,
	    StringBuilder sb) {
	addTime(sb);
	// The time prefix is added before the branch, so both the purge line and the definition line
	// carry it.
	if (!start) {
	    sb.append("event purge function {");
	    sb.append(func.getName());
	    sb.append("}");
	    flush(own, sb);
	    return;
	}
	sb.append("event function {");
	sb.append(func.getName());
	sb.append("} {");
	sb.append(func.getRetType());
	sb.append("}");
	int na = func.getArgNum();
	// Each argument is written as a braced name and a braced type after the braced return type.
	for (int i = 0; i < na; i++) {
	    sb.append(" {");
	    sb.append(func.getArgName(i));
	    sb.append("} {");
	    sb.append(func.getArgType(i));
	    sb.append("}");
	}
	flush(own, sb);
    }

    // escape special and non-printable characters for tcl
    private String formatStr(String s) {
	StringBuilder sb = new StringBuilder();
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    // Backslash, double quote, '[' and '$' get a backslash in front of them.
	    if (c == '\\' || c == '"' || c == '[' || c == '$') {
		// if found a symbol that needs backslash on stdtcl, escape it
		sb.append("\\" + c);
	    } else if ((c < ' ' || c > '~') && (c != '\t')) {
		// if found a symbol that is neither in the range 32-126
		// nor a tab escape it
		if (c > 0) {
		    String oct = Integer.toOctalString(c);
		    sb.append("\\");
		    int len = oct.length();
		    // Octal is left-padded to three digits, e.g. newline (10) is "12", so it is written as
		    // "\012".
		    if (len == 1) {
			sb.append("00");
		    } else if (len == 2) {
			sb.append("0");
		    }
		    sb.append(oct);
		}
	    } else {
		sb.append(c);
	    }
	}
	return sb.toString();
    }

    private void valueType(MkvFieldType typ, Object val, StringBuilder sb) {
	sb.append(' ');
	addValue(typ, val, sb);
	sb.append(' ');
	sb.append(typ.toString());
    }

    private void addValue(MkvFieldType typ, Object val, StringBuilder sb) {
	switch (typ.intValue()) {
	case MkvFieldType.STR_code:
	    sb.append('"' + formatStr(val.toString()) + '"');
	    break;

	case MkvFieldType.REAL_code:
	    Double d = (Double) val;
	    // NaN and infinities fail this range test, so the later branches handle them; finite
	    // values outside it use the exponent format.
	    if ((d > -1.e32 && d < 1.e+32)) {
		sb.append("{" + fmtReal.format(d) + "}");
	    } else if (d.isNaN()) {
		sb.append("{NaN}");
	    } else if (d.isInfinite()) {
		if (d < 0.) {
		    sb.append("{-Inf}");
		} else {
		    sb.append("{Inf}");
		}
	    } else {
		sb.append("{" + fmtExp.format(d) + "}");
	    }
	    break;

	case MkvFieldType.INT_code:
	case MkvFieldType.DATE_code:
	case MkvFieldType.TIME_code:
	    // INT, DATE and TIME values are all written as a braced integer; types with no case are
	    // written as "{}".
	    sb.append("{" + ((Integer) val) + "}");
	    break;

	default:
	    sb.append("{}");
	    break;
	}
    }

    private boolean addSupField(MkvType type, MkvSupply sup, StringBuilder sb) {
	if (type == null) {
	    return false;
	}
	int len = sb.length();
	try {
	    // Stops at the first negative index or at an index beyond the type's field count, pairing
	    // each supplied index with the field name at that position.
	    for (int i = sup.firstIndex(), max = type.size(); i >= 0
		    && i < max; i = sup.nextIndex(i)) {
		sb.append(" {");
		sb.append(type.getFieldName(i));
		sb.append("} ");
		addValue(sup.getType(i), sup.getObject(i), sb);
	    }
	} catch (Exception e) {
	    error(e, sb);
	    return false;
	}
	// Returns true only if at least one field was appended, which is what callers use to decide
	// whether to flush.
	return sb.length() > len;
    }

    private void error(Exception e, StringBuilder sb) {
	// Discards any partly built line, and flush(true) sends the error to the own and all traces.
	sb.setLength(0);
	addTime(sb);
	sb.append("error {" + e + "}");
	flush(true, sb);
    }

    // property to start or stop the trace recording
    private class DRecorderPauseProperty extends MkvIntProperty {

	public DRecorderPauseProperty(String name, int def,
		String description, int min_value, int max_value) {
	    super(name, def, description, min_value, max_value);
	}

	/**
	 * Besides validating, this sets pauseRec as a side effect; non-numbers and values outside 0 to
	 * 1 are rejected and leave the flag unchanged.
	 */
	public boolean acceptValue(String val) {
	    int v = 0;
	    try {
		v = Integer.parseInt(val);
	    } catch (Exception e) {
		return false;
	    }
	    if (v < 0 || v > 1) {
		return false;
	    }
	    pauseRec = v == 1;
	    return true;
	}
    }

    // create a string buffer for each thread to avoid synchronization problems
    private static final ThreadLocal<StringBuilder> threadSB = new ThreadLocal<StringBuilder>() {
	// Each thread gets its own builder, and every handler resets its length before use.
	protected synchronized StringBuilder initialValue() {
	    StringBuilder sb = new StringBuilder(LINE_LENGTH);
	    return sb;
	}
    };

    public void onSubscribe(boolean own, String peer, MkvObject obj,
	    int[] fields, boolean start) {
	if (pauseRec || obj == null || obj.isFromSystem()) {
	    return;
	}
	StringBuilder sb = threadSB.get();
	sb.setLength(0);
	addTime(sb);
	if (!start) {
	    sb.append("event unsubscribe {");
	    sb.append(peer);
	    sb.append("} {");
	    sb.append(obj.getName());
	    sb.append('}');
	} else if ((obj.getMkvObjectType() == MkvObjectType.CHAIN)) {
	    sb.append("event csubscribe {");
	    sb.append(peer);
	    sb.append("} {");
	    sb.append(obj.getName());
	    sb.append('}');
	} else {
	    sb.append("event subscribe {");
	    sb.append(peer);
	    sb.append("} {");
	    sb.append(obj.getName());
	    MkvType t;
	    try {
		// Record and pattern types come from different classes; any exception here, such as a
		// failed cast for another object kind, appends an error to the partly built line and sends
		// it to the own and all traces.
		t = (obj.getMkvObjectType() == MkvObjectType.RECORD) ? ((MkvRecord) obj)
			.getMkvType()
			: ((MkvPattern) obj).getMkvType();

	    } catch (Exception e) {
		sb.append("error {failed to get type object for "
			+ obj.getName() + "}");
		flush(true, sb);
		return;
	    }
	    // Each subscribed field index is turned into its field name, each in its own braces.
	    for (int i = 0; i < fields.length; i++) {
		sb.append("} {");
		sb.append(t.getFieldName(fields[i]));
	    }
	    sb.append('}');
	}
	flush(own, sb);
    }

    public void onQueueSubscribe(boolean own, String peer, MkvMQSubscribe sub,
	    boolean start) {
	if (pauseRec) {
	    return;
	}
	StringBuilder sb = threadSB.get();
	sb.setLength(0);
	addTime(sb);
	// Queue unsubscriptions use the same "event unsubscribe" keyword as ordinary unsubscriptions.
	if (!start) {
	    sb.append("event unsubscribe {");
	} else {
	    sb.append("event qsubscribe {");
	}
	sb.append(peer);
	sb.append("} {");
	sb.append(sub.getName());
	sb.append('}');
	flush(own, sb);
    }

    public void onPublishStart() {
	if (pauseRec) {
	    return;
	}
	StringBuilder sb = threadSB.get();
	sb.setLength(0);
	addTime(sb);
	// Like the queue callbacks below, this line is always routed as own, so it reaches the own and
	// all traces.
	sb.append("pedit off");
	flush(true, sb);
    }

    public void onPublishStop() {
	if (pauseRec) {
	    return;
	}
	StringBuilder sb = threadSB.get();
	sb.setLength(0);
	addTime(sb);
	sb.append("pedit on");
	flush(true, sb);
    }

    public void onQueueFlush(MkvMQ queue) {
	if (pauseRec) {
	    return;
	}
	StringBuilder sb = threadSB.get();
	sb.setLength(0);
	addTime(sb);
	// Queue flush and close lines name the queue, and close also records the timeout value.
	sb.append("qflush {");
	sb.append(queue.getName());
	sb.append('}');
	flush(true, sb);
    }

    public void onQueueClose(MkvMQ queue, int timeout) {
	if (pauseRec) {
	    return;
	}
	StringBuilder sb = threadSB.get();
	sb.setLength(0);
	addTime(sb);
	sb.append("qclose {");
	sb.append(queue.getName());
	sb.append("} {");
	sb.append(timeout);
	sb.append('}');
	flush(true, sb);
    }
}
