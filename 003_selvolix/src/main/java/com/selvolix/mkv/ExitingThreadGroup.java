/*
 * A thread group whose handler for uncaught exceptions prints the thread name, memory figures and
 * the stack trace to standard error and then exits the JVM.
 */
package com.selvolix.mkv;

class ExitingThreadGroup extends ThreadGroup {
    public ExitingThreadGroup() {
        super("MkvThreadGroup");
    }

    public void uncaughtException(Thread t, Throwable e) {
        System.err.println("Fatal error in Thread: " + t.getName());
        System.err.println("TotalMem: " + Runtime.getRuntime().totalMemory());
        System.err.println("FreeMem: " + Runtime.getRuntime().freeMemory());
        System.err.println("Unexpected exception: " + e);
        System.err.println(e);
        e.printStackTrace(System.err);
        // Exiting with status 1 stops every thread in the process, not just the one that failed.
        System.exit(1);
    }
}
