/*
 * Holds the engine version and release strings as public constants.
 */
package com.selvolix.utils;

public class MkvVersion {
    public final static String engine_version = "1.3.4-p2d5";
    public final static String release_date = "January 20, 2014";
}
