package com.selvolix.mkv.qos;

import com.selvolix.mkv.enums.MkvLogFormat;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * The three log modes are encoded by the synch and buffered flags. The mode setters never set
 * both, so exactly one of the is...Mode checks is true. With the defaults both are false, which
 * reads as asynchronous mode with a flush interval of 0.
 */
@Keep
@KeepPublicClassMemberNames

public class MkvLogFileQoS {

    /** Log format */
    private MkvLogFormat  format  = MkvLogFormat.ASCII;
    /** Logging level */
    private int      level   = 3;
    /** Log flush interval */
    private int      rate;
    /** Log buffer limit */
    private int      buffer   = 128*1024;
    /** Logger in synch mode */
    private boolean      synch = false;
    /** Logger in buffered mode */
    private boolean          buffered = false;
    /** Maximum Log Size in Bytes to really perform rolling of logs */
    private long          maxLogSize = 1024*1024*1024;

    private boolean 	   threadIdTraced = true;
    /**
     * Sets the logging format
     *
     * @param format Log format. @see MkvLogFormat
     */
    public void setFormat(MkvLogFormat format){
	this.format = format;
    }

    /**
     * @return Format of log implementation
     */
    public MkvLogFormat getFormat(){
	return format;
    }

    /**
     * @param level Level of Logging
     */
    public void setLevel(int level){
	this.level = level;
    }
    /**
     *  Asynch mode capacity and flush event rate
     * @param capacity Buffer limit
     * @param msec Flush interval
     */
    public void setAsynchronousMode(int msec, int capacity){
	// Note the argument order: the flush interval comes first, then the capacity.
	synch = false;
	buffered = false;
	rate = msec;
	buffer = capacity;
    }

    /**
     *  Synchronous write on log file
     */
    public void setSynchronousMode(){
	synch = true;
	buffered = false;
	rate = 0;
	// Resets the buffer to 131072 (128*1024), the same value as the field default.
	buffer = 131072;
    }

    /**
     *  Buffered write on log file
     */
    public void setBufferedMode(int msec, int capacity){
	synch = false;
	buffered = true;
	rate = msec;
	buffer = capacity;
    }

    /**
     * True if the log is in asynch mode
     */
    public boolean isAsynchronousMode(){
	return !synch && !buffered;
    }

    /**
     * True if the log is in synch mode
     */
    public boolean isSynchronousMode(){
	return synch && !buffered;
    }

    /**
     * True if the log is in buffered mode
     */
    public boolean isBufferedMode(){
	return !synch && buffered;
    }

    /**
     * Buffer flush interval
     */
    public int getFlushInterval(){
	return rate;
    }

    /**
     * Buffer limit
     */
    public int getBuffer(){
	return buffer;
    }

    /**
     * Level of logging
     */
    public int getLevel(){
	return level;
    }

    /**
     *
     * @return Maximum size (bytes) to really perform Rolling Log File function
     */
    public long getMaxLogSize() {
        // The default 1024*1024*1024 is 1073741824 (2^30), which fits in int arithmetic before it
        // is widened to long.
        return maxLogSize;
    }

    /**
     *
     * @param maxLogSize Maximum size (bytes) to really perform Rolling Log File function
     */
    public void setMaxLogSize(long maxLogSize) {
        this.maxLogSize = maxLogSize;
    }

    /**
     *
     * @param threadIdTraced traced on log the identifier of thread
     */
	public void setThreadIdTraced(boolean threadIdTraced) {
		this.threadIdTraced = threadIdTraced;
	}

	/**
	 *
	 * @return true if traced on log the identifier of thread
	 */
	public boolean isThreadIdTraced() {
		return threadIdTraced;
	}
}
