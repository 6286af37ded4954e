package com.selvolix.mkv.mkvsub;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * createSub() leaves the id to the manager. Use createSub(id) when the sub must be found again by
 * a known name, since find and cancel look subs up by that id.
 */
@Keep
@KeepPublicClassMemberNames
/**
 * MkvSub manager class
 */
public interface MkvSubManager {
    /**
     * Creates a new MkvSub object
     * 
     * @return the created MkvSub
     */
    MkvSub createSub();

    /**
     * Creates a new MkvSub object, using a known identifier
     * 
     * @param id
     *            identifier for the MkvSub
     * @return the created MkvSub
     */
    MkvSub createSub(String id);

    /**
     * This method searches for an existing MkvSub given its identifier
     * 
     * @param id
     *            identifier for the MkvSub
     * @return the MkvSub associated with the identifier
     */
    MkvSub find(String id);

    /**
     * This method cancels and removes an existing MkvSub given its identifier
     * 
     * @param id
     *            identifier for the MkvSub
     * @return the cancelled MkvSub
     */
    MkvSub cancel(String id);
}
