/*
 * Holds twelve int counters, an in and out pair for each message kind, for one connection.
 * CT_CONNECTION_Record keeps one instance per period and one for totals and reads the
 * package-private fields directly when serializing. Counters change through the setters, the incr
 * methods and addPUBin/addPUBout; reset zeroes them, and add and set merge or copy another record
 * field by field.
 */
package com.selvolix.table;

/**
 * CT_CONNECTION_STAT - Standard ion Table
 */
public class CT_CONNECTION_STAT_Record {

	// full_stats
	int SUPin;
	/**
	 * Fields are package-private, not private, so CT_CONNECTION_Record can read them directly in
	 * toByteArray.
	 */
	int SUPout;
	int SUBin;
	int SUBout;
	int FCin;
	int FCout;
	int TRin;
	int TRout;
	int PUBin;
	int PUBout;
	int CHAINin;
	int CHAINout;

	public final int getCHAINin() {
		return CHAINin;
	}

	public final void setCHAINin(int CHAINin) {
		this.CHAINin = CHAINin;
	}

	public final int getCHAINout() {
		return CHAINout;
	}

	public final void setCHAINout(int CHAINout) {
		this.CHAINout = CHAINout;
	}

	public final int getFCin() {
		return FCin;
	}

	public final void setFCin(int FCin) {
		this.FCin = FCin;
	}

	public final int getFCout() {
		return FCout;
	}

	public final void setFCout(int FCout) {
		this.FCout = FCout;
	}

	public final int getPUBin() {
		return PUBin;
	}

	public final void setPUBin(int PUBin) {
		this.PUBin = PUBin;
	}

	public final int getPUBout() {
		return PUBout;
	}

	public final void setPUBout(int PUBout) {
		this.PUBout = PUBout;
	}

	public final int getSUBin() {
		return SUBin;
	}

	public final void setSUBin(int SUBin) {
		this.SUBin = SUBin;
	}

	public final int getSUBout() {
		return SUBout;
	}

	public final void setSUBout(int SUBout) {
		this.SUBout = SUBout;
	}

	public final int getSUPin() {
		return SUPin;
	}

	public final void setSUPin(int SUPin) {
		this.SUPin = SUPin;
	}

	public final int getSUPout() {
		return SUPout;
	}

	public final void setSUPout(int SUPout) {
		this.SUPout = SUPout;
	}

	public final int getTRin() {
		return TRin;
	}

	public final void setTRin(int TRin) {
		this.TRin = TRin;
	}

	public final int getTRout() {
		return TRout;
	}

	public final void setTRout(int TRout) {
		this.TRout = TRout;
	}

	public final void incrSUPin() {
		SUPin++;
	}

	public final void incrSUPout() {
		SUPout++;
	}

	public final void incrSUBin() {
		SUBin++;
	}

	public final void incrSUBout() {
		SUBout++;
	}

	public final void incrFCin() {
		FCin++;
	}

	public final void incrFCout() {
		FCout++;
	}

	public final void incrTRin() {
		TRin++;
	}

	public final void incrTRout() {
		TRout++;
	}

	/**
	 * Adds a batch count in one call; n is not checked, so a negative n lowers the counter.
	 */
	public final void addPUBin(int n) {
		PUBin = PUBin + n;
	}
	
	public final void incrPUBin() {
		PUBin++;
	}

	public final void addPUBout(int n) {
		PUBout = PUBout + n;
	}
	
	public final void incrPUBout() {
		PUBout++;
	}

	public final void incrCHAINin() {
		CHAINin++;
	}

	public final void incrCHAINout() {
		CHAINout++;
	}

	/**
	 * Zeroes all twelve counters; CT_CONNECTION_Record calls it on StatLast at each new period.
	 */
	public final void reset() {
		SUPin = 0;
		SUPout = 0;
		SUBin = 0;
		SUBout = 0;
		FCin = 0;
		FCout = 0;
		TRin = 0;
		TRout = 0;
		PUBin = 0;
		PUBout = 0;
		CHAINin = 0;
		CHAINout = 0;
	}

	/**
	 * Adds each counter of the given record to this one, leaving the argument unchanged: with
	 * SUPin 5 here and 3 there, SUPin becomes 8.
	 */
	public final void add(final CT_CONNECTION_STAT_Record record) {
		SUPin = SUPin + record.SUPin;
		SUPout = SUPout + record.SUPout;
		SUBin = SUBin + record.SUBin;
		SUBout = SUBout + record.SUBout;
		FCin = FCin + record.FCin;
		FCout = FCout + record.FCout;
		TRin = TRin + record.TRin;
		TRout = TRout + record.TRout;
		PUBin = PUBin + record.PUBin;
		PUBout = PUBout + record.PUBout;
		CHAINin = CHAINin + record.CHAINin;
		CHAINout = CHAINout + record.CHAINout;
	}

	/**
	 * Copies the values, not the object, so later changes to the argument do not affect this
	 * record.
	 */
	public final void set(final CT_CONNECTION_STAT_Record record) {
		SUPin = record.SUPin;
		SUPout = record.SUPout;
		SUBin = record.SUBin;
		SUBout = record.SUBout;
		FCin = record.FCin;
		FCout = record.FCout;
		TRin = record.TRin;
		TRout = record.TRout;
		PUBin = record.PUBin;
		PUBout = record.PUBout;
		CHAINin = record.CHAINin;
		CHAINout = record.CHAINout;
	}

}
