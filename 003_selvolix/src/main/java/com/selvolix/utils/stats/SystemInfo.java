/*
 * Chooses a ProcessMetrics implementation once, during class initialization, and derives from it
 * the machine memory, a one-line platform description and an optional warning. createStats tries
 * OsProcessMetrics, then ThreadCpuMetrics, then NativeProcessMetrics, and finally
 * FallbackProcessMetrics, moving on whenever a constructor throws.
 */
package com.selvolix.utils.stats;

public class SystemInfo {
    public static final long TOTAL_MEMORY;
    public static final String INFO;
    public static String WARNING;
    static {
        ProcessMetrics stat = createStats();
        TOTAL_MEMORY = stat.getTotalMemory();
        // Memory is shown in kilobytes, e.g. 8589934592 bytes becomes 8388608K. It is 0K when the
        // chosen implementation has no memory value.
        INFO = "arch {" + System.getProperty("os.arch")
                + "} numproc {" + Runtime.getRuntime().availableProcessors()
                + "} mem {" + (TOTAL_MEMORY / 1024 + "K")
                + "} os {" + System.getProperty("os.name")
                + "} osversion {" + System.getProperty("os.version") + "}";
        
        // generate a warning owing about the missing jdk
        String tmp_info=null;
        // A CPU time of exactly 0 is taken to mean CPU statistics are unavailable, which makes
        // WARNING non-null; otherwise getWarning returns null.
        if(stat.getCpuTime() == 0L) {
            if(tmp_info != null) {
                tmp_info += ", CPU Time";
            }
            else {
                tmp_info = "CPU Time";
            }
        }
        if( tmp_info != null && tmp_info.length() > 0) {
            WARNING = "The component will not generate the "+ tmp_info + " statistics at run time. Please install the JDK library";
        }
        else {
            WARNING = null;
        }
    }
    
    public static String getWarning() {
        return WARNING;
    }
    
    public static String getInfo() {
        return INFO;
    }
    
    public static ProcessMetrics createStats() {
        try {
            return new OsProcessMetrics();
        }
        catch(Throwable t) {
            try {
                return new ThreadCpuMetrics();
            }
            catch(Throwable t1) {
                try {
                    return new NativeProcessMetrics();
                }
                catch(Throwable t2) {
                    return new FallbackProcessMetrics();
                }
            }
        }
    }

}
