/*
 * Keeps the live state and traffic statistics of one connection and serializes them as a record
 * through the inherited MkvDBRecordWriter. Callers feed it delay samples through updateRTD,
 * counter increments, queue samples and Bin/Bout values; resetTempVar starts a new statistics
 * period, and toByteArray writes a snapshot. Two CT_CONNECTION_STAT_Record objects are held:
 * StatLast is cleared on each reset, while StatTotal is never cleared here. toByteArray, updateRTD
 * and resetTempVar are synchronized on this object; the counter and setter methods are not.
 */
package com.selvolix.table;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.enums.MkvConnectionDir;
import com.selvolix.utils.MkvConnectionDirHelp;
import com.selvolix.utils.MkvDate;

/**
 * CT_CONNECTION - Standard ion Table
 */

public class CT_CONNECTION_Record extends MkvDBRecordWriter {

	
	public String ComponentName;
	public boolean IsMine;
	public boolean IsAPI;
	public String ConnType;
	public String Status; // START,STOP,RUN
	public String Type; // PUB,SUB,QCLI,QSRV
	/**
	 * Holds the running average delay, recomputed by updateRTD and set back to zero by
	 * resetTempVar.
	 */
	public long RtDelay; // in milliseconds
	public int IsCluster;

	/**
	 * Returns the int running sum of delays widened to long; it is zero after resetTempVar.
	 */
	public final long get_int_totRTD() {
		return _int_totRTD;
	}

	public final double getBin() {
		return Bin;
	}

	public final double getBout() {
		return Bout;
	}

	public final String getComponentName() {
		return ComponentName;
	}

	public final String getConnType() {
		return ConnType;
	}

	public final boolean isAPI() {
		return IsAPI;
	}

	public final int getIsCluster() {
		return IsCluster;
	}

	public final boolean isMine() {
		return IsMine;
	}

	public final long getLastRange() {
		return LastRange;
	}

	public final long getMsgRecDisc() {
		return MsgRecDisc;
	}

	public final long getMsgRecSnpRecv() {
		return MsgRecSnpRecv;
	}

	public final long getMsgRecSnpSent() {
		return MsgRecSnpSent;
	}

	public final long getMsgRecSus() {
		return MsgRecSus;
	}

	public final long getPeakMsgRecQueued() {
		return PeakMsgRecQueued;
	}

	public final long getReportTime() {
		return ReportTime;
	}

	public final String getStatus() {
		return Status;
	}

	public final long getSubRecIn() {
		return SubRecIn;
	}

	public final long getSubRecOut() {
		return SubRecOut;
	}

	public final long getTStamp() {
		return TStamp;
	}

	public final String getType() {
		return Type;
	}
	
	
	// statistics
	CT_CONNECTION_STAT_Record StatLast = new CT_CONNECTION_STAT_Record();
	/**
	 * Unlike StatLast, resetTempVar does not clear this record, so its counts build up across
	 * periods.
	 */
	CT_CONNECTION_STAT_Record StatTotal = new CT_CONNECTION_STAT_Record();
	/**
	 * Starts as the constructor's freq and is replaced by the "statime" property on every
	 * resetTempVar.
	 */
	public int LastRange; // Statistics Range in Msecs
	/**
	 * Set at construction, then overwritten with the current time by each toByteArray call.
	 */
	public long TStamp = MkvDate.getLocaltime(); // Time of last statistics reported
	
	// RTD values
	private long RtDelayPeak; // in milliseconds
	private long RtDelayPeakTime; // Time when peak detected
	private int RtDelayMsg; // Number of delayed msgs
	private double Bin;
	private double Bout;
	//end of RTD values
	
	// RTD temporary values
	private int _int_totRTD; //Total time of received messages (used in Average calculation)
	private int RtDelayPeakQueueSize;
	
	
	private int SubRecIn;
	private int SubRecOut;
	private int MsgRecSnpRecv;
	private int MsgRecSnpSent;
	private int MsgRecDisc;
	private long ReportTime;
	private int MsgRecSus;
	private int PeakMsgRecQueued;
	
	/**
	 * While true, the next setMsgRecQueued sample replaces the peak outright instead of being
	 * compared with it.
	 */
	private boolean resetPeakMsgRecQueued = true;

	
	//---------synchronized ------------
	public final synchronized boolean updateRTD(int delay, int nBlocks){
		boolean res = false;
		RtDelayMsg ++;
		
		if (delay>RtDelayPeak){
			RtDelayPeak = delay;
			RtDelayPeakTime = MkvDate.getLocaltime();
			RtDelayPeakQueueSize = nBlocks;
			res = true;
		}
		
		_int_totRTD += delay;
		RtDelay = _int_totRTD/RtDelayMsg;
		
		return res;
				
	}
	//- end synchronized ------------


	//RTD
	public final void setBin(double Bin) {
		this.Bin = Bin;
	}

	public final void setBout(double Bout) {
		this.Bout = Bout;
	}
	
	//subscriptions
	public final void incrSubRecIn(){
		SubRecIn++;
	}
	
	public final void incrSubRecOut(){
		SubRecOut++;
	}
	
	public final void decrSubRecIn(){
		SubRecIn--;
	}
	
	public final void decrSubRecOut(){
		SubRecOut--;
	}

	//messages
	public final void incrMsgRecSnpRecv(){
		MsgRecSnpRecv ++;
	}
	
	public final void incrMsgRecSnpSent(){
		MsgRecSnpSent ++;
	}
	
	public final void incrMsgRecDisc(){
		MsgRecDisc ++;
	}
	
	public final void incrMsgRecSus(){
		MsgRecSus ++;
	}
	
	/**
	 * The first sample after a reset becomes the peak even if it is lower: with peak 50, a reset
	 * and then sample 5, the peak is 5, and a later 8 raises it to 8.
	 */
	public final void setMsgRecQueued(int sample){
		if (resetPeakMsgRecQueued){
			resetPeakMsgRecQueued = false;
			PeakMsgRecQueued = sample;
		}
		else{
			if (PeakMsgRecQueued<sample)
				PeakMsgRecQueued=sample;
		}
			
		
		
	}


	////////////////////////

	public CT_CONNECTION_Record(Mkv mkv, String _component, boolean _isMine,
			boolean _isApi, MkvConnectionDir _connType, String _status,
			String _type, boolean isCluster, int freq) {
		super(mkv);

		
		
		ComponentName = _component;
		IsMine = _isMine;
		IsAPI = _isApi;
		// For a connection not owned by this side the direction is swapped before storing, so the
		// string is always written from this side's view; a null direction is stored as UNKNOWN.
		if (_connType != null){
			if (_isMine)
				ConnType = _connType.toString();
			else
				ConnType = MkvConnectionDirHelp.swap(_connType).toString();
		}
		else
			ConnType = MkvConnectionDir.UNKNOWN.toString();
		
		Status = _status;
		Type = _type;
		RtDelay = 0;
		// Stored as 1 or 0 because it is written as an integer column.
		IsCluster = isCluster?1:0;
		LastRange = freq;

	}
	
	/**
	 * Starts a new statistics period: clears the delay average, peak and sample count, arms the
	 * queue-peak reset and clears StatLast. StatTotal, the subscription and message counters, and
	 * Bin/Bout are left untouched.
	 */
	public final synchronized void resetTempVar(){
		RtDelayMsg = 0;
		RtDelayPeak = 0L;
		RtDelayPeakTime = 0L;
		RtDelayPeakQueueSize = 0;
		_int_totRTD = 0;
		RtDelay = 0L;
		resetPeakMsgRecQueued = true;
		StatLast.reset();
		LastRange = mkv.getProperties().getIntProperty("statime");
	}
	
	
	/**
	 * Method already synchronized as others internal methods
	 */
	public final synchronized byte[] toByteArray() {
		// Both timestamps get the same time, so the written TStamp and ReportTime always agree for
		// one snapshot.
		TStamp = ReportTime = MkvDate.getLocaltime();
		
		// Clears the shared output buffer so the returned bytes hold only this snapshot and not
		// fields from earlier calls.
		dout.reset();
		addString("ComponentName", ComponentName);
		addBoolean("IsMine", IsMine);
		addBoolean("IsApi", IsAPI);
		addString("ConnType", ConnType);
		addString("Status", Status);
		addString("Type", Type);
		
		// RTD
		addIntegerLTime("RtDelay", RtDelay);
		
		addInteger("IsCluster", IsCluster);
		
		//statistics
		addUnsignedInteger("StatLast.SUPin", StatLast.SUPin);
		addUnsignedInteger("StatLast.SUPout", StatLast.SUPout);
		addUnsignedInteger("StatLast.SUBin", StatLast.SUBin);
		addUnsignedInteger("StatLast.SUBout", StatLast.SUBout);
		addUnsignedInteger("StatLast.FCin", StatLast.FCin);
		addUnsignedInteger("StatLast.FCout", StatLast.FCout);
		addUnsignedInteger("StatLast.TRin", StatLast.TRin);
		addUnsignedInteger("StatLast.TRout", StatLast.TRout);
		addUnsignedInteger("StatLast.PUBin", StatLast.PUBin);
		addUnsignedInteger("StatLast.PUBout", StatLast.PUBout);
		addUnsignedInteger("StatLast.CHAINin", StatLast.CHAINin);
		addUnsignedInteger("StatLast.CHAINout", StatLast.CHAINout);
		addUnsignedInteger("StatTotal.SUPin", StatTotal.SUPin);
		addUnsignedInteger("StatTotal.SUPout", StatTotal.SUPout);
		addUnsignedInteger("StatTotal.SUBin", StatTotal.SUBin);
		addUnsignedInteger("StatTotal.SUBout", StatTotal.SUBout);
		addUnsignedInteger("StatTotal.FCin", StatTotal.FCin);
		addUnsignedInteger("StatTotal.FCout", StatTotal.FCout);
		addUnsignedInteger("StatTotal.TRin", StatTotal.TRin);
		addUnsignedInteger("StatTotal.TRout", StatTotal.TRout);
		addUnsignedInteger("StatTotal.PUBin", StatTotal.PUBin);
		addUnsignedInteger("StatTotal.PUBout", StatTotal.PUBout);
		addUnsignedInteger("StatTotal.CHAINin", StatTotal.CHAINin);
		addUnsignedInteger("StatTotal.CHAINout", StatTotal.CHAINout);
		addUnsignedInteger("LastRange", LastRange);
		addLTime("TStamp", TStamp);
		
		//RTD
		addIntegerLTime("RtDelayPeek", RtDelayPeak);
		addFormattedTime("RtDelayPeekTime", RtDelayPeakTime);
		
		addUnsignedInteger("RtDelayMsg", RtDelayMsg);
		addDouble("Bin", Bin);
		addDouble("Bout", Bout);
		addUnsignedInteger("SubRecIn", SubRecIn);
		addUnsignedInteger("SubRecOut", SubRecOut);
		addUnsignedInteger("MsgRecSnpRecv", MsgRecSnpRecv);
		addUnsignedInteger("MsgRecSnpSent", MsgRecSnpSent);
		addUnsignedInteger("MsgRecDisc", MsgRecDisc);
		addFormattedTime("ReportTime", ReportTime);
		addUnsignedInteger("MsgRecSus", MsgRecSus);
		addUnsignedInteger("PeakMsgRecQueued", PeakMsgRecQueued);

		return dout.toByteArray();
	}

	public final CT_CONNECTION_STAT_Record getStatLast() {
		return StatLast;
	}

	public final CT_CONNECTION_STAT_Record getStatTotal() {
		return StatTotal;
	}


	public final long getRtDelay() {
		return RtDelay;
	}




	public final long getRtDelayMsg() {
		return RtDelayMsg;
	}


	public final long getRtDelayPeak() {
		return RtDelayPeak;
	}


	/**
	 * Returns the formatted time of the last new peak; after resetTempVar the stored time is 0
	 * until updateRTD sees a delay above zero.
	 */
	public final String getRtDelayPeakTime() {
		return MkvDate.formatTime(RtDelayPeakTime);
	}
	
	public final String getLastTStamp() {
		return MkvDate.formatTime(TStamp);
	}
	
	public final int getRtDelayPeakQueueSize() {
		return RtDelayPeakQueueSize;
	}
	
	
	

}
