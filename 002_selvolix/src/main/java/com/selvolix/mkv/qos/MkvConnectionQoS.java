package com.selvolix.mkv.qos;

import com.selvolix.mkv.MkvLog;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * This class collects all configuration attributes of an MKV connection
 * description.
 */
@Keep
@KeepPublicClassMemberNames
public class MkvConnectionQoS {

    /**
     * Each field keeps the default below until its setter runs. Setters store values as given,
     * with no range checks, and nothing here is synchronized.
     */
    private int register_client_protocol_version = 3;

    private int calive = 240;

    private int ctimeout = 10;

    private boolean dtblocking = true;

    private boolean dtflowcontrol = true;

    /**
     * 131072 is 128*1024.
     */
    private int maxqueuesize = 131072;

    private int maxdelay = 200;

    private int negtimeout = 16;

    /**
     * 32768 is 32*1024, the same default as dtblocksize.
     */
    private int tcp_buffer = 32768;

    private boolean tcp_nodelay = true;

    /**
     * Stays null, with wwwport 0, unless set, so callers of getWww must handle null.
     */
    private String www = null;

    private int wwwport = 0;

    private int dtblocksize = 32768;

    /**
     * Indicates if the connection is a remote/local one
     */
    private boolean remote = false;

    /**
     * PROPERTY: QOS Logger
     */
    private MkvLog log = null;

    /**
     * Flag indicating if Unicode is supported by this component
     */
    private boolean unicodeSupport = true;

	/**
	 * Returns the unicodeSupport.
	 * 
	 * @return boolean
	 */
	public final boolean supporstsUnicode() {
		// Defaults to true, so Unicode support stays on unless setUnicodeSupport(false) is called.
		return unicodeSupport;
	}

	/**
	 * Sets the unicodeSupport.
	 * 
	 * @param unicodeSupport
	 *            The unicodeSupport to set
	 */
	public final void setUnicodeSupport(boolean unicodeSupport) {
		this.unicodeSupport = unicodeSupport;
	}
	
	
    public int getRegisterClientProtocolVersion() {
		return register_client_protocol_version;
	}

	public void setRegisterClientProtocolVersion(int registerClientProtocolVersion) {
		this.register_client_protocol_version = registerClientProtocolVersion;
	}

    public int getCalive() {
        return calive;
    }

    public int getCtimeout() {
        return ctimeout;
    }

    public boolean isDtblocking() {
        return dtblocking;
    }

    public boolean isDtflowcontrol() {
        return dtflowcontrol;
    }

    public int getMaxqueuesize() {
        return maxqueuesize;
    }

    public int getNegtimeout() {
        return negtimeout;
    }

    public int getTcp_buffer() {
        return tcp_buffer;
    }

    public boolean isTcp_nodelay() {
        return tcp_nodelay;
    }

    public String getWww() {
        return www;
    }

    public int getWwwport() {
        return wwwport;
    }

    /**
     * Sets the calive.
     * 
     * @param calive
     *            The calive to set
     */
    public void setCalive(int calive) {
        this.calive = calive;
    }

    /**
     * Sets the ctimeout.
     * 
     * @param ctimeout
     *            The ctimeout to set
     */
    public void setCtimeout(int ctimeout) {
        this.ctimeout = ctimeout;
    }

    /**
     * Sets the dtblocking.
     * 
     * @param dtblocking
     *            The dtblocking to set
     */
    public void setDtblocking(boolean dtblocking) {
        this.dtblocking = dtblocking;
    }

    /**
     * Sets the dtflowcontrol.
     * 
     * @param dtflowcontrol
     *            The dtflowcontrol to set
     */
    public void setDtflowcontrol(boolean dtflowcontrol) {
        this.dtflowcontrol = dtflowcontrol;
    }

    /**
     * Sets the maxqueuesize.
     * 
     * @param maxqueuesize
     *            The maxqueuesize to set
     */
    public void setMaxqueuesize(int maxqueuesize) {
        this.maxqueuesize = maxqueuesize;
    }

    /**
     * Sets the maxdelay.
     * 
     * @param maxdelay
     *            The maxdelay to set
     */
    public void setMaxdelay(int maxdelay) {
        this.maxdelay = maxdelay;
    }

    /**
     * Gets the maxdelay.
     * 
     * @return maxdelay
     */
    public int getMaxDelay() {
        // Returns the value stored by setMaxdelay; note the getter spells it with a capital D.
        return maxdelay;
    }

    /**
     * Sets the negtimeout.
     * 
     * @param negtimeout
     *            The negtimeout to set
     */
    public void setNegtimeout(int negtimeout) {
        this.negtimeout = negtimeout;
    }

    /**
     * Sets the tcp_buffer.
     * 
     * @param tcp_buffer
     *            The tcp_buffer to set
     */
    public void setTcp_buffer(int tcp_buffer) {
        this.tcp_buffer = tcp_buffer;
    }

    /**
     * Sets the tcp_nodelay.
     * 
     * @param tcp_nodelay
     *            The tcp_nodelay to set
     */
    public void setTcp_nodelay(boolean tcp_nodelay) {
        this.tcp_nodelay = tcp_nodelay;
    }

    /**
     * Sets the www.
     * 
     * @param www
     *            The www to set
     */
    public void setWww(String www) {
        this.www = www;
    }

    /**
     * Sets the wwwport.
     * 
     * @param wwwport
     *            The wwwport to set
     */
    public void setWwwport(int wwwport) {
        this.wwwport = wwwport;
    }

    /**
     * Gets the log.
     * 
     * @return log
     */
    public MkvLog getLog() {
        // Null until setLog is called.
        return log;
    }

    /**
     * Sets the log.
     * 
     * @param log
     *            The log to set
     */
    public void setLog(MkvLog log) {
        this.log = log;
    }

    /**
     * Gets the dtblocksize.
     * 
     * @return dtblocksize
     */
    public int getDtblocksize() {
        return dtblocksize;
    }

    /**
     * Sets the dtblocksize.
     * 
     * @param dtblocksize
     *            The dtblocksize to set
     */
    public void setDtblocksize(int dtblocksize) {
        this.dtblocksize = dtblocksize;
    }

    /**
     * Returns the remote mode
     * 
     * @return true if the remote mode is set, false otherwise
     */
    public boolean isRemote() {
        return remote;
    }

    /**
     * Sets the remote mode
     * 
     * @param remote
     *            true to set the remote mode or false otherwise
     */
    public void setRemote(boolean remote) {
        this.remote = remote;
    }
}
