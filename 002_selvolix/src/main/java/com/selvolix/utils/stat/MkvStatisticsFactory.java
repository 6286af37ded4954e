/*
 * Picks a statistics source once when the class is initialized, then builds a hardware summary
 * string and an optional warning from it. getMkvStatistics tries four sources in order: the
 * extended OS bean, per-thread sums, the native library, and finally a source that cannot fail. It
 * therefore always returns an instance. The warning is set when the chosen source reports zero CPU
 * time.
 */
package com.selvolix.utils.stat;

public class MkvStatisticsFactory
{
    public static final long globmem;
	public static final String hwinfo;
	public static String stat_info ;

    static{
        
        // This instance serves only the checks here; each later getMkvStatistics call builds a new
        // one.
        MkvStatistics stat = getMkvStatistics();
        globmem = stat.getGlobalMemory() ;
        // Memory is shown in K by integer division, so 8,589,934,592 bytes becomes 8388608K. It
        // shows 0K when memory is unknown.
        hwinfo = "arch {"+ System.getProperty("os.arch")
            +"} numproc {"+ Runtime.getRuntime().availableProcessors() 
            +"} mem {" + (globmem/1024) + "K} os {"+System.getProperty("os.name")
            +"} osversion {"+System.getProperty("os.version")+"}";
        String tmp_info = "";
        // Zero CPU time here comes from a source with no timing, such as the void source or
        // per-thread sums that failed their check.
        if (stat.getCpuTime() == 0)
        {
            if (tmp_info != null && tmp_info.length() > 0)
                tmp_info += ", CPU Time" ;
            else	
                tmp_info = "CPU Time" ;
        }
        
        if (tmp_info != null && tmp_info.length() > 0)
        {
            stat_info = "The component will not generate the "+ tmp_info +" statistics at run time. " +
                   "Please install the jmkv library";
        }
        else
        {
            stat_info = null;
        }
        
    }
    
    public static String getWarningMessage()
    {
        return stat_info;
    }
    
    public static String getHWInfo()
    {
        return hwinfo;
    }
    
    /**
     * Catching Throwable lets errors such as a missing class or native library also move on to the
     * next fallback.
     */
    public static MkvStatistics getMkvStatistics()
    {
        try{
            
            return new MkvStatistics15sunext();
            
        }
        catch(Throwable t)
        {
            try{
                
                return new MkvStatistics15();
                
            }
            catch(Throwable t1)
            {
                try{
                    
                    return new MkvStatisticsJNI();
                    
                }
                catch(Throwable t2)
                {
                    return new MkvStatisticsVoid();
                }
            }
        }
     }
}
