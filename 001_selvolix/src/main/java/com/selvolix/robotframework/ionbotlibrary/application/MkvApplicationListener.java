/*
 * Callback MkvApplication invokes with each lifecycle event it broadcasts.
 */
package com.selvolix.robotframework.ionbotlibrary.application;

public interface MkvApplicationListener {
    void onApplicationEvent(final MkvApplicationEvent evt);
}
