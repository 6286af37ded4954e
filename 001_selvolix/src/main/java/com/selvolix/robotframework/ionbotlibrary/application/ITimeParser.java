/*
 * Turns a time given as text into a long value.
 */
package com.selvolix.robotframework.ionbotlibrary.application;

public interface ITimeParser {
    public long parse(String value);
}
