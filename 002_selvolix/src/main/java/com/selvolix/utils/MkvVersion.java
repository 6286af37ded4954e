package com.selvolix.utils;

/**
 * This class contains the Mkv version and release date. 
 */
public class MkvVersion {
    /**
     * Version string.
     * 
     * The string should look like this xx.xx.xx.x[ -<edition>[ <number>]]
     * (ex. 1.2.1-dev5).
     */
    public static final String engine_version = "1.3.5-d1";

    /**
     * Release date.
     */
    public static final String release_date = "September 10, 2014";

}
