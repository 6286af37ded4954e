package com.selvolix.table;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvLog;
import com.selvolix.utils.MkvDate;
import com.selvolix.utils.stat.MkvStatistics;
import com.selvolix.utils.stat.MkvStatisticsFactory;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * This class publishes the process statistics.
 */
public class RTDB_STAT_Record extends MkvDBRecordWriter implements Cloneable {

	private final String Component;
	private final int pid;

	private int Published;
	private int PublishedApi;

	private int Subscribed_Recs;
	private int Subscribed_RecsApi;
	private int Subscribed_Fields;
	private int Subscribed_FieldsApi;

	private int Supplied_Recs;
	private int Supplied_RecsApi;
	private int Supplied_Fields;
	private int Supplied_FieldsApi;

	private int LastRange;

	private int ChainUpdates;
	private int ChainUpdatesApi;
	private int UpdateRecs;
	private int UpdateRecsApi;
	private int UpdateFields;
	private int UpdateFieldsApi;

	private long MemSize;
	private double MemPct;
	private double AvgCpu;
	private long TotalCpu;

	private final String PName;

	private long TStamp;
	private double PeakCpu;
	private long PeakCpuTime;

	private int GlobUpdateRecsSub;
	private int GlobMsgSnpRecsRecv;
	private int GlobMsgSnpFieldsRecv;
	private int GlobMsgSnpRecsSent;
	private int GlobMsgSnpFieldsSent;
	private int GlobMsgRecsRecv;
	private int GlobMsgFieldsRecv;
	private int GlobMsgRecsSent;
	private int GlobMsgFieldsSent;

	private long ReportTime;

	/**
	 * Snapshot taken by the constructor and by each cloneAndReset. traceStats and toByteArray
	 * subtract it from the live counters to get per-period values, so it must not be null when
	 * they run. A snapshot's own previousState is null, so neither method may be called on the
	 * snapshot itself.
	 */
	RTDB_STAT_Record previousState;
	/**
	 * Field initializers run after super(mkv) and before the constructor body, so stat is ready
	 * when the body reads the process name and PID. Each clone copies this reference, so snapshots
	 * share the same instance.
	 */
	MkvStatistics stat = MkvStatisticsFactory.getMkvStatistics();
	/**
	 * Formats with at most two decimals and no trailing zeros: 3.14159 gives "3.14" and 5.0 gives
	 * "5".
	 */
	NumberFormat pct_format = new DecimalFormat("#.##");

	/**
	 * Constructor.
	 * 
	 * @param mkv
	 *            MKV proxy.
	 */
	public RTDB_STAT_Record(Mkv mkv) {
		super(mkv);
		Component = mkv.getProperties().getComponentName();
		// Relies on stat having been set by its field initializer.
		PName = stat.getProcessName();
		pid = (int) stat.getPID();

		// This value only reaches the output through previousState.LastRange.
		LastRange = mkv.getProperties().getIntProperty("statime");
		// Cloned before any sampling, so the snapshot holds zero counters and a null
		// previousState. The first output therefore reports everything counted since construction
		// as the period values.
		previousState = (RTDB_STAT_Record) this.clone();
		// Both calls below receive this same value and treat 0L as "not yet called".
		long now = System.currentTimeMillis() + 1;

		// prepareOutput runs first. On this first call it stores the CPU baseline in TotalCpu and
		// sets AvgCpu and PeakCpu to 0. sample then only records lastSample and returns.
		prepareOutput(now);
		sample(now);
	}

	/**
	 * Used to build snapshots, both previousState and the result of cloneAndReset.
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	/**
	 * Add two record.
	 * 
	 * @param s
	 *            record whose counters are added to this one.
	 */
	public synchronized void add(RTDB_STAT_Record s) {
		// Sums only the update, subscription and message counters. Memory, CPU, peak, time and
		// LastRange keep this record's own values.
		Published += s.Published;
		PublishedApi += s.PublishedApi;
		Subscribed_Recs += s.Subscribed_Recs;
		Subscribed_RecsApi += s.Subscribed_RecsApi;
		Subscribed_Fields += s.Subscribed_Fields;
		Subscribed_FieldsApi += s.Subscribed_FieldsApi;
		Supplied_Recs += s.Supplied_Recs;
		Supplied_RecsApi += s.Supplied_RecsApi;
		Supplied_Fields += s.Supplied_Fields;
		Supplied_FieldsApi += s.Supplied_FieldsApi;
		ChainUpdates += s.ChainUpdates;
		ChainUpdatesApi += s.ChainUpdatesApi;
		UpdateRecs += s.UpdateRecs;
		UpdateRecsApi += s.UpdateRecsApi;
		UpdateFields += s.UpdateFields;
		UpdateFieldsApi += s.UpdateFieldsApi;

		GlobUpdateRecsSub += s.GlobUpdateRecsSub;
		GlobMsgSnpRecsRecv += s.GlobMsgSnpRecsRecv;
		GlobMsgSnpFieldsRecv += s.GlobMsgSnpFieldsRecv;
		GlobMsgSnpRecsSent += s.GlobMsgSnpRecsSent;
		GlobMsgSnpFieldsSent += s.GlobMsgSnpFieldsSent;
		GlobMsgRecsRecv += s.GlobMsgRecsRecv;
		GlobMsgFieldsRecv += s.GlobMsgFieldsRecv;
		GlobMsgRecsSent += s.GlobMsgRecsSent;
		GlobMsgFieldsSent += s.GlobMsgFieldsSent;

	}

	/**
	 * Reset the counters.
	 */
	public synchronized void reset() {
		// Zeros the same counters that add sums. CPU, memory and peak values are kept.
		Published = 0;
		PublishedApi = 0;
		Subscribed_Recs = 0;
		Subscribed_RecsApi = 0;
		Subscribed_Fields = 0;
		Subscribed_FieldsApi = 0;
		Supplied_Recs = 0;
		Supplied_RecsApi = 0;
		Supplied_Fields = 0;
		Supplied_FieldsApi = 0;
		ChainUpdates = 0;
		ChainUpdatesApi = 0;
		UpdateRecs = 0;
		UpdateRecsApi = 0;
		UpdateFields = 0;
		UpdateFieldsApi = 0;

		GlobUpdateRecsSub = 0;
		GlobMsgSnpRecsRecv = 0;
		GlobMsgSnpFieldsRecv = 0;
		GlobMsgSnpRecsSent = 0;
		GlobMsgSnpFieldsSent = 0;
		GlobMsgRecsRecv = 0;
		GlobMsgFieldsRecv = 0;
		GlobMsgRecsSent = 0;
		GlobMsgFieldsSent = 0;

		// Reloaded from the statime property, as in the constructor.
		LastRange = mkv.getProperties().getIntProperty("statime");
	}

	/**
	 * Register a chain update or notification.
	 * 
	 * @param local
	 *            true if API, false otherwise.
	 */
	public final void chainUpdate(boolean local) {
		// Each counter pair follows one rule: the plain counter counts every call, and the Api
		// counter counts only calls with local set to true.
		ChainUpdates++;
		if (local)
			ChainUpdatesApi++;
	}

	/**
	 * Register a record update.
	 * 
	 * @param local
	 *            true if API, false otherwise.
	 * @param updFields
	 *            updated fields.
	 */
	public final void recordUpdate(boolean local, int updFields) {
		UpdateRecs++;
		// Wraps past Integer.MAX_VALUE. The output prints it as unsigned, so it reads correctly up
		// to 4,294,967,295.
		UpdateFields += updFields;
		if (local) {
			UpdateRecsApi++;
			UpdateFieldsApi += updFields;
		}
	}

	/**
	 * Register a record start publishing.
	 * 
	 * @param local
	 *            true if API, false otherwise.
	 */
	public void addPublish(boolean local) {
		Published++;
		if (local) {
			PublishedApi++;
		}
	}

	/**
	 * Register a record stop publishing.
	 * 
	 * @param local
	 *            true if API, false otherwise.
	 */
	public void removePublish(boolean local) {
		// There is no lower bound, so a remove without a matching add leaves the count below the
		// real number.
		Published--;
		if (local) {
			PublishedApi--;
		}
	}

	/**
	 * Register a supplied record.
	 * 
	 * @param local
	 *            true if API, false otherwise.
	 */
	public void addSuppliedRec(boolean local) {
		Supplied_Recs++;
		if (local) {
			Supplied_RecsApi++;
		}
	}

	/**
	 * Unregister a supplied record.
	 * 
	 * @param local
	 *            true if API, false otherwise.
	 */
	public void removeSuppliedRec(boolean local) {
		Supplied_Recs--;
		if (local) {
			Supplied_RecsApi--;
		}
	}

	/**
	 * Register supplied fields.
	 * 
	 * @param local
	 *            true if API, false otherwise.
	 * @param num_fields
	 *            number of supplied fields
	 */
	public void addSuppliedFields(boolean local, int num_fields) {
		Supplied_Fields += num_fields;
		if (local) {
			Supplied_FieldsApi += num_fields;
		}
	}

	/**
	 * Unregister supplied fields.
	 * 
	 * @param local
	 *            true if API, false otherwise.
	 * @param num_fields
	 *            number of supplied fields
	 */
	public void removeSuppliedFields(boolean local, int num_fields) {
		Supplied_Fields -= num_fields;
		if (local) {
			Supplied_FieldsApi -= num_fields;
		}
	}

	/**
	 * Register a subscribed record.
	 * 
	 * @param local
	 *            true if API, false otherwise.
	 */
	public void addSubscribedRec(boolean local) {
		Subscribed_Recs++;
		if (local) {
			Subscribed_RecsApi++;
		}
	}

	/**
	 * Unregister a subscribed record.
	 * 
	 * @param local
	 *            true if API, false otherwise.
	 */
	public void removeSubscribedRec(boolean local) {
		Subscribed_Recs--;
		if (local) {
			Subscribed_RecsApi--;
		}
	}

	/**
	 * Register subscribed fields.
	 * 
	 * @param local
	 *            true if API, false otherwise.
	 * @param num_fields
	 *            number of subscribed fields.
	 */
	public void addSubscribedFields(boolean local, int num_fields) {
		Subscribed_Fields += num_fields;
		if (local) {
			Subscribed_FieldsApi += num_fields;
		}
	}

	/**
	 * Unregister subscribed fields.
	 * 
	 * @param local
	 *            true if API, false otherwise.
	 * @param num_fields
	 *            number of subscribed fields.
	 */
	public void removeSubscribedFields(boolean local, int num_fields) {
		Subscribed_Fields -= num_fields;
		if (local) {
			Subscribed_FieldsApi -= num_fields;
		}
	}

	/**
	 * Register a record update subscribed.
	 */
	public void incrUpdRecSub() {
		GlobUpdateRecsSub++;
	}

	/**
	 * Register a record update received.
	 * 
	 * @param fieldCount
	 *            number of the fields.
	 * @param isSnapshot
	 *            true if a snapshot, false otherwise.
	 */
	public void addRecvRecUpdate(int fieldCount, boolean isSnapshot) {
		// A snapshot is counted both in the totals and in the Snp counters.
		GlobMsgRecsRecv++;
		GlobMsgFieldsRecv += fieldCount;
		if (isSnapshot) {
			GlobMsgSnpRecsRecv++;
			GlobMsgSnpFieldsRecv += fieldCount;
		}
	}

	/**
	 * Register a record update sent.
	 * 
	 * @param fieldCount
	 *            number of the fields.
	 * @param isSnapshot
	 *            true if a snapshot, false otherwise.
	 */
	public void addSentRecUpd(int fieldCount, boolean isSnapshot) {
		GlobMsgRecsSent++;
		GlobMsgFieldsSent += fieldCount;
		if (isSnapshot) {
			GlobMsgSnpRecsSent++;
			GlobMsgSnpFieldsSent += fieldCount;
		}
	}

	/**
	 * 0L means sample has not run yet.
	 */
	private long lastSample = 0L;

	/**
	 * Sample the CPU use.
	 * 
	 * @param currentTime
	 *            current time in milliseconds.
	 */
	public synchronized void sample(long currentTime) {
		// The CPU reading is divided by 1,000,000 and then compared with the millisecond interval
		// below.
		long elapsed = stat.getDeltaCpuTime() / 1000000L;
		// The first call only stores the baseline time and produces no percentage.
		if (lastSample == 0L) {
			lastSample = currentTime;
			return;
		}

		// Example: 250 over an interval of 1000 gives 0.25, which becomes 25 percent below.
		double newpct = (double) elapsed / (currentTime - lastSample);

		newpct *= 100.0;
		// Using >= means a tie moves PeakCpuTime to the later sample.
		if (newpct >= PeakCpu) {
			PeakCpu = newpct;
			PeakCpuTime = MkvDate.getLocaltime(currentTime);
		}

		lastSample = currentTime;
	}

	/**
	 * 0L means prepareOutput has not run yet.
	 */
	private long lastPrepareOutput = 0L;

	/**
	 * Prepare the output.
	 * 
	 * @param currentTime
	 *            current time in milliseconds.
	 */
	synchronized void prepareOutput(long currentTime) {
		Runtime rtime = Runtime.getRuntime();
		// Heap in use, in KB: total minus free. For example, 600,000 KB total with 88,000 KB free
		// gives 512,000.
		MemSize = (rtime.totalMemory() - rtime.freeMemory()) / 1024L;
		// Percent of the maximum heap: 512,000 KB used out of 2,048,000 KB gives 25.0.
		MemPct = 100.00 * MemSize / (rtime.maxMemory() / 1024L);

		long currentTotalCpu = stat.getCpuTime() / 1000000L;
		// Average CPU since the previous prepareOutput. For example, a reading of 1,500 minus a
		// stored 1,000, over 2,000 ms, gives 25.0.
		if (lastPrepareOutput != 0L) {
			AvgCpu = (double) (currentTotalCpu - TotalCpu)
					/ (currentTime - lastPrepareOutput);
			AvgCpu *= 100.0;
		} else {
			TotalCpu = currentTotalCpu;
			AvgCpu = 0;
		}

		// PeakCpuTime stays 0 until sample records a peak after the last cloneAndReset. Until then
		// the peak shows the average.
		if (PeakCpuTime == 0L) {
			PeakCpu = AvgCpu;
		}

		TotalCpu = currentTotalCpu;
		// TStamp and ReportTime always carry the same local time.
		TStamp = ReportTime = MkvDate.getLocaltime(currentTime);

		lastPrepareOutput = currentTime;

	}

	/**
	 * Clone the record and reset counters.
	 * 
	 * @return the cloned record.
	 */
	public synchronized RTDB_STAT_Record cloneAndReset() {
		// Refresh memory and CPU first, so the returned copy carries current figures.
		prepareOutput(System.currentTimeMillis());
		// Copied before previousState is replaced, so the copy still holds the older snapshot. Its
		// output therefore gives the changes since the previous cloneAndReset.
		RTDB_STAT_Record res = (RTDB_STAT_Record) this.clone();
		previousState = (RTDB_STAT_Record) this.clone();
		previousState.previousState = null; // avoid keeping a chain of previous states
		// Only the peak is cleared; the counters keep their running totals. Clearing PeakCpuTime
		// lets the next prepareOutput seed the peak from AvgCpu.
		PeakCpu = 0;
		PeakCpuTime = 0L;

		return res;
	}

	/**
	 * Turns a signed 32 bits integer into a unsigned 32 bits integer.
	 * 
	 * @param x
	 *            signed integer.
	 * @return the unsigned value as a string.
	 */
	public final static String getUnsignedIntegerString(int x) {
		// Keeps the low 32 bits in a long: -1 becomes "4294967295" and Integer.MIN_VALUE becomes
		// "2147483648".
		long tmp = (x & 0xFFFFFFFFL);
		return Long.toString(tmp);
	}

	/**
	 * Trace statistics.
	 * 
	 * @param log
	 *            log to write to.
	 */
	public synchronized void traceStats(MkvLog log) {
		// The p entries are int differences from previousState and stay correct across one wrap:
		// going from 2147483647 to -2147483648 gives 1. Unlike the totals, they print signed.
		log.add(100, "Pinfo" + " Component {" + Component + "}" + " APIVersion {"
				+ Mkv.getVersion() + "}" + " ApplVersion {"
				+ mkv.getApplicationVersion() + "}" + " FReq {"
				+ this.previousState.LastRange
				+ "}" + " PID {" + pid + "}" + " MemSize {" + MemSize + "}"
				+ " MemPct {" + pct_format.format(MemPct) + "}"
				+ " JVMVersion {" + System.getProperty("java.version") + ","
				+ System.getProperty("java.vm.name") + "}" + " JVMTotalMemory {"
				+ (Runtime.getRuntime().totalMemory() / 1024) + "}"
				+ " JVMFreeMemory {" + (Runtime.getRuntime().freeMemory() / 1024)
				+ "}" + " JVMMaxTotalMemory {"
				+ (Runtime.getRuntime().maxMemory() / 1024) + "}" + " CPUTime {"
				+ MkvDate.formatTime(TotalCpu) + "}" + " CPUAvg {"
				+ pct_format.format(AvgCpu) + "}" + " CPUPeak {"
				+ pct_format.format(PeakCpu) + "}" + " CPUPeakTime {"
				+ MkvDate.formatTime(PeakCpuTime) + "}" + " Pub {" + Published
				+ "}" + " PubLoc {" + PublishedApi + "}" + " SubRec {"
				+ Subscribed_Recs + "}" + " SubRecLoc {" + Subscribed_RecsApi
				+ "}" + " SubField {" + Subscribed_Fields + "}"
				+ " SubFieldLoc {" + Subscribed_FieldsApi + "}" + " SupRec {"
				+ Supplied_Recs + "}" + " SupRecLoc {" + Supplied_RecsApi + "}"
				+ " SupField {" + Supplied_Fields + "}" + " SupFieldLoc {"
				+ Supplied_FieldsApi + "}" + " UpdRec {"
				+ getUnsignedIntegerString(UpdateRecs) + "}" + " UpdRecLoc {"
				+ getUnsignedIntegerString(UpdateRecsApi) + "}" + " UpdField {"
				+ getUnsignedIntegerString(UpdateFields) + "}"
				+ " UpdFieldLoc {" + getUnsignedIntegerString(UpdateFieldsApi)
				+ "}" + " UpdRecSub {"
				+ getUnsignedIntegerString(GlobUpdateRecsSub) + "}"
				+ " MsgRecSnpRecv {"
				+ getUnsignedIntegerString(GlobMsgSnpRecsRecv) + "}"
				+ " MsgFieldSnpRecv {"
				+ getUnsignedIntegerString(GlobMsgSnpFieldsRecv) + "}"
				+ " MsgRecSnpSent {"
				+ getUnsignedIntegerString(GlobMsgSnpRecsSent) + "}"
				+ " MsgFieldSnpSent {"
				+ getUnsignedIntegerString(GlobMsgSnpFieldsSent) + "}"
				+ " MsgRecRecv {"
				+ getUnsignedIntegerString(GlobMsgRecsRecv) + "}"
				+ " MsgFieldRecv {"
				+ getUnsignedIntegerString(GlobMsgFieldsRecv) + "}"
				+ " MsgRecSent {"
				+ getUnsignedIntegerString(GlobMsgRecsSent) + "}"
				+ " MsgFieldSent {"
				+ getUnsignedIntegerString(GlobMsgFieldsSent) + "}"
				+ " pUpdRec {"
				+ (this.UpdateRecs
						- previousState.UpdateRecs) + "}" + " pUpdRecLoc {"
				+ (this.UpdateRecsApi
						- previousState.UpdateRecsApi) + "}" + " pUpdField {"
				+ (this.UpdateFields
						- previousState.UpdateFields) + "}" + " pUpdFieldLoc {"
				+ (this.UpdateFieldsApi
						- previousState.UpdateFieldsApi) + "}" + " pUpdRecSub {"
				+ (this.GlobUpdateRecsSub
						- previousState.GlobUpdateRecsSub) + "}"
				+ " pMsgRecSnpRecv {"
				+ (this.GlobMsgSnpRecsRecv
						- previousState.GlobMsgSnpRecsRecv) + "}"
				+ " pMsgFieldSnpRecv {"
				+ (this.GlobMsgSnpFieldsRecv
						- previousState.GlobMsgSnpFieldsRecv) + "}"
				+ " pMsgRecSnpSent {"
				+ (this.GlobMsgSnpRecsSent
						- previousState.GlobMsgSnpRecsSent) + "}"
				+ " pMsgFieldSnpSent {"
				+ (this.GlobMsgSnpFieldsSent
						- previousState.GlobMsgSnpFieldsSent) + "}"
				+ " pMsgRecRecv {"
				+ (this.GlobMsgRecsRecv
						- previousState.GlobMsgRecsRecv) + "}"
				+ " pMsgFieldRecv {"
				+ (this.GlobMsgFieldsRecv
						- previousState.GlobMsgFieldsRecv) + "}"
				+ " pMsgRecSent {"
				+ (this.GlobMsgRecsSent
						- previousState.GlobMsgRecsSent) + "}"
				+ " pMsgFieldSent {"
				+ (this.GlobMsgFieldsSent
						- previousState.GlobMsgFieldsSent) + "}");
	}

	/**
	 * Write in a byte array the content of this record.
	 * 
	 * @return content of the record.
	 */
	public synchronized byte[] toByteArray() {
		// Clear the buffer so the bytes hold only the fields added by this call.
		dout.reset();
		addString("Component", Component);
		addInteger("Published", Published);
		addInteger("PublishedApi", PublishedApi);
		addInteger("Subscribed_Recs", Subscribed_Recs);
		addInteger("Subscribed_RecsApi", Subscribed_RecsApi);
		addInteger("Subscribed_Fields", Subscribed_Fields);
		addInteger("Subscribed_FieldsApi", Subscribed_FieldsApi);
		addInteger("Supplied_Recs", Supplied_Recs);
		addInteger("Supplied_RecsApi", Supplied_RecsApi);
		addInteger("Supplied_Fields", Supplied_Fields);
		addInteger("Supplied_FieldsApi", Supplied_FieldsApi);
		// Period figures come from previousState: its LastRange, plus differences for the six
		// counters below. The Glob entries after them are running totals.
		addUnsignedInteger("LastRange", previousState.LastRange);
		addUnsignedInteger("ChainUpdates", ChainUpdates
				- previousState.ChainUpdates);
		addUnsignedInteger("ChainUpdatesApi", ChainUpdatesApi
				- previousState.ChainUpdatesApi);
		addUnsignedInteger("UpdateRecs", UpdateRecs
				- previousState.UpdateRecs);
		addUnsignedInteger("UpdateRecsApi", UpdateRecsApi
				- previousState.UpdateRecsApi);
		addUnsignedInteger("UpdateFields", UpdateFields
				- previousState.UpdateFields);
		addUnsignedInteger("UpdateFieldsApi", UpdateFieldsApi
				- previousState.UpdateFieldsApi);
		addUnsignedInteger("GlobChainUpdates", ChainUpdates);
		addUnsignedInteger("GlobChainUpdatesApi", ChainUpdatesApi);
		addUnsignedInteger("GlobUpdateRecs", UpdateRecs);
		addUnsignedInteger("GlobUpdateRecsApi", UpdateRecsApi);
		addUnsignedInteger("GlobUpdateFields", UpdateFields);
		addUnsignedInteger("GlobUpdateFieldsApi", UpdateFieldsApi);
		// The cast keeps the value exact up to Integer.MAX_VALUE KB.
		addUnsignedInteger("TotalMemory", (int) MemSize);
		addDouble("AvgMemory", MemPct);
		addDouble("AvgCpu", AvgCpu);
		addLTime("TotalCpu", TotalCpu);
		addString("PName", PName);
		addLTime("TStamp", TStamp);
		// Key strings are the published field names, so changing the spelling PeekCpu changes the
		// output.
		addDouble("PeekCpu", PeakCpu);
		addFormattedTime("PeekCpuTime", PeakCpuTime);
		addUnsignedInteger("GlobUpdateRecsSub", GlobUpdateRecsSub);
		addUnsignedInteger("GlobMsgSnpRecsRecv", GlobMsgSnpRecsRecv);
		addUnsignedInteger("GlobMsgSnpFieldsRecv", GlobMsgSnpFieldsRecv);
		addUnsignedInteger("GlobMsgSnpRecsSent", GlobMsgSnpRecsSent);
		addUnsignedInteger("GlobMsgSnpFieldsSent", GlobMsgSnpFieldsSent);
		addUnsignedInteger("GlobMsgRecsRecv", GlobMsgRecsRecv);
		addUnsignedInteger("GlobMsgFieldsRecv", GlobMsgFieldsRecv);
		addUnsignedInteger("GlobMsgRecsSent", GlobMsgRecsSent);
		addUnsignedInteger("GlobMsgFieldsSent", GlobMsgFieldsSent);
		addFormattedTime("ReportTime", ReportTime);
		return dout.toByteArray();
	}

	/**
	 * @return the pid
	 */
	public int getPID() {
		return pid;
	}

	/**
	 * @return the averageCpu
	 */
	double getAvgCpu() {
		return AvgCpu;
	}

	/**
	 * @return the averageMemory
	 */
	double getAvgMemory() {
		return MemPct;
	}

	/**
	 * @return the chainUpdates
	 */
	int getChainUpdates() {
		return ChainUpdates;
	}

	/**
	 * @return the chainUpdatesApplication
	 */
	int getChainUpdatesApi() {
		return ChainUpdatesApi;
	}

	/**
	 * @return the clientFieldsReceived
	 */
	int getGlobMsgFieldsRecv() {
		return GlobMsgFieldsRecv;
	}

	/**
	 * @return the clientFieldsSent
	 */
	int getGlobMsgFieldsSent() {
		return GlobMsgFieldsSent;
	}

	/**
	 * @return the clientRecordsReceived
	 */
	int getGlobMsgRecsRecv() {
		return GlobMsgRecsRecv;
	}

	/**
	 * @return the clientRecordsSent
	 */
	int getGlobMsgRecsSent() {
		return GlobMsgRecsSent;
	}

	/**
	 * @return the clientSnapshotFieldsReceived
	 */
	int getGlobMsgSnpFieldsRecv() {
		return GlobMsgSnpFieldsRecv;
	}

	/**
	 * @return the clientSnapshotFieldsSent
	 */
	int getGlobMsgSnpFieldsSent() {
		return GlobMsgSnpFieldsSent;
	}

	/**
	 * @return the clientSnapshotRecordsReceived
	 */
	int getGlobMsgSnpRecsRecv() {
		return GlobMsgSnpRecsRecv;
	}

	/**
	 * @return the clientSnapshotRecordsSent
	 */
	int getGlobMsgSnpRecsSent() {
		return GlobMsgSnpRecsSent;
	}

	/**
	 * @return the clientUpdateRecord
	 */
	int getGlobUpdateRecsSub() {
		return GlobUpdateRecsSub;
	}

	/**
	 * @return the lastPrepareOutput
	 */
	long getLastPrepareOutput() {
		return lastPrepareOutput;
	}

	/**
	 * @return the lastRange
	 */
	int getLastRange() {
		return LastRange;
	}

	/**
	 * @return the lastSample
	 */
	long getLastSample() {
		return lastSample;
	}

	/**
	 * @return the peekCpu
	 */
	double getPeakCpu() {
		return PeakCpu;
	}

	/**
	 * @return the peekCpuTime
	 */
	long getPeakCpuTime() {
		return PeakCpuTime;
	}

	/**
	 * @return the published
	 */
	int getPublished() {
		return Published;
	}

	/**
	 * @return the publishedApi
	 */
	int getPublishedApi() {
		return PublishedApi;
	}

	/**
	 * @return the reportTime
	 */
	long getReportTime() {
		return ReportTime;
	}

	/**
	 * @return the subscribed_Fields
	 */
	int getSubscribed_Fields() {
		return Subscribed_Fields;
	}

	/**
	 * @return the subscribed_FieldsApi
	 */
	int getSubscribed_FieldsApi() {
		return Subscribed_FieldsApi;
	}

	/**
	 * @return the subscribed_Recs
	 */
	int getSubscribed_Recs() {
		return Subscribed_Recs;
	}

	/**
	 * @return the subscribed_RecsApi
	 */
	int getSubscribed_RecsApi() {
		return Subscribed_RecsApi;
	}

	/**
	 * @return the supplied_Fields
	 */
	int getSupplied_Fields() {
		return Supplied_Fields;
	}

	/**
	 * @return the supplied_FieldsApi
	 */
	int getSupplied_FieldsApi() {
		return Supplied_FieldsApi;
	}

	/**
	 * @return the supplied_Recs
	 */
	int getSupplied_Recs() {
		return Supplied_Recs;
	}

	/**
	 * @return the supplied_RecsApi
	 */
	int getSupplied_RecsApi() {
		return Supplied_RecsApi;
	}

	/**
	 * @return the totalCpu
	 */
	long getTotalCpu() {
		return TotalCpu;
	}

	/**
	 * @return the totalMemory
	 */
	long getTotalMemory() {
		return MemSize;
	}

	/**
	 * @return the tStamp
	 */
	long getTStamp() {
		return TStamp;
	}

	/**
	 * @return the updateFields
	 */
	int getUpdateFields() {
		return UpdateFields;
	}

	/**
	 * @return the updateFieldsApi
	 */
	int getUpdateFieldsApi() {
		return UpdateFieldsApi;
	}

	/**
	 * @return the updateRecs
	 */
	int getUpdateRecs() {
		return UpdateRecs;
	}

	/**
	 * @return the updateRecsApi
	 */
	int getUpdateRecsApi() {
		return UpdateRecsApi;
	}

}
