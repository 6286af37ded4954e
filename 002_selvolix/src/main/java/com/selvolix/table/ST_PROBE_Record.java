/*
 * Accumulates update delay statistics for one component and serializes them as a record. Each add
 * method turns its input into a delay and passes it to setDelays, which tracks the count, minimum,
 * maximum and a sum of offsets above the minimum. toByteArray then derives the average with
 * prepareForOutput, writes the fields and resets the window, so each call reports only the updates
 * since the previous one.
 */
package com.selvolix.table;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.PrivateMkvProxy;
import com.selvolix.utils.MkvDate;
import com.selvolix.utils.MkvSupplyTimeStamp;

public class ST_PROBE_Record extends MkvDBRecordWriter {

	String Component;
	int Delay;
	long Time;
	int NumUpdates;
	int DiscartedUpdates;
	int DelayMin;
	int DelayMax;
	int TotUpdates;
	long ReportTime;
	long DelayMaxTime;
	double delaySum;

	boolean changed = true;

	public ST_PROBE_Record(String originator, Mkv mkv) {
		super(mkv);
		Component = originator;
	}

	/**
	 * True before the first report, and afterwards whenever updates or discards arrived since the
	 * last reset.
	 */
	public boolean changed() {
		return changed || (NumUpdates + DiscartedUpdates > 0);
	}

	int min_offset;

	/**
	 * calctype 1 measures the delay from a supply timestamp, 2 takes delta as given and 3 only
	 * counts a discarded update.
	 */
	private void setDelays(int tstamp, int delta, int calctype) {
		final int gettstamp = 1;
		final int getdelta = 2;
		final int discardDelay = 3;

		int delay;

		switch (calctype) {
		case gettstamp:
			delay = MkvSupplyTimeStamp.diffSupplyTimeStamp(tstamp,
					PrivateMkvProxy.getMkvSupplyTimeStamp(mkv).get());
			// When a delay's sign is opposite to the stored minimum, the window is cleared and
			// this sample is dropped.
			if ((delay > 0 && DelayMin < 0) || (delay < 0 && DelayMin > 0)) {
				reset();
				return;
			}
			break;

		case getdelta:
			delay = delta;
			break;

		case discardDelay:
			DiscartedUpdates++;
			return;
		default:
			return;
		}

		// TotUpdates is never cleared by reset, so it keeps counting across reports.
		TotUpdates++;
		int addendum;
		// The first sample sets both bounds, and its offset from the minimum is zero.
		if (NumUpdates == 0) {
			DelayMax = delay;
			DelayMin = delay;
			addendum = 0;
			DelayMaxTime = MkvDate.getLocaltime();
		} else if (delay < DelayMin) {
			// the sum holds offsets from the minimum, so rebase it on the new one
			if (calctype == discardDelay)
				addendum = delay;
			else
				addendum = (DelayMin - delay) * NumUpdates;
			DelayMin = delay;
		} else {
			// Since delay is at least DelayMin here, its offset added to the sum is never
			// negative.
			if (delay > DelayMax) {
				DelayMax = delay;
				DelayMaxTime = MkvDate.getLocaltime();
			}
			if (calctype == discardDelay)
				addendum = delay;
			else
				addendum = delay - DelayMin;
		}

		NumUpdates++;

		delaySum += addendum;
		return;
	}

	public void addUpdate(long lastTStamp, boolean ignore) {
		// Only the remainder modulo 1,000,000,000 is passed on as the int timestamp.
		this.setDelays((int) (lastTStamp % 1000000000L), 0, ignore ? 3 : 1);
	}

	public void addDelay(int delay, boolean discardDelay) {
		this.setDelays(0, delay, discardDelay ? 3 : 2);
	}

	public void addMilliUpdate(long lastTStamp, boolean ignore) {
		this.setDelays(PrivateMkvProxy.getMkvSupplyTimeStamp(mkv).fromMillis(
				lastTStamp), 0, ignore ? 3 : 1);
	}

	public void addMilliDelay(int delay, boolean discardDelay) {
		this.setDelays(0, PrivateMkvProxy.getMkvSupplyTimeStamp(mkv)
				.fromMillis(delay), discardDelay ? 3 : 2);
	}

	/**
	 * Clears the window but keeps TotUpdates; changed becomes false only after a window with no
	 * updates.
	 */
	void reset() {
		if (NumUpdates + DiscartedUpdates == 0) {
			changed = false;
		}
		Delay = 0;
		Time = 0;
		NumUpdates = 0;
		DiscartedUpdates = 0;
		DelayMin = 0;
		DelayMax = 0;
		ReportTime = 0;
		DelayMaxTime = 0;
		delaySum = 0;
	}

	void prepareForOutput(long currentTime) {
		if (NumUpdates > 0) {
			// With delays 5 then 3, the sum becomes (5-3)*1 = 2 and the minimum 3, so Delay = 3 +
			// 2/2 = 4.
			Delay = DelayMin + (int) (delaySum / NumUpdates);
		} else {
			Delay = DelayMin;
		}
		ReportTime = currentTime;
		Time = currentTime;
	}

	public byte[] toByteArray() {

		prepareForOutput(MkvDate.getLocaltime());
		try {
			dout.reset();
			addString("Component", Component);
			addInteger("Delay", Delay);
			addLTime("Time", Time);
			// The published update count includes discarded updates.
			addInteger("NumUpdates", NumUpdates + DiscartedUpdates);
			addInteger("DelayMin", DelayMin);
			addInteger("DelayMax", DelayMax);
			addUnsignedInteger("TotUpdates", TotUpdates);
			addFormattedTime("ReportTime", ReportTime);
			addFormattedTime("DelayMaxTime", DelayMaxTime);
			return dout.toByteArray();
		} finally {
			// Reset runs even if serialization throws, so each call starts a fresh window.
			reset();
		}
	}
}
