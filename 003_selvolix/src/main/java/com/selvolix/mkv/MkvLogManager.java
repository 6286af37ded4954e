package com.selvolix.mkv;

import com.selvolix.mkv.helper.MkvSupplyUtils;
import com.selvolix.mkv.qos.MkvLogFileQoS;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Class MkvLogManager.
 *
 * @see MkvFileLog
 * @see MkvLogFileQoS
 */
@Keep @KeepPublicClassMemberNames
public class MkvLogManager {
    /**
     * Placed under mkv.logsdir, or used alone, relative to the working directory, when that
     * property is empty.
     */
    static final String logsDirName = "LOGS";
    /**
     * The Mkv Object
     */
    private final Mkv mkv;
    private final LogRemoverThread logRemover;
    /**
     * With load factor .1 the 16-bucket table grows as soon as it holds more than one entry, which
     * keeps it sparse.
     */
    private final HashMap logFiles = new HashMap(16, .1f);
    /**
     * Copy-on-write, so logToAll can iterate without taking the logFiles lock. It mirrors logFiles
     * and is only changed under that lock.
     */
    private final CopyOnWriteArrayList<MkvLogExt> logSinks = new CopyOnWriteArrayList<MkvLogExt>();
    String logsDir;

    /**
     * Instantiates a new mkv log manager.
     *
     * @param mkv the Mkv Object
     */
    MkvLogManager(Mkv mkv) {
        this.mkv = mkv;
        this.logRemover = new LogRemoverThread(mkv.getProperties().getThreadGroup());
        MkvProperties p = mkv.getProperties();
        // Holds the raw property until start appends the directory name.
        this.logsDir = p.logsDir;
    }

    /**
     * Start the manager. Create the logs directory if it doesn't exit
     */
    void start() {
        MkvProperties p = mkv.getProperties();
        logsDir = p.logsDir;
        if (logsDir.length() > 0) {
            logsDir = logsDir + File.separator + logsDirName;
        } else {
            logsDir = logsDirName;
        }
        File fs = new java.io.File(logsDir);

        // Check and create dirs
        if (fs.exists() && !fs.isDirectory() || !fs.exists() && !fs.mkdirs()) {
            // Fall back only when the configured path was not already the default. The property is
            // reset too, so later readers see the default.
            if (!logsDir.equals(logsDirName)) {
                System.err.println("mkv.logsdir: invalid directory \"" + logsDir + "\"");
                //reset properties back to defaults
                p.logsDir = logsDirName;
                logsDir = logsDirName;
                fs = new File(logsDir);
                System.err.println("mkv.logsdir: using default directory \"" + logsDirName + "\"");
            }

            // If even the default is unusable, start goes on with debug level 0 instead of
            // failing.
            if (fs.exists() && !fs.isDirectory() || !fs.exists() && !fs.mkdirs()) {
                System.err.println("ERROR: debug disabled, invalid directory \"" + logsDir + "\"");
                p.debugLevel = 0;
            }
        }

        // redirstderr set, we write to a log file all the error message
        if (p.getIntProperty("redirstderr") != 0) {
            try {
                // fs is the directory after any fallback; stderr.log is opened in append mode.
                MkvStandardPrintStream ps = new MkvStandardPrintStream(new FileOutputStream(new File(fs, "stderr.log"), true), true);
                System.setErr(ps);
                ps.printlnWithoutThdName("Starting ION Bus Java API v1.6.7-p2d1 December 15, 2020");
            } catch (IOException ex) {
                System.err.println("PSH::ERROR Unable to redirect stderr on stderr.log file");
            }
        }

        // Started after logsDir is final, because the thread's first pass reads it at once.
        logRemover.start();
    }

    /**
     * Stop & close all the Mkv Log File
     */
    void stop() {
        // shutdown comes first so a waiting thread wakes. The join is skipped when stop runs on
        // the remover itself, which would otherwise wait out the full 2 s on itself.
        logRemover.shutdown();
        try {
            if (logRemover != Thread.currentThread()) {
                logRemover.join(2000);
            }
        } catch (InterruptedException ex) {
        }
        closeAllLogFiles();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize() {
        closeAllLogFiles();
    }

    /**
     * Close all the Mkv Log File
     */
    void closeAllLogFiles() {
        // Shares the lock used by the create methods, so no file is added while the clear is in
        // progress.
        synchronized (logFiles) {
            for (Iterator iterator = logFiles.values().iterator(); iterator.hasNext();) {
                MkvFileLog log = (MkvFileLog) iterator.next();
                if (log != null) {
                    log.close();
                }
            }
            logFiles.clear();
            logSinks.clear();
        }
    }

    /**
     * Creates the log file with default QoS.
     *
     * @param nameFile the name file
     * @return the mkv log object
     * @throws NullPointerException if <I>nameFile</I> is null
     */
    public MkvLog createLogFile(String nameFile) {
        return createLogFile(nameFile, mkv.getProperties().getDefaultLogFileQoS());
    }

    /**
     * Creates the log file with specified QoS.
     *
     * @param nameFile the name file
     * @param qos file qos
     * @return the mkv log object
     * @throws NullPointerException if <I>nameFile</I> or <I>qos</I> are null
     */
    public MkvLog createLogFile(String nameFile, MkvLogFileQoS qos) {
        if (nameFile == null || qos == null) {
            throw new NullPointerException();
        }
        MkvLog res = null;
        synchronized (logFiles) {
            // Returns null if the name is already in use; createOrGetLogFile returns the existing
            // log instead.
            if (!logFiles.containsKey(nameFile)) {
                res = new MkvFileLog(mkv, nameFile, qos);
                logFiles.put(nameFile, res);
                logSinks.add((MkvLogExt)res);
            }
        }
        return res;
    }

    /**
     * Creates the log file with default QoS if not exists, otherwise returns the associated instance
     * @param nameFile the specified nameof the file
     * @return the MkvLogExt object
     */
    public MkvLogExt createOrGetLogFile(String nameFile) {
        return createOrGetLogFile(nameFile, mkv.getProperties().getDefaultLogFileQoS());
    }

    /**
     * Creates the log file with specified QoS if not exists, otherwise returns the associated instance
     * @param nameFile the specified name of the file
     * @return the MkvLogExt object
     */
    public MkvLogExt createOrGetLogFile(String nameFile, MkvLogFileQoS qos) {
        synchronized (logFiles) {
            // Lookup and insert share one lock, so callers using the same name get the same
            // instance.
            MkvLogExt res = (MkvLogExt)logFiles.get(nameFile);
            if (res == null) {
                res = new MkvFileLog(mkv, nameFile, qos);
                logFiles.put(nameFile, res);
                logSinks.add(res);
            }
            return res;
        }
    }

    /**
     * Creates the log file.
     *
     * @param nomeFile the name file
     * @param qos file qos
     * @return the MkvFileLog object
     * @throws NullPointerException if <I>nameFile</I> or <I>qos</I> are null
     */
    MkvFileLog createLogFileInternal(String nomeFile, MkvLogFileQoS qos, boolean addHeaderToTraces, boolean isDrecorderfile) {
        if (nomeFile == null || qos == null) {
            throw new NullPointerException();
        }
        MkvFileLog res = null;
        synchronized (logFiles) {
            // As in createLogFile, an existing name gives null.
            if (!logFiles.containsKey(nomeFile)) {
                res = new MkvFileLog(mkv, nomeFile, qos, addHeaderToTraces, isDrecorderfile);
                logFiles.put(nomeFile, res);
                logSinks.add(res);
            }
        }
        return res;
    }


    /**
     * Close a Mkv Log File
     * @param nomeFile, the file to close
     * @throws NullPointerException if <I>nameFile</I> is null
     */
    public void closeLogFile(String nomeFile) {
        if (nomeFile == null) {
            throw new NullPointerException();
        }
        synchronized (logFiles) {
            MkvFileLog log = (MkvFileLog)logFiles.remove(nomeFile);
            if (log != null) {
                log.close();
            }
            // For an unknown name, log is null and removing it from the list changes nothing.
            logSinks.remove(log);
        }
    }

    /**
     * Gets the log file.
     *
     * @param nameFile the name file
     * @return the (Mkv Log) log file
     */
    public MkvLog getLogFile(String nameFile) {
        MkvFileLog res = null;
        synchronized (logFiles) {
            res = (MkvFileLog)logFiles.get(nameFile);
        }
        return res;
    }

    /* ****************** utility class for log file handling */

    /**
     * The Class LogRemoverThread.
     */
    private class LogRemoverThread extends Thread {
        /**
         * Instantiates a new log remover thread.
         *
         * @param tg the thread group
         */
        LogRemoverThread(ThreadGroup tg) {
            super(tg, "LogRemover");
        }

        /** The running. */
        boolean running = true;

        @Override
        public void run() {
            // Deletes old logs at start and after each wait, using the logsdays property. It then
            // waits until the next day's start time, as set by setMkvTime.
            while (true) {
                //clear log directory
                com.selvolix.utils.LogCleaner.deleteOldLogs(logsDir, mkv.getProperties().getIntProperty("logsdays"));
                //sleep until the next day
                java.util.GregorianCalendar tomorrow = new java.util.GregorianCalendar();
                MkvSupplyUtils.setMkvTime(tomorrow, 0);
                tomorrow.add(java.util.Calendar.DAY_OF_MONTH, 1);
                long waitInterval = tomorrow.getTimeInMillis() - System.currentTimeMillis();
                //sleep and wake
                synchronized (this) {
                    // running is checked before and after the wait under the lock shutdown takes,
                    // so a shutdown during the delete pass or the wait is never missed.
                    if (!running) {
                        return;
                    }
                    try {
                        // An interrupt only leads to another delete pass; it does not stop the
                        // thread.
                        wait(waitInterval);
                    } catch (InterruptedException ex) {
                    }
                    if (!running) {
                        return;
                    }
                }
            }
        }

        /**
         * Shutdown.
         */
        synchronized void shutdown() {
            running = false;
            // Wakes the waiting thread so it exits without sleeping out the interval.
            notify();
        }
    }

    void logToAll(CharSequence msg) {
        // No lock is taken; the loop sees the list as it was when iteration began.
        for(MkvLogExt file: logSinks) {
            file.add(msg);
        }
    }

    void logToAll(int level, CharSequence msg) {
        for(MkvLogExt file: logSinks) {
            file.add(level, msg);
        }
    }

    void logToAll(CharSequence msg, Throwable t) {
        for(MkvLogExt file: logSinks) {
            file.add(msg, t);
        }
    }

    void logToAll(int level, CharSequence msg, Throwable t) {
        for(MkvLogExt file: logSinks) {
            file.add(level, msg, t);
        }
    }
}
