/*
 * Public static entry points that create a queue manager for an Mkv instance and start or stop it.
 */
package com.selvolix.mkv.messagequeue;

import com.selvolix.mkv.Mkv;

public class PrivateMQFactory {  
    public static MkvMQManager createMkvMQManager(Mkv mkv) {
        return new MkvMQManager(mkv);
    }

    public static void stopMkvMQManager(MkvMQManager mqm) {
        mqm.stop();
    }

    public static void startMkvMQManager(MkvMQManager mqm) {
        mqm.start();
    }
}
