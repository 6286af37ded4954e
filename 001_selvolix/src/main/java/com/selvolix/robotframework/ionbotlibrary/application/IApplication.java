/*
 * Start/stop contract for an application, plus the component name used for idle waiting.
 */
package com.selvolix.robotframework.ionbotlibrary.application;

public interface IApplication {
    void start();

    boolean isStarted();

    void stop();

    void setComponentNameForWaitForIdle(String comp);
}
