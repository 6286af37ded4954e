/*
 * Contract for reading and setting bits by integer index.
 */
package com.selvolix.utils;

public interface BitAccessor {

    boolean isSet(int index);

    void set(int index);

}
