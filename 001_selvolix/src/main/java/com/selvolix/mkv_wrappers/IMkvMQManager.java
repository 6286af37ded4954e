/*
 * Creates an IMkvMQ from a name, an IMkvType, an MkvMQConf and an MkvMQListener; MkvMQManagerImpl
 * unwraps the type before passing it on.
 */
package com.selvolix.mkv_wrappers;

import com.selvolix.mkv.events.MkvMQListener;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.messagequeue.MkvMQConf;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public interface IMkvMQManager {
	IMkvMQ create(String name, IMkvType type, MkvMQConf conf, MkvMQListener listener) throws MkvException;
}
