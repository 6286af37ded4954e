package com.selvolix.mkv.mkvsub;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Interface implemented by MkvSub managers.
 */
@Deprecated
@Keep
@KeepPublicClassMemberNames
public interface MkvSubManager {

    /**
     * Creates a MkvSub within the MkvSub manager.
     *
     * @return a MkvSub instance.
     */
    @Deprecated
    MkvSub createSub();

    /**
     * Creates a named MkvSub within the MkvSub manager having the given name.
     *
     * @param subId the name of the new MkvSub.
     * @return a MkvSub instance.
     */
    @Deprecated
    MkvSub createSub(String subId);

    /**
     * Returns the MkvSub instance with the passed id, if any.
     *
     * @param subId the unique identifier of a MkvSub.
     * @return the engine associated with the identifier.
     */
    @Deprecated
    MkvSub find(String subId);

    /**
     * Shuts down the MkvSub with the given identifier.
     *
     * @param subId the unique identifier of the MkvSub.
     * @return the MkvSub that was associated with the given name.
     */
    @Deprecated
    MkvSub cancel(String subId);
}
