package com.selvolix.mkv;

import com.selvolix.mkv.helper.MkvSupplyUtils;
import com.selvolix.mkv.qos.MkvLogFileQoS;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;
import com.selvolix.utils.MkvFilenameFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * Log manager.
 * This class manages the named log files and the periodic removal
 * of old log files.
 *
 */
@Keep @KeepPublicClassMemberNames
public class MkvLogManager 
{
	final static String defpath = "LOGS";
	private final Mkv mkv;
	private final LogsadaysTask logsadaysTask;
	/**
	 * A load factor of 0.1 keeps the map sparse. At capacity 16 it resizes once it holds more than
	 * 1 entry.
	 */
	private final HashMap files = new HashMap(16, 0.1f);

	String p_logpath;
	int p_logsadays;
	
	MkvLogManager(Mkv mkv) 
	{
		this.mkv = mkv;
		this.logsadaysTask = new LogsadaysTask(mkv.getProperties().getThreadGroup());
	}
	void start() 
	{
		final MkvProperties p = mkv.getProperties();
		p_logpath = p.logsdir;
		p_logsadays = p.logsdays;
		
		
		// For example, logsdir "/var/x" becomes "/var/x" + separator + "LOGS". An empty logsdir
		// gives "LOGS", relative to the working directory.
		if ( p_logpath.length() > 0 ) p_logpath += File.separator+defpath;
		else p_logpath =  defpath;
		File fs = new File(p_logpath);
		
		// Accepts an existing directory or one mkdirs manages to create. A path that exists as a
		// plain file is rejected.
		if ( !(fs.exists() && !fs.isDirectory()) && (fs.exists() || fs.mkdirs()) ) { 
			/*directory exists ...*/
		} else {
			// Fall back to the default only once. p.logsdir is rewritten so later readers of the
			// property see the directory actually used.
			if (!p_logpath.equals(defpath)) {
				System.err.println("mkv.logsdir: invalid directory \""+p_logpath+"\"");
				p.logsdir = defpath;
				p_logpath = defpath;
				fs = new File(p_logpath);
		        System.err.println("mkv.logsdir: using default directory \""+defpath+"\"");
			}
			if ( !(fs.exists() && !fs.isDirectory()) && (fs.exists() || fs.mkdirs()) ) {
				/*directory exists ...*/
			} else {
				// If even the default directory is unusable, debug output is switched off.
				System.err.println("ERROR: debug disabled, invalid directory \""+p_logpath+"\"");
				p.debug = 0;
			}
		}
		if ( p.getIntProperty("redirstderr") != 0 ) {
			try {
				// Appends to stderr.log in the chosen directory. If opening fails, the original
				// stderr stays in place.
				MkvSTDErrPrintStream ps = new MkvSTDErrPrintStream(new FileOutputStream(new File(fs,"stderr.log"), true), true); 
				System.setErr(ps);
				ps.printlnWithoutThdName("Starting ION Bus Java API v1.3.4-p2d5 January 20, 2014");
			} 
			catch (IOException ioe) {System.err.println("PSH::ERROR Unable to redirect stderr on stderr.log file");}
		}
		// The cleanup thread runs only when logsdays is positive.
		if ( p.logsdays > 0 )
			logsadaysTask.start();
	}
	
	void  destroy()
	{
		// Signal the thread before joining. The join is bounded to 2 seconds and skipped when
		// destroy runs on that thread, which would otherwise wait on itself.
		logsadaysTask.close();
		try {
			if ( logsadaysTask!= Thread.currentThread())
				logsadaysTask.join(2000);
		}
		catch (InterruptedException ie){}
		// Files are closed after the cleanup thread has been told to stop.
		closeAllLogs();
	}
	
	@Override
	protected void finalize()
	{
		// The map is cleared after closing, so a repeated call from destroy and finalize finds
		// nothing to close twice.
		closeAllLogs();
	}
	
	void closeAllLogs () {
		synchronized (files) {
			for (Iterator i = files.values().iterator(); i.hasNext(); ) {
				final MkvLogFile log = (MkvLogFile)i.next();
				if (log != null)
					log.close();
			}
			files.clear();
		}
	}
	
	
	/**
	 * Create a log file with the specified name.
	 * @param name the name of the log file
	 * @return a log file object or null if a file with this name is already opened
	 */
	public MkvLog createLogFile(String name){
		return createLogFile(name, mkv.getProperties().getDefaultLogFileQoS());
	}
	
	/**
	 * Create a log file with the specified name and log quality of service.
	 * @param name the name of the log file
	 * @param qos the log file quality of service
	 * @return a log file object or null if a file with this name is already opened
	 */
	public MkvLog createLogFile(String name,MkvLogFileQoS qos){
		if(name==null || qos==null){ throw new NullPointerException();}
		MkvLog res = null;
		synchronized(files){
			// An already open name yields null; the existing file is neither returned nor
			// replaced.
			if(!files.containsKey(name)){
				res = new MkvLogFile(mkv,name,qos);
				files.put(name,res);
			}
		}
		return res;
	}
	
	
	MkvLog createLogFile(String name, MkvLogFileQoS qos, boolean addHeaderToTraces, boolean isDrecorderfile) {
        if (name == null || qos == null) {
            throw new NullPointerException();
        }
        MkvLog res = null;
        synchronized (files) {
            if (!files.containsKey(name)) {
                res = new MkvLogFile(mkv, name, qos, addHeaderToTraces, isDrecorderfile);
                files.put(name, res);
            }
        }
        return res;
    }

    /**
	 * Close a log file with the specified name. 
	 * @param name the name of the log file to close
	 */
	public void closeLogFile(String name){
		if(name==null){throw new NullPointerException();}
		synchronized(files){
			// Removing the entry frees the name, so a later createLogFile can open it again.
			MkvLogFile log = (MkvLogFile)files.remove(name);
			if(log!=null) log.close();
		}
	}
	
	/**
	 * Get a log file with the specified name 
	 * @param name the name of the log file to retrieve
	 * @return log file named name if it is exists, null otherwise
	 */
	public MkvLog getLogFile(String name){
		MkvLog res = null;
		synchronized(files){
			res = (MkvLog)files.get(name);
		}
		return res;
	}
	
	private  class LogsadaysTask extends Thread
	{			
		LogsadaysTask(ThreadGroup tg) 
		{
			super(tg, "LogRemover");
		}
		boolean on = true;
		@Override
		public void run()
		{
			for(;;) {
				
				// Removal runs once at start, then after each wait.
				MkvFilenameFilter.removeOldLogs(p_logpath, p_logsadays);
				/* calculate time in ms to sleep */
				GregorianCalendar tomorrow = new GregorianCalendar();
				MkvSupplyUtils.setMkvTime(tomorrow,0);
				tomorrow.add(GregorianCalendar.DATE, 1);
				// Milliseconds from now until the instant setMkvTime(…, 0) gives, moved one day
				// ahead.
				long waitInterval = tomorrow.getTimeInMillis() - System.currentTimeMillis();
				
				/* 
				 * When the manager is destroyed, LogsadaysTask.close() is called to notify 
				 * the thread that it must terminate.
				 * The thread purpose is to periodically remove logs files older
				 * than N days. The logsdays property is used to 
				 * calculate the time window outside of which logs files will be 
				 * removed.
				 */
				synchronized( this ) {
					// Checking before waiting catches a close() issued during removal. Checking
					// after waking ends the loop on close's notify. An interrupt only restarts the
					// cycle.
					if (!on) break;
					try { wait(waitInterval); } catch (InterruptedException ie) {}
					if (!on) break;
				}
			}
		}
		
		/**
		 * Synchronized on the same monitor as wait, so the notify cannot be lost.
		 */
		synchronized void  close()
		{
			on = false;
			notify();
		}
	}
	 /**
	  * Prefixes each output line with the date and thread name. The flag is cleared after the
	  * header, so several print calls on one line get a single header. Every println sets it
	  * again.
	  */
	 private final class MkvSTDErrPrintStream extends PrintStream 
	 {
		 private volatile boolean putHeader = true;
		 public MkvSTDErrPrintStream(OutputStream out, boolean autoFlush) {
			 super(out, autoFlush);
		 }

		private void putHeader(){ putHeader(true); }
		 
		 private void putHeader(boolean addThreadName) {
			 if(!putHeader) return;
			 putHeader = false;
			 String header = (new Date()).toString() + " ";
			 if(addThreadName) header += "{" + Thread.currentThread().getName() + "} ";
			 super.print(header);
		 }
		 
		@Override
		public void println(Object x) {
			// Routed through println(String) so the header is written once and the flag is reset
			// after the line.
			println(String.valueOf(x));
		}
		
		/**
		 * Same as println(String) but the header omits the thread name.
		 */
		private void printlnWithoutThdName(String x) 
		{
			putHeader(false);
			super.println(x);
			putHeader = true;
		}
		
		@Override
		public void println(String x) {
			putHeader(); 
			super.println(x);
			putHeader = true;
		}
		@Override
		public PrintStream append(char c) {
			putHeader(); 
			return super.append(c);
		}
		@Override
		public void write(int b) {
			putHeader(); super.write(b);
		}
		@Override
		public void write(byte[] buf, int off, int len) {
			putHeader(); super.write(buf, off, len);
		}
		@Override
		public void print(boolean b) {
			putHeader(); super.print(b);
		}
		@Override
		public void print(char c) {
			putHeader(); super.print(c);
		}
		@Override
		public void print(int i) {
			putHeader(); super.print(i);
		}
		@Override
		public void print(long l) {
			putHeader(); super.print(l);
		}
		@Override
		public void print(float f) {
			putHeader(); super.print(f);
		}
		@Override
		public void print(double d) {
			putHeader(); super.print(d);
		}
		@Override
		public void print(char[] s) {
			putHeader(); super.print(s);
		}
		@Override
		public void print(String s) {
			putHeader(); super.print(s);
		}
		@Override
		public void print(Object obj) {
			putHeader(); super.print(obj);
		}
		@Override
		public PrintStream printf(String format, Object... args) {
			putHeader(); return super.printf(format, args);
		}
		@Override
		public PrintStream printf(Locale l, String format, Object... args) {
			putHeader(); return super.printf(l, format, args);
		}
		@Override
		public PrintStream format(String format, Object... args) {
			putHeader(); return super.format(format, args);
		}
		@Override
		public PrintStream format(Locale l, String format, Object... args) {
			putHeader(); return super.format(l, format, args);
		}
		@Override
		public PrintStream append(CharSequence csq) {
			putHeader(); return super.append(csq);
		}
		@Override
		public PrintStream append(CharSequence csq, int start, int end) {
			putHeader(); return super.append(csq, start, end);
		}
		@Override
		public void println() {
			putHeader(); super.println(); putHeader=true;
		}
		@Override
		public void println(boolean x) {
			putHeader(); super.println(x); putHeader=true;
		}
		@Override
		public void println(char x) {
			putHeader(); super.println(x); putHeader=true;
		}
		@Override
		public void println(int x) {
			putHeader(); super.println(x); putHeader=true;
		}
		@Override
		public void println(long x) {
			putHeader(); super.println(x); putHeader=true;
		}
		@Override
		public void println(float x) {
			putHeader(); super.println(x); putHeader=true;
		}
		@Override
		public void println(double x) {
			putHeader(); super.println(x); putHeader=true;
		}
		@Override
		public void println(char[] x) {
			putHeader(); super.println(x); putHeader=true;
		}
	 }
}
