/*
 * Publishes JVM garbage-collection and memory-pool figures as a custom statistics table named "GC
 * Stats", one row per component. The outer class builds the table type and a reusable supply
 * builder, and tries to attach an MkvJStat reader for per-generation pause times. JVMMonitor
 * pushes each traced collection in through updateGCStats. The inner listener adds up counts,
 * durations and recovered KB under its own lock. Each produceStats call takes and resets those
 * totals, samples the pools, derives an allocation rate and sends one row.
 */
package com.selvolix.utils.management;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvCustomStatsTable;
import com.selvolix.mkv.MkvLog;
import com.selvolix.mkv.MkvType;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.events.MkvCustomStatsListener;
import com.selvolix.mkv.helper.MkvSupplyBuilder;
import com.selvolix.utils.stat.MkvStatisticsFactory;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.List;

class CustomStats {

	/**
	 * Reused for every row: Component is set once in the constructor and every other field is
	 * overwritten on each produceStats call.
	 */
	private MkvSupplyBuilder	builder;
	private CustomStatsListener	listener;
	
	/**
	 * Null when MkvJStat could not be created; rows then carry zero stop-the-world times.
	 */
	private MkvJStat	jStat;

	class CustomStatsListener implements MkvCustomStatsListener {

		int 		MinCollCnt = 0;
		int 		MajCollCnt = 0;
		long 		MinCollDur = 0;
		long 		MajCollDur = 0;
		long 		lastMinCollStw = 0;
		long 		lastMajCollStw = 0;
		
		/**
		 * KB total from the previous call; it starts at 0, so the first allocation figure counts
		 * all usage present at that moment.
		 */
		long prevHeapTotal = 0;
		long recoveredKBs = 0;
		long since = System.currentTimeMillis();

		public void produceStats(MkvCustomStatsTable table) {
			int MinCollCnt;
			long MinCollDur;
			int MajCollCnt;
			long MajCollDur;
			long recoveredKBs;

			// updateGCStats is synchronized, so the counters are read and
			// reset here without interleaving updates.
			synchronized (this) {
				// The locals shadow the fields so the snapshot outlives the lock; each collection
				// reported by updateGCStats lands in exactly one row.
				MinCollCnt = this.MinCollCnt;
				MinCollDur = this.MinCollDur;
				MajCollCnt = this.MajCollCnt;
				MajCollDur = this.MajCollDur;
				recoveredKBs = this.recoveredKBs;
				// reset the counters for the next interval
				this.MinCollDur = 0;
				this.MinCollCnt = 0;
				this.MajCollCnt = 0;
				this.MajCollDur = 0;
				this.recoveredKBs = 0;
			}

			long MinCollStw = 0;
			long MajCollStw = 0;

			if (jStat != null) {
				try {
					// jStat readings are cumulative: a previous eden reading of 1200 and a current
					// one of 1500 report 300, and 1500 becomes the new baseline.
					MinCollStw = jStat.getEdenGenTime();
					MajCollStw = jStat.getOldGenTime();
					
					long oldMajCollStw = lastMajCollStw;
					long oldMinCollStw = lastMinCollStw;

					lastMinCollStw = MinCollStw;
					lastMajCollStw = MajCollStw;
					
					MinCollStw -= oldMinCollStw;
					MajCollStw -= oldMajCollStw;
				} catch (Exception e) {
					MinCollStw = 0;
					MajCollStw = 0;
				}
				/*
				 * Take max() of MinCollDur and MajCollDur with the respective
				 * stw time.
				 */
				if (MinCollDur > 0 && MinCollDur < MinCollStw)
					MinCollDur = MinCollStw;
				// Both durations are raised only when traced collections added some in this
				// interval, so an interval with none keeps 0; e.g. MajCollDur 40 with MajCollStw
				// 55 reports 55.
				if (MajCollDur > 0 && MajCollDur < MajCollStw)
					MajCollDur = MajCollStw;
			}

			long YoungGenUse = 0;
			long YoungGenMax = 0;
			long OldGenUse = 0;
			long OldGenMax = 0;
			long PermGenUse = 0;
			long PermGenMax = 0;

			try {

				List<MemoryPoolMXBean> pools = ManagementFactory
						.getMemoryPoolMXBeans();

				for (MemoryPoolMXBean pool : pools) {
					MemoryUsage usage = pool.getUsage();

					// Pools are grouped by case-insensitive name fragments, and a pool matching
					// none of them is left out of every total.
					if (pool.getName().toLowerCase().contains("eden")
							|| pool.getName().toLowerCase().contains("survivor")) {

						YoungGenUse += usage.getUsed();
						YoungGenMax += usage.getMax();

					} else if (pool.getName().toLowerCase().contains("old")
							|| pool.getName().toLowerCase().contains("tenured")) {

						OldGenUse += usage.getUsed();
						OldGenMax += usage.getMax();

					} else if (pool.getName().toLowerCase().contains("perm")) {

						PermGenUse += usage.getUsed();
						PermGenMax += usage.getMax();
					}
				}

				YoungGenUse /= 1024;
				YoungGenMax /= 1024;

				OldGenUse /= 1024;
				OldGenMax /= 1024;

				PermGenUse /= 1024;
				PermGenMax /= 1024;

			} catch (Exception e) {
			}
			
			long heapTotal = YoungGenUse + OldGenUse + PermGenUse;
			// Allocation is estimated as growth in pool usage plus what collections freed: 40000
			// KB before, 50000 KB now and 30000 KB recovered give 40000 KB; a negative result is
			// clamped to 0.
			long heapAllocsKBpi = heapTotal - prevHeapTotal + recoveredKBs;
			
			if (heapAllocsKBpi < 0) {
				heapAllocsKBpi = 0;
			}
			
			long now = System.currentTimeMillis();
			long elapsed = now - since;
			
			// Scaled to per second: 40000 KB over 20000 ms gives 2000; a zero or negative elapsed
			// time reports 0.
			int heapAllocKBps =  elapsed > 0 ? (int)((1000 * heapAllocsKBpi) / elapsed) : 0;
			
			prevHeapTotal = heapTotal;
			since = now;

			MkvType type = table.getType();

			builder.setField(type.getFieldIndex("YoungGenUse"),
					YoungGenUse);
			builder.setField(type.getFieldIndex("YoungGenMax"),
					YoungGenMax);
			builder.setField(type.getFieldIndex("OldGenUse"),
					OldGenUse);
			builder.setField(type.getFieldIndex("OldGenMax"),
					OldGenMax);
			builder.setField(type.getFieldIndex("PermGenUse"),
					PermGenUse);
			builder.setField(type.getFieldIndex("PermGenMax"),
					PermGenMax);

			builder.setField(type.getFieldIndex("MinCollCnt"),
					MinCollCnt);
			builder.setField(type.getFieldIndex("MinCollDur"),
					MinCollDur);
			builder.setField(type.getFieldIndex("MajCollCnt"),
					MajCollCnt);
			builder.setField(type.getFieldIndex("MajCollDur"),
					MajCollDur);

			builder.setField(type.getFieldIndex("MinCollStw"),
					MinCollStw);
			builder.setField(type.getFieldIndex("MajCollStw"),
					MajCollStw);
			builder.setField(type.getFieldIndex("HeapAllocKBps"),
					heapAllocKBps);

			table.send(builder.getSupply(), -1);
		}
		
		synchronized void updateGCStats(boolean isMajor, long duration, long recoveredKBs) {
			if (isMajor) {
				MajCollCnt++;
				MajCollDur += duration;
			} else {
				MinCollCnt++;
				MinCollDur += duration;
			}
			
			this.recoveredKBs += recoveredKBs;
		}
	}

	void updateGCStats(boolean isMajor, long duration, long recoveredKBs)  {
		if (listener != null) {
			listener.updateGCStats(isMajor, duration, recoveredKBs);
		}		
	}

	/**
	 * Any failure building the type or registering the table is swallowed, leaving listener null
	 * so later updates are dropped.
	 */
	CustomStats(Mkv mkv) {

		try {
			MkvType customTypeExtend = new MkvType("customTypeExtend",
					new String[] { "Component", "YoungGenUse", "YoungGenMax",
							"OldGenUse", "OldGenMax", "PermGenUse",
							"PermGenMax", "MinCollCnt", "MajCollCnt",
							"MinCollDur", "MajCollDur", "MinCollStw",
							"MajCollStw", "HeapAllocKBps" }, new MkvFieldType[] {
							MkvFieldType.STR, MkvFieldType.INT,
							MkvFieldType.INT, MkvFieldType.INT,
							MkvFieldType.INT, MkvFieldType.INT,
							MkvFieldType.INT, MkvFieldType.INT,
							MkvFieldType.INT, MkvFieldType.INT,
							MkvFieldType.INT, MkvFieldType.INT,
							MkvFieldType.INT, MkvFieldType.INT });

			builder = new MkvSupplyBuilder(customTypeExtend);
			builder.setField(customTypeExtend.getFieldIndex("Component"),
					mkv.getProperties().getComponentName());

			listener = new CustomStatsListener();

			mkv.getCustomStatsManager()
					.createTable("GC Stats", customTypeExtend,listener)
					.extendTable("components");

		} catch (Exception e) {
		}

		try {
			// Errors as well as exceptions are caught here, so a failure to load or start the
			// JvmStat reader only turns off the stop-the-world figures.
			jStat = new MkvJStat(MkvStatisticsFactory.getMkvStatistics().getPID());
		} catch (Throwable e) {
			String errMsg="WARNING: JvmStat library for extended statistics " +
					"on GC collections is disabled {'tools.jar' missing or not in classpath}";
			MkvLog pshLog = mkv.getLogManager().getLogFile("PSH");
			
			/*
			 * jStat = null is the default. We set it to null also when this 
			 * exception is thrown, to avoid further use of jStat
			 */
			jStat=null;
			if(pshLog!=null){
				pshLog.add(errMsg);
			}
			/*
			 * Also writes to stderr
			 */
			System.err.println(errMsg);
		}
	}
}
