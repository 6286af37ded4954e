package com.selvolix.mkv.onbehalfof;

/**
 * Interface to which log messages are directed. The client may redirect
 * these messages on any output channel it deems convenient.
 *
 */
public interface OnBehalfOfLogger {

    /**
     * Method used to log a generic string message.
     * @param level the level of the message.
     * @param message the text to log.
     */
    public void log(int level, String message);


    /**
     * Method used to log an exception that has occurred during the
     * handling of a message. The exception is passed along with a human-readable
     * text describing what happened.
     * @param level the level of the message.
     * @param message the text to log.
     * @param t the exception that occurred.
     */
    public void logException(int level, String message, Throwable t);	
}
