package com.selvolix.registry;

/**
 * Collection of counters for messages received from a component.
 * SUP is supervisor
 * SUB is subscriber
 * FC  is flow controller
 * TR  is trader
 * PUB is publisher
 * CHAIN is chain
 */
public class StatCounters {

    /**
     * The counters are package-private and ConnectionStats.serialize reads them directly. These
     * accessors are the way in from outside the package.
     */
    public final int getChainIn() {
        return chainIn;
    }

    public final void setChainIn(int nin) {
        chainIn = nin;
    }

    public final int getChainOut() {
        return chainOut;
    }

    public final void setChainOut(int nout) {
        chainOut = nout;
    }

    /**
     * @return Returns the fcIn.
     */
    public final int getFcIn() {
        return fcIn;
    }

    /**
     * @param cin The fcIn to set.
     */
    public final void setFcIn(int cin) {
        fcIn = cin;
    }

    /**
     * @return Returns the fcOut.
     */
    public final int getFcOut() {
        return fcOut;
    }

    /**
     * @param cout The fcOut to set.
     */
    public final void setFcOut(int cout) {
        fcOut = cout;
    }

    /**
     * @return Returns the pubIn.
     */
    public final int getPubIn() {
        return pubIn;
    }

    /**
     * @param bin The pubIn to set.
     */
    public final void setPubIn(int bin) {
        pubIn = bin;
    }

    /**
     * @return Returns the pubOut.
     */
    public final int getPubOut() {
        return pubOut;
    }

    /**
     * @param bout The pubOut to set.
     */
    public final void setPubOut(int bout) {
        pubOut = bout;
    }

    /**
     * @return Returns the subIn.
     */
    public final int getSubIn() {
        return subIn;
    }

    /**
     * @param bin The subIn to set.
     */
    public final void setSubIn(int bin) {
        subIn = bin;
    }

    /**
     * @return Returns the subOut.
     */
    public final int getSubOut() {
        return subOut;
    }

    /**
     * @param bout The subOut to set.
     */
    public final void setSubOut(int bout) {
        subOut = bout;
    }

    /**
     * @return Returns the supIn.
     */
    public final int getSupIn() {
        return supIn;
    }

    /**
     * @param pin The supIn to set.
     */
    public final void setSupIn(int pin) {
        supIn = pin;
    }

    /**
     * @return Returns the supOut.
     */
    public final int getSupOut() {
        return supOut;
    }

    /**
     * @param pout The supOut to set.
     */
    public final void setSupOut(int pout) {
        supOut = pout;
    }

    /**
     * @return Returns the trIn.
     */
    public final int getTrIn() {
        return trIn;
    }

    /**
     * @param rin The trIn to set.
     */
    public final void setTrIn(int rin) {
        trIn = rin;
    }

    /**
     * @return Returns the trOut.
     */
    public final int getTrOut() {
        return trOut;
    }

    /**
     * @param rout The trOut to set.
     */
    public final void setTrOut(int rout) {
        trOut = rout;
    }

    /**
     * Increase the number of received messages by the Supervisor component
     */
    public final void incSupIn() {
        supIn++;
    }

    /**
     * Increase the number of received messages by the publisher component by count
     */
    public final void addPubIn(int count) {
        // count is added as given, so a negative count lowers the counter.
        pubIn += count;
    }

    /**
     * Increase the number of messages sent by the Supervisor component
     */
    public final void incSupOut() {
        supOut++;
    }

    /**
     * Increase the number of sent messages by the publisher component by count
     */
    public final void addPubOut(int count) {
        pubOut += count;
    }

    /**
     * Increase the number of received messages by the Subscriber component
     */
    public final void incSubIn() {
        subIn++;
    }

    /**
     * Increase the number of sent messages by the Subscriber component
     */
    public final void incSubOut() {
        subOut++;
    }

    /**
     * Increase the number of received messages by the flow controller component
     */
    public final void incFcIn() {
        fcIn++;
    }

    /**
     * Increase the number of sent messages by the flow controller component
     */
    public final void incFcOut() {
        fcOut++;
    }

    /**
     * Increase the number of received messages by the trader component
     */
    public final void incTrIn() {
        trIn++;
    }

    /**
     * Increase the number of sent messages by the trader component
     */
    public final void incTrOut() {
        trOut++;
    }

    /**
     * Increase the number of received messages by the publisher component
     */
    public final void incPubIn() {
        pubIn++;
    }

    /**
     * Increase the number of sent messages by the publisher component
     */
    public final void incPubOut() {
        pubOut++;
    }

    /**
     * Increase the number of received messages by the chain component
     */
    public final void incChainIn() {
        chainIn++;
    }

    /**
     * Increase the number of sent messages by the chain component
     */
    public final void incChainOut() {
        chainOut++;
    }

    /**
     * Reset the counter
     */
    public final void reset() {
        // All twelve counters must appear here, in add, in copyFrom and in
        // ConnectionStats.serialize. A counter left out of one of them keeps stale values or is
        // never reported.
        supIn = 0;
        supOut = 0;
        subIn = 0;
        subOut = 0;
        fcIn = 0;
        fcOut = 0;
        trIn = 0;
        trOut = 0;
        pubIn = 0;
        pubOut = 0;
        chainIn = 0;
        chainOut = 0;
    }

    /**
     * Add the counters of s
     * @param s
     */
    public final void add(StatCounters s) {
        // Sums field by field with int arithmetic, which wraps silently past Integer.MAX_VALUE. A
        // null s throws NullPointerException.
        supIn += s.supIn;
        supOut += s.supOut;
        subIn += s.subIn;
        subOut += s.subOut;
        fcIn += s.fcIn;
        fcOut += s.fcOut;
        trIn += s.trIn;
        trOut += s.trOut;
        pubIn += s.pubIn;
        pubOut += s.pubOut;
        chainIn += s.chainIn;
        chainOut += s.chainOut;
    }

    /**
     * Copy the counters of s
     * @param s
     */
    public final void copyFrom(StatCounters s) {
        // Overwrites every counter with s's current values. Later changes to s do not show here.
        supIn = s.supIn;
        supOut = s.supOut;
        subIn = s.subIn;
        subOut = s.subOut;
        fcIn = s.fcIn;
        fcOut = s.fcOut;
        trIn = s.trIn;
        trOut = s.trOut;
        pubIn = s.pubIn;
        pubOut = s.pubOut;
        chainIn = s.chainIn;
        chainOut = s.chainOut;
    }

    /**
     * number of messages received by the supervisor
     */
    int supIn;

    /**
     * number of messages sent by the supervisor 
     */
    int supOut;

    /**
     * number of messages received by the subscriber
     */
    int subIn;

    /**
     * number of messages sent by the subscriber 
     */
    int subOut;

    /**
     * number of messages received by the flow controller
     */
    int fcIn;

    /**
     * number of messages sent by the flow controller 
     */
    int fcOut;

    /**
     * number of messages received by the trader
     */
    int trIn;

    /**
     * number of messages sent by the trader 
     */
    int trOut;

    /**
     * number of messages received by the publisher
     */
    int pubIn;

    /**
     * number of messages sent by the publisher 
     */
    int pubOut;

    /**
     * number of messages received by the chain
     */
    int chainIn;

    /**
     * number of messages sent by the chain
     */
    int chainOut;
}
