package com.selvolix.mkv.messagequeue;

import com.selvolix.mkv.Mkv;

public class MkvMQManagerFactory {

    public static MkvMQManager create(Mkv mkv) {
        return new MkvMQManager(mkv);
    }

    /**
     * Stop MkvMQManager timer.
     */
    public static void stop(MkvMQManager mqm) {
        mqm.stop();
    }

    /**
     * Start (or restart) MkvMQManager timer.
     */
    public static void start(MkvMQManager mqm) {
        // Delegates to start, so a restart after stop reruns the manager's start.
        mqm.start();
    }

}
