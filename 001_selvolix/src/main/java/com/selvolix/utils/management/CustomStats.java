/*
 * Publishes a periodic row of JVM garbage-collection and memory figures through the Mkv custom
 * statistics manager. The constructor defines a thirteen-field record type and registers a "GC
 * Stats" table whose listener is an inner CustomStatsListener. It also tries to attach an MkvJStat
 * reader for cumulative stop-the-world times. Between publications, updateGCStats adds each
 * reported collection into counters that the listener guards with its own lock. When produceStats
 * runs, it snapshots and zeroes those counters, turns the cumulative jStat times into per-interval
 * deltas, sums memory-pool usage in kilobytes, and sends one row built with the shared supply
 * builder.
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

class CustomStats 
{

   /**
    * Its four counters grow between publications and are reset by produceStats. The two last*Stw
    * fields keep the previous cumulative jStat readings across publications.
    */
   class CustomStatsListener implements  MkvCustomStatsListener
   {
      int MinCollCnt = 0;
      int MajCollCnt = 0;
      long MinCollDur = 0;
      long MajCollDur = 0;
      long lastMinCollStw = 0;
      long lastMajCollStw = 0;

      public void produceStats(MkvCustomStatsTable table) 
      {
         long MinCollStw = 0;
         long olastMinCollStw = 0;
         long MajCollStw = 0;
         long olastMajCollStw = 0;
         
         int iMinCollCnt;
         long iMinCollDur;
         int iMajCollCnt;
         long iMajCollDur;
         
         // Copying and clearing happen in one locked block, so a collection reported by
         // updateGCStats can be neither lost nor counted twice; the rest of the method works on
         // the local copies.
         synchronized(this)
         {
            iMinCollCnt = MinCollCnt;
            iMinCollDur = MinCollDur;
            iMajCollCnt = MajCollCnt;
            iMajCollDur = MajCollDur;
            MinCollDur=0;
            MinCollCnt=0;
            MajCollCnt=0;
            MajCollDur=0;
         }
         // Stop-the-world times stay zero unless jStat was created. The readings are cumulative,
         // so the previous reading is subtracted: with a last eden reading of 500 and a new one of
         // 650, MinCollStw becomes 150 and 650 becomes the new baseline.
         if(jStat!=null)
         {
            try {
               MinCollStw = jStat.getEdenGenTime();
               MajCollStw = jStat.getOldGenTime();
               
               olastMajCollStw = lastMajCollStw;
               olastMinCollStw = lastMinCollStw;
               
               // The baselines are overwritten only after both getters succeed, so an exception
               // from either leaves the old baseline in place and this row reports zero for both.
               lastMinCollStw = MinCollStw;
               lastMajCollStw = MajCollStw;
               
               MinCollStw -= olastMinCollStw;
               MajCollStw -= olastMajCollStw;
            } catch (Exception e) { MinCollStw = 0; MajCollStw = 0; }
	    // A summed duration is raised to the stop-the-world delta only when it is positive and
	    // smaller: iMinCollDur 40 with MinCollStw 150 becomes 150, while 0 stays 0.
	    if(iMinCollDur > 0 && iMinCollDur < MinCollStw)
	        iMinCollDur = MinCollStw;
	    if(iMajCollDur > 0 && iMajCollDur < MajCollStw)
	        iMajCollDur = MajCollStw;
         }
         // Retrieve memory stats
         long YoungGenUse = 0;
         long YoungGenMax = 0;
         long OldGenUse = 0;
         long OldGenMax = 0;
         long PermGenUse = 0;
         long PermGenMax = 0;

         try 
         {
            List<MemoryPoolMXBean> pools = ManagementFactory.getMemoryPoolMXBeans();
            for (MemoryPoolMXBean pool : pools) 
            {
               MemoryUsage usage = pool.getUsage();
               // Pools are bucketed by lower-cased name: eden or survivor counts as young, old or
               // tenured as old, and perm as permanent. The first match wins, and pools matching
               // none are left out of every total.
               if (pool.getName().toLowerCase().contains("eden") || pool.getName().toLowerCase().contains("survivor"))
               {
                  YoungGenUse += usage.getUsed();
                  YoungGenMax += usage.getMax();
               } 
               else if (pool.getName().toLowerCase().contains("old")
                     || pool.getName().toLowerCase().contains("tenured")) 
               {
                  OldGenUse += usage.getUsed();
                  OldGenMax += usage.getMax();
               } 
               else if (pool.getName().toLowerCase().contains("perm")) 
               {
                  PermGenUse += usage.getUsed();
                  PermGenMax += usage.getMax();
               }        
            }
            
            // Byte totals become kilobytes by integer division, so the remainder is dropped: 1536
            // bytes becomes 1.
            YoungGenUse /= 1024L;
            YoungGenMax /= 1024L;
            OldGenUse /= 1024L;
            OldGenMax /= 1024L;
            PermGenUse /= 1024L;
            PermGenMax /= 1024L;
         } catch (Exception e1) { /* valori a zero*/ }
          
         
         // Field indexes are looked up by name, so these strings must match the names given to the
         // type in the constructor. Because the builder is shared, the Component value set once at
         // construction is carried in every row.
         MkvType   type = table.getType();
         builder.setField(type.getFieldIndex("YoungGenUse"), YoungGenUse);
         builder.setField(type.getFieldIndex("YoungGenMax"), YoungGenMax);
         builder.setField(type.getFieldIndex("OldGenUse"), OldGenUse);
         builder.setField(type.getFieldIndex("OldGenMax"), OldGenMax);
         builder.setField(type.getFieldIndex("PermGenUse"), PermGenUse);
         builder.setField(type.getFieldIndex("PermGenMax"), PermGenMax);
         
         builder.setField(type.getFieldIndex("MinCollCnt"), iMinCollCnt);
         builder.setField(type.getFieldIndex("MinCollDur"), iMinCollDur);
         builder.setField(type.getFieldIndex("MajCollCnt"), iMajCollCnt);
         builder.setField(type.getFieldIndex("MajCollDur"), iMajCollDur);
         builder.setField(type.getFieldIndex("MinCollStw"), MinCollStw);
         builder.setField(type.getFieldIndex("MajCollStw"), MajCollStw);
         
         table.send(builder.getSupply(), -1L);
      }
      
      /**
       * The lock pairs with the synchronized block in produceStats. For example, two minor calls
       * of 30 and 45 leave MinCollCnt at 2 and MinCollDur at 75 until the next produceStats.
       */
      synchronized void updateGCStats(boolean isMajor, long duration) 
      {
         if(isMajor)
         {
            MajCollCnt++;
            MajCollDur += duration;
         }
         else
         {
            MinCollCnt++;
            MinCollDur += duration;
         }
      }

   }  // End of CustomStatsListener class

   /**
    * Drops the sample when no listener exists because setup failed before it was created.
    */
   void updateGCStats(boolean isMajor, long duration)
   {
      if(lner!=null)
            lner.updateGCStats(isMajor, duration);
   }
   
   /**
    * Set only by the constructor; it stays null if building the type or the builder throws.
    */
   private CustomStatsListener lner;
   /**
    * One builder is reused for every row; produceStats overwrites every field except Component on
    * each call.
    */
   private MkvSupplyBuilder builder;
   /**
    * Source of cumulative stop-the-world times; when it is null, both Stw fields are reported as
    * zero.
    */
   private MkvJStat     jStat;
           
   /**
    * Table registration and jStat creation are attempted separately, so a failure in one does not
    * prevent the other.
    */
   CustomStats(Mkv mkv) 
   {
      //
      // Getting extra stats on GC and memory
      //
      try
      {
         // Names and types are matched by position: Component is the only string, and the twelve
         // figures are integers.
         MkvType customTypeExtend = new MkvType("customTypeExtend",
            new String[] { "Component", "YoungGenUse", "YoungGenMax",
               "OldGenUse", "OldGenMax", "PermGenUse", "PermGenMax",
               "MinCollCnt", "MajCollCnt", "MinCollDur", "MajCollDur",
               "MinCollStw", "MajCollStw" }, new MkvFieldType[] { MkvFieldType.STR,
               MkvFieldType.INT, MkvFieldType.INT, MkvFieldType.INT,
               MkvFieldType.INT, MkvFieldType.INT, MkvFieldType.INT,
               MkvFieldType.INT, MkvFieldType.INT, MkvFieldType.INT,
               MkvFieldType.INT, MkvFieldType.INT, MkvFieldType.INT }  );
         builder = new MkvSupplyBuilder(customTypeExtend);
         builder.setField(customTypeExtend.getFieldIndex("Component"), mkv
            .getProperties().getComponentName());
         lner = new CustomStatsListener();
         // Registers the listener so the statistics manager calls its produceStats for this table;
         // any exception in this block is swallowed.
         mkv.getCustomStatsManager().createTable("GC Stats", customTypeExtend,
            lner).extendTable("components");
      }
      catch (Exception e)
      {
      }
        // Throwable is caught rather than Exception, so a linkage error from a missing class also
        // ends here, leaving jStat null.
        try {
            jStat = new MkvJStat(MkvStatisticsFactory.getMkvStatistics().getPID());
        } catch (Throwable e) 
        {
            jStat = null;
            String errMsg="WARNING: JvmStat library for extended statistics on GC collections is disabled {'tools.jar' missing or not in classpath}";

            MkvLog pshLog = mkv.getLogManager().getLogFile("PSH");
            if (pshLog != null)
               pshLog.add(errMsg);

            System.err.println(errMsg);
        }
      
   }

}
