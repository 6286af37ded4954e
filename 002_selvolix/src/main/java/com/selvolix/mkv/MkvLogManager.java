/*
 * Owns the log directory and a map from names to open log files. start resolves the directory as
 * logsdir plus "LOGS", or "LOGS" alone, falls back to "LOGS" when the configured one is unusable,
 * and turns debug off when neither works. It can also redirect stderr to stderr.log there, and it
 * starts the old-log remover thread when logsdays is above 0. Log files are created, looked up and
 * closed by name under the map's lock. Each file reads p_logpath when it opens, so start must run
 * first.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.helper.MkvSupplyUtils;
import com.selvolix.mkv.qos.MkvLogFileQoS;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;
import com.selvolix.utils.MkvFilenameFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

@Keep
@KeepPublicClassMemberNames
public class MkvLogManager {

    static final String defpath = "LOGS"; //nome di default per il direttorio log
    private final Mkv mkv; //riferimento all'interno del layer distributivo
    /**
     * Keys are names and values are MkvLogFile instances. The load factor of 0.1 makes the table
     * grow once it holds more than a tenth of its capacity, which keeps buckets short.
     */
    private final HashMap files = new HashMap(16, .1f); //hashmap con istanze di MKVLOGFILE contenenti i file aperti associati a nomi univoci(keys)
    private final LogsadaysTask logsadaysTask;

    //Parameters of the configuration;
    String p_logpath;  //path log 
    /**
     * Passed to removeOldLogs; the remover thread starts only when logsdays is above 0.
     */
    int p_logsadays;	//Delete log older than X days 

    /*costruttore package-private di MkvLogManager*/
    MkvLogManager(Mkv mkv) {
        this.mkv = mkv;
        // Built here but started only by start, in the thread group taken from the properties.
        logsadaysTask = new LogsadaysTask(mkv.getProperties().getThreadGroup());
    }

    /* 
     *inizializza i parametri di configurazione e setta i direttori, cioè:
     controlla l'esistenza del direttorio passato come parametro del logfile,
     in alternativa usa quello di default (LOGS), altrimenti disabilita il debug
	
     se richiesto viene reindirizzata la console stderr su file in direttorio
	
     * */
    void start() {

        MkvProperties p = mkv.getProperties();
        p_logpath = p.logsdir;
        p_logsadays = p.logsdays;
        //aggiungo il nome di default al direttorio configurato, se presente
        if (p_logpath.length() > 0) {
            p_logpath += File.separator + defpath;
        } else {
            p_logpath = defpath;
        }
        File p_file = new File(p_logpath);

        // A path is unusable when it exists but is not a directory, or when it is missing and
        // mkdirs fails.
        if ((p_file.exists() && !p_file.isDirectory())
                || (!p_file.exists() && !p_file.mkdirs())) {

            // The fallback also rewrites logsdir in the properties, so they show the directory
            // actually in use.
            if (!p_logpath.equals(defpath)) {
                System.err.println("mkv.logsdir: invalid directory \""
                        + p_logpath + "\"");

                p.logsdir = defpath;
                p_logpath = defpath;
                p_file = new File(p_logpath);

                System.err.println(
                        "mkv.logsdir: using default directory "
                        + '\"' + defpath + '\"');

            }
            // Checks the default directory. If that also fails, debug is set to 0 and p_logpath
            // keeps the failing path.
            if ((p_file.exists() && !p_file.isDirectory())
                    || (!p_file.exists() && !p_file.mkdirs())) {

                System.err.println("ERROR: debug disabled, invalid directory \""
                        + p_logpath + '\"');
                p.debug = 0;
            }
        }

        
        // The file is opened in append mode with autoflush, so stderr output from earlier runs is
        // kept and each println reaches the file at once.
        if(p.getIntProperty("redirstderr")!=0){
                /*reindirizzamento della console dello standard error alla posizione stderr.log
                 * all'interno della cartella di log
                 * */
            try {
                MkvSTDErrPrintStream ps=new MkvSTDErrPrintStream(new FileOutputStream(new File(p_file,"stderr.log"),true),true);
                System.setErr(ps);
                // The startup line carries the date but no thread name.
                ps.printlnWithoutThdName("Starting ION Bus Java API v1.3.5-d1 September 10, 2014");
            } catch (java.io.IOException ioe) {
                System.err.println("PSH::ERROR Unable to redirect stderr on " + "stderr.log" + " file");
            }
        }



        //avvio il thread per la cancellazione dei logs

        if (p.logsdays > 0) {
            logsadaysTask.start();
        }
    }

    /* distrugge tutti i logs e, se necessario, elimina il thread con in purge
	 * */
    void destroy() {
        // close clears the thread's run flag and wakes its wait. join is skipped when destroy runs
        // on the remover itself, which would otherwise wait the full timeout on its own thread; an
        // interrupt is ignored.
        logsadaysTask.close(); //scheduler del purge

        try {
            if (logsadaysTask != Thread.currentThread()) {
                logsadaysTask.join(2000);
            }
        } catch (InterruptedException e) {
        }

        closeAllLogs();
    }

    /*	 chiude tutti i log alla finalizzazione
     * */
    protected void finalize() {
        // After destroy the map is already empty, so this closes nothing more.
        closeAllLogs();
    }

    /*close di tutti i files con flush,
     * clear dell'hasMap*/
    void closeAllLogs() {

        // Each file is flushed and closed under the map lock, and then the map is cleared so later
        // lookups return null.
        synchronized (files) {

            for (Iterator i = files.values().iterator(); i.hasNext();) {
                MkvLogFile log = (MkvLogFile) i.next();
                if (log != null) {
                    log.close();
                }
            }
            files.clear();
        }
    }

    /*	
     * crea un nuovo file di log con la QoS di default; restituisce null se il nome è già in uso
     * */
    public MkvLog createLogFile(String name) {
        return createLogFile(name, mkv.getProperties().getDefaultLogFileQoS());
    }

    /**
     * Returns null when the name is taken, rather than the existing log, which getLogFile returns.
     * The new file is opened while the map lock is held.
     */
    public MkvLog createLogFile(String name, MkvLogFileQoS qos) {
        if (name == null || qos == null) {
            throw new NullPointerException();
        }

        MkvLog res = null;
        synchronized (files) {
            if (!files.containsKey(name)) {
                res = new MkvLogFile(mkv, name, qos);
                files.put(name, res);
            }
        }
        return res;
    }

    /**
     * Works like the public form but lets the caller drop the header from traces and turn off day
     * rollover for the file.
     */
    MkvLog createLogFile(String name, MkvLogFileQoS qos , boolean addHeaderToTraces, boolean isDrecorderfile) {
        if (name == null || qos == null) {
            throw new NullPointerException();
        }

        MkvLog res = null;
        synchronized (files) {
            if (!files.containsKey(name)) {
                res = new MkvLogFile(mkv, name, qos, addHeaderToTraces,isDrecorderfile);
                files.put(name, res);
            }
        }
        return res;
    }

    /* chiude un log file dato un nome, ovviamente la chiusura avviene solo
     * se non è null
	*/
    public void closeLogFile(String name) {
        if (name == null) {
            throw new NullPointerException();
        }

        synchronized (files) {
            // Removal and close both happen under the lock, so no lookup made during the close can
            // return this log. An unknown name does nothing.
            MkvLogFile log = (MkvLogFile) files.remove(name);
            if (log != null) {
                log.close();
            }
        }
    }
    /* ottiene il riferimento al file di log identificato dal nome passato
     * @return MKVLOG
	 */
    public MkvLog getLogFile(String name) {

        // Null for a name that was never created or has already been closed.
        MkvLog res = null;

        synchronized (files) {
            res = (MkvLog) files.get(name);
        }
        return res;
    }

    /*	thread privato che rimuove i vecchi log e poi attende fino
	alla mezzanotte successiva prima della prossima rimozione*/
    private class LogsadaysTask extends Thread {

        LogsadaysTask(ThreadGroup tg) {
            super(tg, "LogRemover");
        }
        /**
         * Read and written only while holding this thread's monitor, in run and in close.
         */
        boolean on = true; //attivo

        public void run() {
            for (;;) {
                // Removal runs once at start-up and then again after each wait.
                MkvFilenameFilter.removeOldLogs(p_logpath, p_logsadays);

                GregorianCalendar tomorrow = new GregorianCalendar();
                // After MkvSupplyUtils.setMkvTime adjusts the calendar, one day is added, and the
                // difference from the current time in milliseconds becomes the wait.
                MkvSupplyUtils.setMkvTime(tomorrow, 0);
                tomorrow.add(Calendar.DAY_OF_MONTH, 1);
                long waitInterval = tomorrow.getTimeInMillis() - System.currentTimeMillis();

                // The flag is checked under the same monitor that close uses before waiting, so a
                // close that comes before the wait is not missed. It is checked again after
                // waking, because an interrupt or spurious wakeup just starts another pass.
                synchronized (this) {
                    if (!on) {
                        return;
                    }
                    try {
                        this.wait(waitInterval);
                    } catch (InterruptedException e) {
                    }
                    if (!on) {
                        return;
                    }
                }
            }
        }

        /**
         * notify wakes run from its wait so it can see the cleared flag and return.
         */
        synchronized void close() {
            on = false;
            this.notify();
        }
    }
    
    /**
     * Print stream for the redirected stderr that starts each line with the current date and the
     * thread name in braces. For example, println("x") on thread main writes the date, " {main} "
     * and x.
     */
    private final class MkvSTDErrPrintStream extends PrintStream{
        
        public MkvSTDErrPrintStream(OutputStream out,boolean autoflush) {
            super(out, autoflush);
        }
        
        /**
         * True at the start of a line. The first output on a line writes the header and clears the
         * flag, and the println overloads set it again.
         */
        private volatile boolean putHeader=true;
        
        private void putHeader(){
            putHeader(true);
        }
        
        /**
         * The flag is cleared before super.print, so any calls PrintStream makes back into the
         * overridden print and write methods find it false and add no second header.
         */
        private void putHeader(boolean addThreadName){
            if(!putHeader)return;
            putHeader=false;
            StringBuilder sb = new StringBuilder();
            sb.append((new Date()).toString())
              .append(' ');
            if(addThreadName){
                sb.append('{')
                .append(Thread.currentThread().getName())
                .append("} ");
            }
            super.print(sb.toString());
        }
        
        
        
        @Override
        public void println(Object x) {
            // Goes through println(String) so the header is written once and the flag is reset.
            println(String.valueOf(x));
        }

        /**
         * Used for the startup line. The flag is set again afterwards, so the next line gets the
         * full header.
         */
        private void printlnWithoutThdName(String x) {
            this.putHeader(false);
            super.println(x);
            this.putHeader=true;
        }
        
        @Override
        public void println(String x) {
            this.putHeader();
            super.println(x);
            this.putHeader=true;
        }
        
        public PrintStream append(char c) {
            this.putHeader();
            return super.append(c);
        }
        
        /**
         * Byte writes also get the header, so output that bypasses the print methods is prefixed
         * too.
         */
        public void write(int b) {
            this.putHeader();
            super.write(b);
        }
        
        public void write(byte[] buf, int off, int len) {
            this.putHeader();
            super.write(buf, off, len);
        }
        
        public void print(boolean b) {
            this.putHeader();
            super.print(b);
        }
        
        public void print(char c) {
            this.putHeader();
            super.print(c);
        }
        
        public void print(int i) {
            this.putHeader();
            super.print(i);
        }
        
        public void print(long l) {
            this.putHeader();
            super.print(l);
        }
        
        public void print(float f) {
            this.putHeader();
            super.print(f);
        }
        
        public void print(double d) {
            this.putHeader();
            super.print(d);
        }
        
        public void print(char[] s) {
            this.putHeader();
            super.print(s);
        }
        
        /**
         * Only the println overloads set the flag again, so a line ended by a newline inside
         * print, write, printf or format leaves the next line without a header.
         */
        public void print(String s) {
            this.putHeader();
            super.print(s);
        }
        
        public void print(Object obj) {
            this.putHeader();
            super.print(obj);
        }
        
        /**
         * The header comes before the formatted text, whatever the format string contains.
         */
        public PrintStream printf(String format, Object... args) {
            this.putHeader();
            return super.printf(format, args);
        }
        
        public PrintStream printf(Locale l, String format, Object... args) {
            this.putHeader();
            return super.printf(l, format, args);
        }
        
        public PrintStream format(String format, Object... args) {
            this.putHeader();
            return super.format(format, args);
        }
        
        public PrintStream format(Locale l, String format, Object... args) {
            this.putHeader();
            return super.format(l, format, args);
        }
        
        public PrintStream append(CharSequence csq) {
            this.putHeader();
            return super.append(csq);
        }
        
        public PrintStream append(CharSequence csq, int start, int end) {
            this.putHeader();
            return super.append(csq, start, end);
        }
        
        /**
         * An empty line still gets the header.
         */
        public void println() {
            this.putHeader();
            super.println();
            this.putHeader=true;
        }
        
        public void println(boolean x) {
            this.putHeader();
            super.println(x);
            this.putHeader=true;
        }
        
        
        public void println(char x) {
            this.putHeader();
            super.println(x);
            this.putHeader=true;
        }
        
        
        public void println(int x) {
            this.putHeader();
            super.println(x);
            this.putHeader=true;
        }
        
        
        public void println(long x) {
            this.putHeader();
            super.println(x);
            this.putHeader=true;
        }
        
        
        public void println(float x) {
            this.putHeader();
            super.println(x);
            this.putHeader=true;
        }
        
        
        public void println(double x) {
            this.putHeader();
            super.println(x);
            this.putHeader=true;
        }
        
        
        public void println(char[] x) {
            this.putHeader();
            super.println(x);
            this.putHeader=true;
        }
        
    }
    
    
}
