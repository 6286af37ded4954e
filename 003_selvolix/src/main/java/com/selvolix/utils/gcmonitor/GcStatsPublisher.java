/*
 * Publishes JVM garbage-collection and memory statistics into three custom stats tables built in
 * the constructor: per-interval GC stats, per-event major collection stats, and heap usage.
 * Collections are accumulated through recordCollection into synchronized counters, which the stats
 * framework drains and resets on each produceStats callback while adding pool sizes in KB,
 * optional stop-the-world deltas from pauseSource, and an allocation rate. publishMajorCollection
 * sends a major-collection row straight away. If table setup throws, later fields stay null; if
 * pauseSource cannot be created, the stop-the-world fields publish zero.
 */
package com.selvolix.utils.gcmonitor;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvCustomStatsTable;
import com.selvolix.mkv.MkvLog;
import com.selvolix.mkv.MkvType;
import com.selvolix.mkv.PrivateMkvProxy;
import com.selvolix.mkv.CustomStatsWrapper;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.events.MkvCustomStatsListener;
import com.selvolix.mkv.helper.MkvSupplyBuilder;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.List;

class GcStatsPublisher {
	/**
	 * Count, duration and recoveredKBs fields are interval deltas written by recordCollection and
	 * read and zeroed by produceStats under this listener's lock; the last* fields are touched
	 * only by produceStats and carry baselines between samples.
	 */
	class CollectionStatsListener implements MkvCustomStatsListener {
		int minorCount = 0, majorCount = 0;
		long minorDuration = 0, majorDuration = 0;
		long lastMinorStw = 0, lastMajorStw = 0;
		long lastHeapTotal = 0;
		long recoveredKBs = 0;
		/**
		 * Initialised when the listener is created, so the first allocation rate covers the time
		 * since construction.
		 */
		long lastSampleTime = System.currentTimeMillis();

		@Override
		public void produceStats(MkvCustomStatsTable table) {
			// !!! Get data
			int MinCollCnt;
			long MinCollDur;
			int MajCollCnt;
			long MajCollDur;
			long recoveredKBs;
			// These stay zero when pauseSource is null, so the STW fields then publish 0.
			long MinCollStw = 0;
			long MajCollStw = 0;

			// !!! Copy the counters to locals while holding the lock
			synchronized (this) {
				// Snapshot and reset share one synchronized block with recordCollection, so a
				// concurrently recorded collection lands in this interval or the next and is not
				// lost between the read and the reset.
				MinCollCnt = minorCount;
				MinCollDur = minorDuration;
				MajCollCnt = majorCount;
				MajCollDur = majorDuration;
				// The local shadows the field, which is why the field is reached through this.
				recoveredKBs = this.recoveredKBs;
				
				// !!! Reset any delta counts
				minorDuration = 0;
				minorCount = majorCount = 0;
				majorDuration = 0;
				this.recoveredKBs = 0;
			}

			// !!! If the JvmStat trick to get STW times succeeded
			if (GcStatsPublisher.this.pauseSource != null) {
				try {
					// !!! Get STW collection time
					MinCollStw = GcStatsPublisher.this.pauseSource.collector0Millis();
					MajCollStw = GcStatsPublisher.this.pauseSource.collector1Millis();

					// !!! Now get difference between this and last sample
					long oldMajCollStw = lastMajorStw;
					long oldMinCollStw = lastMinorStw;
					lastMinorStw = MinCollStw;
					lastMajorStw = MajCollStw;

					MinCollStw = MinCollStw - oldMinCollStw;
					MajCollStw = MajCollStw - oldMajCollStw;
				} catch (Exception e) {
					// If a read throws, both deltas become zero and the stored baselines keep
					// whatever values they held before the exception.
					MinCollStw = 0;
					MajCollStw = 0;
				} // !!! Swallow it
				// Only when collections were recorded (duration above zero) and the recorded
				// duration is below the pause delta is it raised to the pause delta, e.g. 8 ms
				// with STW 12 ms becomes 12; a zero duration stays zero.
				if (MinCollDur > 0 && MinCollDur < MinCollStw)
					MinCollDur = MinCollStw;
				if (MajCollDur > 0 && MajCollDur < MajCollStw)
					MajCollDur = MajCollStw;
			}

			long YoungGenUse = 0;
			long YoungGenMax = 0;
			long OldGenUse = 0;
			long OldGenMax = 0;
			long PermGenUse = 0;
			long PermGenMax = 0;
			try
			{
				// Pools are grouped by lowercase name substring; because of the else-if order a
				// name matching keywords of several groups counts only in the first matching
				// group, and pools matching none are ignored.
				List<MemoryPoolMXBean> pools = ManagementFactory.getMemoryPoolMXBeans();
				for (MemoryPoolMXBean pool : pools)
				{
					MemoryUsage usage = pool.getUsage();
					if (pool.getName().toLowerCase().contains("eden") || pool.getName().toLowerCase().contains("survivor"))
					{
						YoungGenUse += usage.getUsed();
						// MemoryUsage.getMax returns -1 when a pool's maximum is undefined, and
						// that value is added as it is.
						YoungGenMax += usage.getMax();
					}
					else if (pool.getName().toLowerCase().contains("old")
							|| pool.getName().toLowerCase().contains("tenured"))
					{
						OldGenUse += usage.getUsed();
						OldGenMax += usage.getMax();
					}
					else if (pool.getName().toLowerCase().contains("perm") || pool.getName().toLowerCase().contains("meta"))
					{
						PermGenUse += usage.getUsed();
						PermGenMax += usage.getMax();
					}
				}
				
				// Bytes become KB by integer division after summing, so rounding happens once per
				// group.
				YoungGenUse /= (1024);
				YoungGenMax /= (1024);
				OldGenUse /= (1024);
				OldGenMax /= (1024);
				PermGenUse /= (1024);
				PermGenMax /= (1024);
			}
			catch(Exception e)
			{
			}
			
			// The total includes permanent/metaspace use as well as young and old generation use.
			long heapTotal = (YoungGenUse + OldGenUse + PermGenUse);
			// Allocation this interval is heap growth plus KB freed by collections since the last
			// sample: 50000 to 52000 KB with 30000 KB recovered gives 32000 KB. A negative result
			// is clamped to 0.
			long heapAllocsKBpi = heapTotal - lastHeapTotal + recoveredKBs;
			if (heapAllocsKBpi < 0)
				heapAllocsKBpi = 0;

			long now = System.currentTimeMillis();
			long elapsed = now - lastSampleTime;
			// Scaled to KB per second over wall-clock time: 32000 KB over 4000 ms gives
			// 1000*32000/4000 = 8000. Elapsed time of zero or less yields 0 instead of a division
			// by zero.
			int heapAllocKBps = (elapsed > 0) ? (int) (1000 * heapAllocsKBpi / elapsed) : 0;
			// Baselines are updated only after this sample has used them.
			lastHeapTotal = heapTotal;
			lastSampleTime = now;

			// !!! Setup and send the data
			MkvType type = table.getType();
			// Indexes are looked up by name from the table's type, so the order in which fields
			// were declared in the constructor does not matter; Component was set once in the
			// constructor and is not rewritten here.
			collectionSupply.setField(type.getFieldIndex("YoungGenUse"), YoungGenUse);
			collectionSupply.setField(type.getFieldIndex("YoungGenMax"), YoungGenMax);
			collectionSupply.setField(type.getFieldIndex("OldGenUse"), OldGenUse);
			collectionSupply.setField(type.getFieldIndex("OldGenMax"), OldGenMax);
			collectionSupply.setField(type.getFieldIndex("PermGenUse"), PermGenUse);
			collectionSupply.setField(type.getFieldIndex("PermGenMax"), PermGenMax);
			collectionSupply.setField(type.getFieldIndex("MinCollCnt"), MinCollCnt);
			collectionSupply.setField(type.getFieldIndex("MinCollDur"), MinCollDur);
			collectionSupply.setField(type.getFieldIndex("MajCollCnt"), MajCollCnt);
			collectionSupply.setField(type.getFieldIndex("MajCollDur"), MajCollDur);
			collectionSupply.setField(type.getFieldIndex("MinCollStw"), MinCollStw);
			collectionSupply.setField(type.getFieldIndex("MajCollStw"), MajCollStw);
			collectionSupply.setField(type.getFieldIndex("HeapAllocKBps"), heapAllocKBps);
			table.send(collectionSupply.getSupply(), -1);
		}

		/**
		 * Called through the outer recordCollection, possibly from another thread than
		 * produceStats; each call adds one to the chosen count and sums the duration and recovered
		 * KB.
		 */
		synchronized void recordCollection(boolean isMajor, long duration, long recoveredKBs) {
			if (isMajor) {
				++majorCount;
				majorDuration += duration;
			} else {
				++minorCount;
				minorDuration += duration;
			}
			this.recoveredKBs += recoveredKBs;
		}
	}

	/**
	 * Rows for the major table are pushed by publishMajorCollection rather than produced in this
	 * callback.
	 */
	class MajorStatsListener implements MkvCustomStatsListener {
		@Override
		public void produceStats(MkvCustomStatsTable table) {
		}
	}

	class HeapStatsListener implements MkvCustomStatsListener {
		@Override
		public void produceStats(MkvCustomStatsTable table) {
			// Heap and non-heap figures are sent in bytes, unlike the collection table's KB
			// values.
			MemoryMXBean memBean = ManagementFactory.getMemoryMXBean();
			MemoryUsage heapUsage = memBean.getHeapMemoryUsage();
			MemoryUsage nonHeapUsage = memBean.getNonHeapMemoryUsage();
			GcStatsPublisher.this.heapSupply.setField(table.getType().getFieldIndex("HeapUsed"), heapUsage.getUsed());
			GcStatsPublisher.this.heapSupply.setField(table.getType().getFieldIndex("HeapCommit"), heapUsage.getCommitted());
			GcStatsPublisher.this.heapSupply.setField(table.getType().getFieldIndex("HeapMax"), heapUsage.getMax());
			GcStatsPublisher.this.heapSupply.setField(table.getType().getFieldIndex("NonHeapUsed"), nonHeapUsage.getUsed());
			GcStatsPublisher.this.heapSupply.setField(table.getType()
					.getFieldIndex("NonHeapCommit"), nonHeapUsage.getCommitted());
			GcStatsPublisher.this.heapSupply.setField(table.getType().getFieldIndex("NonHeapMax"), nonHeapUsage.getMax());
			table.send(GcStatsPublisher.this.heapSupply.getSupply(), -1);
		}
	}

	/**
	 * Created once in the constructor and reused for every send; null if the constructor threw
	 * before reaching them.
	 */
	private MkvSupplyBuilder collectionSupply, majorSupply, heapSupply;
	private CollectionStatsListener collectionStats;
	private CustomStatsWrapper statsTable, majorTable;
	/**
	 * Null when creation failed; produceStats checks it before reading pause times.
	 */
	private JvmstatGcTimes pauseSource;

	/**
	 * Does nothing when the constructor failed before creating the listener; otherwise adds to the
	 * current interval.
	 */
	void recordCollection(boolean isMajor, long duration, long recoveredKBs) {
		if (collectionStats != null)
			collectionStats.recordCollection(isMajor, duration, recoveredKBs);
	}

	/**
	 * Sends one row with old and permanent pool usage in KB read at call time, plus the last
	 * collection's duration when the bean offers the extended interface, else 0. majorTable and
	 * majorSupply are used without null checks, so the constructor must have completed table
	 * setup.
	 */
	void publishMajorCollection(GarbageCollectorMXBean bean) {
		long OldGenUse = 0;
		long OldGenMax = 0;
		long PermGenUse = 0;
		long PermGenMax = 0;
		long MajCollDur = 0;
		List<MemoryPoolMXBean> pools = ManagementFactory.getMemoryPoolMXBeans();
		for (MemoryPoolMXBean pool : pools)
		{
			MemoryUsage usage = pool.getUsage();
			if (pool.getName().toLowerCase().contains("old")
					|| pool.getName().toLowerCase().contains("tenured"))
			{
				OldGenUse += usage.getUsed();
				OldGenMax += usage.getMax();
			}
			else if (pool.getName().toLowerCase().contains("perm") || pool.getName().toLowerCase().contains("meta"))
			{
				PermGenUse += usage.getUsed();
				PermGenMax += usage.getMax();
			}
		}
		
		OldGenUse /= (1024);
		OldGenMax /= (1024);
		PermGenUse /= (1024);
		PermGenMax /= (1024);
		
		if (bean instanceof com.sun.management.GarbageCollectorMXBean)
		{
			com.sun.management.GarbageCollectorMXBean sunbean = (com.sun.management.GarbageCollectorMXBean) bean;
			// getLastGcInfo is null until this collector has run once, which leaves the duration
			// at 0.
			if (sunbean.getLastGcInfo() != null)
				MajCollDur = sunbean.getLastGcInfo().getDuration();
		}

		MkvType type = majorTable.getType();
		majorSupply.setField(type.getFieldIndex("OldGenUse"), OldGenUse);
		majorSupply.setField(type.getFieldIndex("OldGenMax"), OldGenMax);
		majorSupply.setField(type.getFieldIndex("PermGenUse"), PermGenUse);
		majorSupply.setField(type.getFieldIndex("PermGenMax"), PermGenMax);
		majorSupply.setField(type.getFieldIndex("MajCollDur"), MajCollDur);
		majorTable.send(majorSupply.getSupply(), -1);
		majorTable.reset();
	}

	/**
	 * Setup runs in order and any exception stops the remaining table creation, is printed, and
	 * leaves later fields null; the pause source is attempted regardless.
	 */
	GcStatsPublisher(Mkv mkv) {
		// !!! Create table and publication objects for collection stats
		try {
			// Names and types are parallel arrays of 14 entries: Component is a string and the
			// other 13 fields are INT.
			MkvType customTypeExtend = PrivateMkvProxy.createMkvType(mkv,
					"customTypeExtend", new String[] { "Component", "YoungGenUse", "YoungGenMax", "OldGenUse", "OldGenMax", "PermGenUse", 
							"PermGenMax", "MinCollCnt", "MajCollCnt", "MinCollDur", "MajCollDur", "MinCollStw", "MajCollStw", "HeapAllocKBps" },
					new MkvFieldType[] { MkvFieldType.STR, MkvFieldType.INT, MkvFieldType.INT, MkvFieldType.INT, MkvFieldType.INT,
							MkvFieldType.INT, MkvFieldType.INT, MkvFieldType.INT, MkvFieldType.INT, MkvFieldType.INT, MkvFieldType.INT,
							MkvFieldType.INT, MkvFieldType.INT, MkvFieldType.INT});
			collectionSupply = new MkvSupplyBuilder(customTypeExtend);
			collectionSupply.setField(customTypeExtend.getFieldIndex("Component"), mkv.getProperties().getComponentName());

			// The listener exists before its table is registered, so recordCollection starts
			// accumulating from this point.
			this.collectionStats = new CollectionStatsListener();
			mkv.getCustomStatsManager().createTable("GC Stats", customTypeExtend, collectionStats).extendTable("components");

			// !!! Major collection stats
			MkvType customTypeMajorExtend = PrivateMkvProxy.createMkvType(mkv, "customTypeMajorExtend",
					new String[] { "Component", "Collection", "OldGenUse", "OldGenMax", "PermGenUse", "PermGenMax", "MajCollDur" },
					new MkvFieldType[] { MkvFieldType.STR, MkvFieldType.STR, MkvFieldType.INT, MkvFieldType.INT, 
							MkvFieldType.INT, MkvFieldType.INT, MkvFieldType.INT });
			majorSupply = new MkvSupplyBuilder(customTypeMajorExtend);
			majorSupply.setField(customTypeMajorExtend.getFieldIndex("Component"), mkv.getProperties().getComponentName());
			majorSupply.setField(customTypeMajorExtend.getFieldIndex("Collection"), "Major");

			// The major table extends the "GC Stats" table created just above and is keyed on
			// Component plus Collection, which is fixed to "Major".
			this.majorTable = new CustomStatsWrapper(mkv.getCustomStatsManager().createTable("Major GC Stats", customTypeMajorExtend, new MajorStatsListener()).extendTable("GC Stats")
					.addKeyFields(new String[] { "Component", "Collection" }));

			MkvType customTypeHeapExtend = PrivateMkvProxy.createMkvType(mkv, "customTypeHeapExtend",
					new String[] { "Component", "HeapUsed", "HeapCommit", "HeapMax", "NonHeapUsed", "NonHeapCommit", "NonHeapMax" },
					new MkvFieldType[] { MkvFieldType.STR, MkvFieldType.INT, MkvFieldType.INT, MkvFieldType.INT, MkvFieldType.INT,
							MkvFieldType.INT, MkvFieldType.INT });
			this.heapSupply = new MkvSupplyBuilder(customTypeHeapExtend);
			this.heapSupply.setField(customTypeHeapExtend.getFieldIndex("Component"), mkv.getProperties().getComponentName());

			mkv.getCustomStatsManager().createTable("JVM Heap Stats", customTypeHeapExtend, new HeapStatsListener()).extendTable("components");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// !!! Try to create the trick to allow access pause duration
		try {
			// Any Throwable is caught here, including linkage errors when the required classes are
			// absent; the warning goes to the PSH log when it exists and to standard error.
			this.pauseSource = new JvmstatGcTimes(com.selvolix.utils.stats.SystemInfo.createStats().getPid());
		} catch (Throwable e) {
			this.pauseSource = null;
			String errMsg = "WARNING: JvmStat library for extended statistics on GC collections is disabled {'tools.jar' missing or not in classpath}";
			MkvLog pshLog = mkv.getLogManager().getLogFile("PSH");
			if (pshLog != null)
				pshLog.add(errMsg);
			System.err.println(errMsg);
		}

	}
}
