package com.selvolix.utils;

import com.selvolix.mkv.qos.MkvQoS;

/**
 * ThreadProvider interface.
 * It declares the newThread(ThreadCategory, AsyncLogFileWriter)
 * method, which supplies the Thread for a task of the given category.
 */
public interface ThreadProvider {
    /**
     * Returns a Thread for the given task and category.
     */
    public Thread newThread(MkvQoS.ThreadCategory category, AsyncLogFileWriter task);
}
