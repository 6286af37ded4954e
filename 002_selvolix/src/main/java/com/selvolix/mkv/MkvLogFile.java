/*
 * Writes text messages to a daily log file named name_dd_MM_yyyy.log in the manager's log
 * directory, with the date taken from the UTC form of the local nano time. open builds the output
 * that the QoS selects and wraps it in a writer. Each add overload filters by level and then calls
 * the synchronized localadd, which rolls the file over on a day change, checks free disk space and
 * writes. An I/O error closes the file and sets err; later writes retry the open at most once
 * every 60 seconds, and a successful retry writes a resume note.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.qos.MkvLogFileQoS;
import com.selvolix.utils.AsynchLogFileDataOutput;
import com.selvolix.utils.MkvDate;
import com.selvolix.utils.MkvLocalNanoTime;
import com.selvolix.utils.MultiLogFileDataOutput;

import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;

final class MkvLogFile implements MkvLog{

    /**
     * SimpleDateFormat keeps mutable state and this one instance is shared by every log file, so
     * open formats while holding a lock on it.
     */
    static private final SimpleDateFormat dfmt = new SimpleDateFormat("dd_MM_yyyy");
    private final Mkv mkv;              //riferimento all'istanza mkv del layer distributivo
    private final MkvLogFileQoS qos;           //parametri di configurazione per il logging

    /**
     * Null means closed. open does nothing while it is set, and localadd drops messages when it is
     * null and err is false.
     */
    DataOutput out;                          //dataoutput su file oppure no di appoggio su memoria
    MkvBufferedWriter bw;
    private final String name;          //nome del file log

    final private MkvLocalNanoTime nanoTimer=new MkvLocalNanoTime();

    /**
     * 86,400 seconds times 1,000,000,000; nano times are divided by this to get day numbers.
     */
    private static final long NANOS_PER_DAY=86400000000000L;
    /**
     * Set by set_error and cleared by open. While it is set, flush is skipped and localadd only
     * tries to reopen.
     */
    boolean err = false;

    /**
     * Minimum usable megabytes on the log path; 0 turns the check off.
     */
    private final int mindiskfree;

    /**
     * Nano time of the last message handled or reopen attempt. 0 means none yet, so the first
     * message never counts as a day change.
     */
    long lastLocalNanoTime = 0;

    /**
     * add(int, ...) drops messages below this value; the overloads without a level drop messages
     * only when it is 0.
     */
    int level;

    boolean addHeaderToTraces;
    boolean isDrecorderFile;

    private final int usemsecs;

    MkvLogFile(Mkv mkv, String name, MkvLogFileQoS qos, boolean addHeaderToTraces, boolean isDrecorderFile) {
        this.mkv = mkv;
        this.name = name;
        this.qos = qos;
        this.level = qos.getLevel();
        this.usemsecs = mkv.getProperties().usemsecs;
        this.mindiskfree = mkv.getProperties().mindiskfree;
        this.addHeaderToTraces = addHeaderToTraces;
        this.isDrecorderFile = isDrecorderFile;
        open(false);
    }

    MkvLogFile(Mkv mkv, String name, MkvLogFileQoS qos) {
        this(mkv, name, qos, true, false);
    }

    protected void setLevel(int level) {
        this.level = level;
    }

    /**
     * err is set before close, so the flush inside close returns at once and only the output
     * itself is closed.
     */
    private final void set_error(Exception e) {
        err = true;
        close();
        System.err.println("PSH::LOG ERROR: " + e.getMessage());
        e.printStackTrace(System.err);
    }

    //apre il file di log e configura l'output a seconda della QoS
    private final void open(boolean resume) {
        open(nanoTimer.get(), resume);
    }

    private final void open(long localNanoTime, boolean resume) {
        if (out != null) {
            return;
        }
        err = false;
        String date;
        synchronized (dfmt) {
            // Dividing by 1,000,000 turns nanoseconds into the milliseconds the formatter takes.
            date = dfmt.format(MkvDate.getUTCNanoTime(localNanoTime) / 1000000L);
        }
        String filepath = new File(mkv.getLogManager().p_logpath, name + '_'
                + date
                + ".log").getPath();
        try {
            // The space check runs before any output is built, so a full disk creates no new file
            // and goes to the catch below.
            if (!checkUsableSpace()) {
                throw new IOException("UsableSpace < " + mindiskfree);
            }

            // The QoS picks the output: an asynchronous one built with its buffer size and flush
            // interval, or a file output opened with mode "rws" in synchronous mode and "rw"
            // otherwise. Each is capped by the QoS maximum log size.
            if (qos.isAsynchronousMode()) {
                out = new AsynchLogFileDataOutput(mkv, filepath, qos.getBuffer(), qos.getFlushInterval(), qos.getMaxLogSize());
            } else if (qos.isSynchronousMode()) {
                out = new MultiLogFileDataOutput(filepath, "rws", qos.getMaxLogSize());
            } else {
                out = new MultiLogFileDataOutput(filepath, "rw", qos.getMaxLogSize());
            }
            bw = MkvBufferedWriterFactory.createWriter(mkv, out, qos);

            if (resume) {
                bw.write("File error: resumed\n");
            }
        } catch (IOException e) {
            set_error(e);
            try {
                mkv.getPlatform().sysMessage(100, "Can't open log");
            } catch (MkvException mkve) {
            }
        }
    }

    /**
     * Day numbers are nano times divided by NANOS_PER_DAY. For example, 86,399,999,999,999 gives
     * day 0 and 86,400,000,000,000 gives day 1, so a write at the second time after one at the
     * first closes the file with a note and reopens it under the new date.
     */
    private final void check_daychange(long localNanoTime) {
        //day change
        if (localNanoTime / NANOS_PER_DAY != lastLocalNanoTime / NANOS_PER_DAY && lastLocalNanoTime != 0) {
            try {
                bw.write(localNanoTime, "Date Change: closing file\n",usemsecs,null);
                bw.flush();
                close(); //stop flush associated
                out = null;
                bw = null;
            } catch (IOException e) {
                set_error(e);
            }
            // open clears err again and sets it on failure; localadd checks it right after this
            // call.
            err = false;
            open(localNanoTime, false);
        }
    }

    public synchronized void flush() {
        if (out == null || err) {
            return;
        }
        try {
            bw.flush();
        } catch (IOException e) {
            set_error(e);
        }
    }

    /**
     * Only the two known output types are closed, and errors while closing are ignored. Both
     * references are dropped, so a later open builds fresh ones.
     */
    public synchronized void close() {
        flush();
        if (out != null) {
            try {
                if (out instanceof AsynchLogFileDataOutput) {
                    AsynchLogFileDataOutput asynchOut = (AsynchLogFileDataOutput) out;
                    asynchOut.close();
                } else if (out instanceof MultiLogFileDataOutput) {
                    MultiLogFileDataOutput multiOut = (MultiLogFileDataOutput) out;
                    multiOut.close();
                }
            } catch (IOException ioe) {/*ignored*/}

            out = null;
            bw = null;
        }
    }

    
    private long lastUsableSpaceCheck = 0;
    
    /**
     * Reads File.getUsableSpace for the log path through reflection and converts bytes to
     * megabytes; for example, 5,368,709,120 bytes gives 5120. Any failure yields
     * Integer.MAX_VALUE, which passes the check.
     */
    int getUsableMegaBytes(){
        int res;
        try {
            Class<?> c = Class.forName("java.io.File");
            Method method = c.getMethod("getUsableSpace");
            long sz = (Long) method.invoke(new File(mkv.getLogManager().p_logpath));
            res = (int)((sz / 1024) / 1024);
        } catch (java.lang.Exception e) {
            res = Integer.MAX_VALUE;
        }
        return res;

    }

    boolean checkUsableSpace() {
        // The comparison is strict: with mindiskfree 100 and exactly 100 MB usable, the check
        // fails.
        return 0 == mindiskfree ? true : (mindiskfree < getUsableMegaBytes());
    }

    synchronized void localadd(String msg, Throwable thrw) {
        long currLocalNanoTime = nanoTimer.get();
        boolean resuming = false;
        if(err){
            // 60,000,000,000 ns is 60 seconds. lastLocalNanoTime moves on with each attempt, so
            // failed reopens are spaced a minute apart and messages in between are dropped.
            if ( (currLocalNanoTime - lastLocalNanoTime) >= 60000000000L ) {
                lastLocalNanoTime = currLocalNanoTime;
                open(currLocalNanoTime, true);
            }
            if(err){
                return;
            }else{
                resuming = true;
            }
        }else if (out == null) {
            return;
        }
        // Files flagged isDrecorderFile are not rolled over when the day changes.
        if(!isDrecorderFile){
            check_daychange(currLocalNanoTime);
        }
        // Updated only after the day check, because that check must compare against the previous
        // message.
        lastLocalNanoTime = currLocalNanoTime;
        if(err){
            return;
        }
        try {
            // After a resume the space is checked at once, otherwise at most once a minute. A
            // shortfall is reported as message 100, and the thrown IOException suspends logging
            // through set_error.
            if (currLocalNanoTime - lastUsableSpaceCheck >= 60000000000L || resuming) {
                lastUsableSpaceCheck = currLocalNanoTime;
                if (!checkUsableSpace()) {
                    try {
                        mkv.getPlatform().sysMessage(100,"Logging Suspended for file " + name + " UsableSpace < " + mindiskfree);
                    } catch (MkvException e) {
                        /*ignore*/
                    }
                    throw new IOException("UsableSpace < " + mindiskfree);
                }
            }
            // Without the header, neither the timestamp nor the throwable is written.
            if(addHeaderToTraces){
                bw.write(currLocalNanoTime, msg,usemsecs,thrw);
            }else{
                bw.write(msg);
            }
            // The resume message 300 goes out only after the first write on the reopened file
            // succeeds.
            if(resuming){
                try {
                    mkv.getPlatform().sysMessage(300,"Logging Resumed for file " + name);
                } catch (MkvException e) {
                    /*ignore*/
                }
            }
        } catch (IOException e) {
            set_error(e);
        }
    }

    public void add(String msg) {
        if (level == 0) {
            return;
        }
        localadd(msg,null);
    }

    /**
     * The parameter shadows the field. With this.level at 3, a level 2 message is dropped and
     * level 3 or above is written.
     */
    public void add(int level, String msg) {
        if (level < this.level) {
            return;
        }
        localadd(msg,null);
    }

    public void add(String msg, Throwable exc) {
        if (level == 0) {
            return;
        }
        localadd(msg, exc);
    }

    public void add(int level, String msg, Throwable exc) {
        if (level < this.level) {
            return;
        }
        localadd(msg, exc);
    }

}
