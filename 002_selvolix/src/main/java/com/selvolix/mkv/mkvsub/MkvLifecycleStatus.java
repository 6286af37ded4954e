package com.selvolix.mkv.mkvsub;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * ChainMatcher reports NEW or ENTER for a chain published after start, depending on its isnew
 * flag, and ENTER for a chain already present at start.
 */
@Keep
@KeepPublicClassMemberNames
/**
 * The kind of change about MKV object Lifecycle that generated an Event
 */
public enum MkvLifecycleStatus {
    /**
     * New MKV object has been published
     */
    NEW, /**
     * Existing MKV object has been enabled to publish
     */
    ENTER, /**
     * Existing MKV object has been supplied
     */
    SUPPLIED, /**
     * Existing MKV object has become stale
     */
    STALE, /**
     * Existing MKV object has been removed
     */
    REMOVED, /**
     * Existing MKV object has been replaced
     */
    REPLACED, /**
     * Existing MKV object has been disabled
     */
    QUIT
}
