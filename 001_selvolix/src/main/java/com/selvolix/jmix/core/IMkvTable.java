/*
 * A table that exposes nothing but its name.
 */
package com.selvolix.jmix.core;

public interface IMkvTable {

    String getName();
}
