package com.selvolix.mkv.qos;

import com.selvolix.mkv.MkvLog;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * The MkvConnectionQoS class is used to specify the connection parameters
 * used by a MKV application for the communication.
 *
 * <h4>Calive</h4>
 * sets keep alive, defaults to 240
 *
 * <h4>CTimeout</h4>
 * sets the timeout for an idle connection, defaults to 10
 *
 * <h4>DTBlocking</h4>
 * selects the DDT blocking mode, defaults to true
 *
 * <h4>DTFlowControl</h4>
 * set to true will enable DDT flow control, defaults to true
 *
 * <h4>MaxQueueSize</h4>
 * maximum send queue size, defaults to 131072
 *
 * <h4>NegTimeout</h4>
 * negotiation timeout, defaults to 16
 *
 * <h4>tcp_buffer</h4>
 * set the tcp socket internal transmit buffer
 *
 * <h4>tcp_nodelay</h4>
 * disable nagles algorithm on the tcp socket
 *
 * <h4>WWW</h4>
 * HTTP proxy address
 *
 * <h4>WWWPort</h4>
 * Http proxy port
 *
 */
@Keep
@KeepPublicClassMemberNames
public class MkvConnectionQoS {

  /**
   * The RegisterClientProtocolVersion field can be used to specify what protocol is
   * requested to clients when they connect. The default value is 3.
   */
  private int registerClientProtocolVersion = 3;

  /**
   * The CAlive field is used to override the default periodicity of the
   * MKV transparent keep-alive (default value is 240).
   */
  private int calive = 240;

  /**
   * The CTimeout field is used to override the default timeout value for an
   * idle MKV connection (the default is 10).
   */
  private int ctimeout = 10;

  /**
   * The DTBlocking field selects the DDT blocking mode.
   */
  private boolean dtblocking = true;

  /**
   * The DTFlowControl field is used to switch between flow controlled or non controlled
   * DDT.
   */
  private boolean dtflowcontrol = true;

  /**
   * The MaxQueueSize field is used to override the default send buffer
   * maximum capacity for a MKV component. The default value is 131072.
   *
   */
  private int maxqueuesize = 128 * 1024;

  /**
   * The NegTimeout field is used to override the default negotiation timeout.
   * The default value is 16.
   *
   */
  private int negtimeout = 16;

  /**
   * This property allows explicitly set the size of the TCP socket transmit buffer.
   */
  private int tcpBuffer = 32 * 1024;

  /**
   * This flag allows explicitly set the Nagle TCP algorithm.
   */
  private boolean tcpNodelay = true;

  /**
   * Default 200. The setter is named setMaxdelay while the getter is getMaxDelay.
   */
  private int maxDelay = 200;

  /**
   * Http Proxy
   */
  private String www = null;

  /**
   * Http Proxy Port
   */
  private int wwwPort = 0;

  /**
   * Connection logging
   */
  private MkvLog log = null;

  /**
   * DTBlockSize field is used when DDT is enabled.
   * The default is 32768.
   */
  private int dtblockSize = 32 * 1024;
  /**
   * Defaults to false.
   */
  private boolean remote = false;
  // Unicode
  private boolean unicodeSupport = true;

  /**
   * Does the MKV transport instance need to support UNICODE.
   *
   * @return true if UNICODE is supported
   */
  public final boolean supporstsUnicode() {
    // The method name is spelled supporstsUnicode; callers must use that spelling. Defaults to
    // true.
    return unicodeSupport;
  }

  public final void setUnicodeSupport(boolean value) {
    unicodeSupport = value;
  }

  /**
   * Default 3.
   */
  public int getRegisterClientProtocolVersion() {
    return registerClientProtocolVersion;
  }

  public void setRegisterClientProtocolVersion(int registerClientProtocolVersion) {
    this.registerClientProtocolVersion = registerClientProtocolVersion;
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

  /**
   * Default 128 * 1024 = 131072, matching the class description.
   */
  public int getMaxqueuesize() {
    return maxqueuesize;
  }

  public int getNegtimeout() {
    return negtimeout;
  }

  /**
   * Accessors keep the tcp_buffer spelling while the field is tcpBuffer. Default 32 * 1024 =
   * 32768.
   */
  public int getTcp_buffer() {
    return tcpBuffer;
  }

  public boolean isTcp_nodelay() {
    return tcpNodelay;
  }

  public String getWww() {
    return www;
  }

  /**
   * 0 until set; www is null by default.
   */
  public int getWwwport() {
    return wwwPort;
  }

  /**
   * None of the setters validate values, so zero or negative numbers are stored as given.
   */
  public void setCalive(int calive) {
    this.calive = calive;
  }

  public void setCtimeout(int ctimeout) {
    this.ctimeout = ctimeout;
  }

  public void setDtblocking(boolean dtblocking) {
    this.dtblocking = dtblocking;
  }

  public void setDtflowcontrol(boolean dtflowcontrol) {
    this.dtflowcontrol = dtflowcontrol;
  }

  public void setMaxqueuesize(int maxqueuesize) {
    this.maxqueuesize = maxqueuesize;
  }

  public void setMaxdelay(int maxdelay) {
    this.maxDelay = maxdelay;
  }

  public int getMaxDelay() {
    return maxDelay;
  }

  public void setNegtimeout(int negtimeout) {
    this.negtimeout = negtimeout;
  }

  public void setTcp_buffer(int tcp_buffer) {
    this.tcpBuffer = tcp_buffer;
  }

  public void setTcp_nodelay(boolean tcp_nodelay) {
    this.tcpNodelay = tcp_nodelay;
  }

  public void setWww(String www) {
    this.www = www;
  }

  public void setWwwport(int wwwport) {
    this.wwwPort = wwwport;
  }

  /**
   * Null unless setLog is called.
   */
  public MkvLog getLog() {
    return log;
  }

  public void setLog(MkvLog log) {
    this.log = log;
  }

  /**
   * Default 32 * 1024 = 32768.
   */
  public int getDtblocksize() {
    return dtblockSize;
  }

  public void setDtblocksize(int dtblocksize) {
    this.dtblockSize = dtblocksize;
  }

  public boolean isRemote() {
    return remote;
  }

  public void setRemote(boolean remote) {
    this.remote = remote;
  }
}
