/*
 * Receives platform notifications through three callbacks: a general platform event, a component
 * change, and a connection change keyed by component name.
 */
package com.selvolix.mkv.events;

import com.selvolix.mkv.MkvComponent;
import com.selvolix.mkv.enums.MkvPlatformEvent;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.EventListener;

/**
 * Listen to platform events.
 *
 */
@Keep
@KeepPublicClassMemberNames
public interface MkvPlatformListener extends EventListener {

    public void onMain(MkvPlatformEvent evt);

    /**
     * Receives the component object itself, not its name.
     */
    public void onComponent(MkvComponent comp, boolean start);

    public void onConnect(String component, boolean start);
}
