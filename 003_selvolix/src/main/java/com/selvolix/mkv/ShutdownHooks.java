package com.selvolix.mkv;

/**
 * <p>This class is used to register the MKV shutdown hook.
 * Please refer to java.lang.Runtime.addShutdownHook for details.
 * </p>
 */
/*package private*/ class ShutdownHooks {

	/**
	 * <p>This class is the hook that is
	 * executed during a VM shutdown.
	 * 
	 */
	/*package private*/ static class ShutdownThread extends Thread {

		/**
		 * <p>Only method of this thread.  Invokes Mkv.stop() if an
		 * MKV instance is started.
		 * </p>
		 */
		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		public void run() {
			// An IllegalStateException from the check or from stop is swallowed, so the hook never
			// fails during VM exit.
			try {
				if (Mkv.getStartedInstance() != null) {
					Mkv.stop();
				}
			} catch (IllegalStateException e) {
				// ignored
			}
		}
	}

	static boolean registered = false;

	/*package private*/ static synchronized void registerShutdownHook() {
		// The flag is checked under the class lock, so at most one hook is added however often
		// this is called.
		if (!registered) {
			registered = true;
			Runtime.getRuntime().addShutdownHook(new ShutdownThread());
		}
	}

}
