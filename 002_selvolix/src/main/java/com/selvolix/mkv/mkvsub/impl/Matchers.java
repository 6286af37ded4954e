/*
 * Each matcher decides which objects it owns, reacts to their publication, scans at start and
 * cancels.
 */
package com.selvolix.mkv.mkvsub.impl;

import com.selvolix.mkv.MkvObject;
import com.selvolix.mkv.MkvPublishManager;

public interface Matchers {
    boolean requiresLoop();

    void publishObject(MkvObject obj, boolean isnew, boolean dwl);

    void start(MkvPublishManager pm);

    boolean manage(MkvObject obj);

    void cancel();
}
