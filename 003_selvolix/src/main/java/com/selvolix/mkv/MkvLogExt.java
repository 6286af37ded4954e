package com.selvolix.mkv;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * The MkvLogExt interface is implemented by  custom classes associated
 * to the Mkv Log.
 *
 * @see Mkv
 * @see MkvLog
 */
@Keep @KeepPublicClassMemberNames
public interface MkvLogExt {
    /**
     * Add a message with user-defined logging level to the Mkv log file.
     *
     * @param level  the logging level
     * @param msg    the log message
     */
    void add(int level, CharSequence msg);

    /**
     * Add a message to the Mkv log file.
     *
     * @param msg    the log message
     */
    void add(CharSequence msg);

    /**
     * Add a message with user-defined logging level to the Mkv log file.
     *
     * @param level  the logging level
     * @param msg    the log message
     * @param t      exception to log
     */
    void add(int level, CharSequence msg, Throwable t);
    /**
     * Add a message to the Mkv log file.
     *
     * @param msg    the log message
     * @param t      exception to log
     */
    void add(CharSequence msg, Throwable t);

}
