/*
 * Logging sink with four add forms: with or without a numeric level, and with or without an
 * attached Throwable.
 */
package com.selvolix.mkv;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public interface MkvLog {
    void add(String message);

    void add(int level, String message);

    void add(String message, Throwable throwable);

    void add(int level, String message, Throwable throwable);
}
