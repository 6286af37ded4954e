/*
 * Fixed set of lifecycle events: the private constructor allows only the five constants below,
 * each pairing a numeric code from intValue with a label from toString. Since equals is not
 * overridden, events compare by identity, which holds because no other instances can exist.
 */
package com.selvolix.robotframework.ionbotlibrary.application;

public class MkvApplicationEvent {
    private final int code;
    private final String label;

    private MkvApplicationEvent(int code, String label)
    {
        this.code = code;
        this.label = label;
    }

    public final int intValue()
    {
        return code;
    }

    public String toString()
    {
        return label;
    }

    /**
     * Codes run from -1 for a failed start to 3; only intValue exposes them, and MkvApplication
     * passes the constants themselves.
     */
    public final static int APPLICATION_START_FAILED_code = -1;
    public final static int APPLICATION_STARTING_code = 0;
    public final static int APPLICATION_STARTED_code = 1;
    public final static int APPLICATION_STOPPING_code = 2;
    public final static int APPLICATION_STOPPED_code = 3;

    public final static MkvApplicationEvent APPLICATION_START_FAILED = new MkvApplicationEvent(APPLICATION_START_FAILED_code,"APPLICATION_START_FAILED");
    public final static MkvApplicationEvent APPLICATION_STARTING = new MkvApplicationEvent(APPLICATION_STARTING_code,"APPLICATION_STARTING");
    public final static MkvApplicationEvent APPLICATION_STARTED = new MkvApplicationEvent(APPLICATION_STARTED_code,"APPLICATION_STARTED");
    public final static MkvApplicationEvent APPLICATION_STOPPING = new MkvApplicationEvent(APPLICATION_STOPPING_code,"APPLICATION_STOPPING");
    public final static MkvApplicationEvent APPLICATION_STOPPED = new MkvApplicationEvent(APPLICATION_STOPPED_code,"APPLICATION_STOPPED");

}
