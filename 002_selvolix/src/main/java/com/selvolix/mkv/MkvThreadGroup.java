package com.selvolix.mkv;

/**
 * The <code>MkvThreadGroup</code> class extends <code>ThreadGroup</code>
 * class in order to provide handling of uncaught exceptions.
 */

class MkvThreadGroup extends ThreadGroup {

  /**
   * Creates a new <code>MkvThreadGroup</code>.
   */

  public MkvThreadGroup() {
    super("MkvThreadGroup");
  }

  @Override
  public void uncaughtException(Thread thread, Throwable throwable) {
    System.err.println("Fatal error in Thread: " + thread.getName());
    System.err.println("TotalMem: " + Runtime.getRuntime().totalMemory());
    System.err.println("FreeMem: " + Runtime.getRuntime().freeMemory());
    System.err.println("Unexpected exception: ");
    throwable.printStackTrace();
    // An uncaught exception in any thread of this group ends the whole process with status 1.
    // Memory figures are printed first because nothing runs after the exit.
    System.exit(1);
  }

}
