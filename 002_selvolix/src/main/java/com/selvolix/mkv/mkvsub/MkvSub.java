package com.selvolix.mkv.mkvsub;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.Collection;

/**
 * Set everything up before start: the fields, the objects to watch and the listeners. addRecord,
 * addChain, addPattern, addRegExp and addGlob differ in how name is matched: one record, one
 * chain, a pattern, a regular expression or a glob. Only addChain takes MkvChainSubConf, which can
 * also subscribe the records the chain lists. The userdata given to addListener is attached to
 * every event for that listener, and delListener takes the same listener and userdata pair. cancel
 * here only cancels, while MkvSubManager.cancel(id) also removes the sub from the manager.
 */
@Keep
@KeepPublicClassMemberNames
/**
 * A MkvSub represents a set of MKV objects subscription and the behavior
 * specified to manage them
 */
public interface MkvSub {
    /**
     * This method retrieves the identifier of the MkvSub
     * 
     * @return the identifier of the MkvSub
     */
    String getId();

    /**
     * This method must be called during initialization phase of the MkvSub,
     * after having added the fields and the MKV objects to receive, and after
     * having added all the listeners.
     */
    void start();

    /**
     * This method cancels this MkvSub.
     */
    void cancel();

    /**
     * This method adds a group of fields to the set of fields this MkvSub is
     * ready to receive
     * 
     * @param fields
     *            The names of the fields to add
     * @return true if fields were actually added, false otherwise
     */
    boolean addFields(Collection<String> fields);

    /**
     * This method removes a group of fields from the set of fields this MkvSub
     * is ready to receive
     * 
     * @param fields
     *            The names of the fields to remove
     * @return true if fields were actually removed, false otherwise
     */
    boolean removeFields(Collection<String> fields);

    /**
     * This method adds a record to watch
     * 
     * @param name
     *            name of the record to watch
     * @param conf
     *            subscription configuration for the record
     */
    void addRecord(String name, MkvObjectSubConf conf);

    /**
     * This method adds a chain to watch
     * 
     * @param name
     *            name of the chain to watch
     * @param conf
     *            subscription configuration for the chain and its records
     */
    void addChain(String name, MkvChainSubConf conf);

    /**
     * This method adds a pattern to watch
     * 
     * @param name
     *            name of the pattern to watch
     * @param conf
     *            subscription configuration for the matched objects
     */
    void addPattern(String name, MkvObjectSubConf conf);

    /**
     * This method adds all MKV objects whose names match the given regular
     * expression
     * 
     * @param name
     *            regexp to match
     * @param conf
     *            subscription configuration for the matched objects
     */
    void addRegExp(String name, MkvObjectSubConf conf);

    /**
     * This method adds all MKV objects whose names match the given glob
     * pattern
     * 
     * @param name
     *            glob pattern to match
     * @param conf
     *            subscription configuration for the matched objects
     */
    void addGlob(String name, MkvObjectSubConf conf);

    /**
     * This method adds a listener for the MkvSub, optionally with user data
     * 
     * @param listener
     *            listener to add
     * @param userdata
     *            user data to add to every event
     * @return true if the listener was actually added
     */
    boolean addListener(MkvSubListener listener, Object userdata);

    /**
     * This method removes a listener for the MkvSub, optionally with user data
     * 
     * @param listener
     *            listener to remove
     * @param userdata
     *            user data to remove
     * @return true if the listener was actually removed
     */
    boolean delListener(MkvSubListener listener, Object userdata);

    /**
     * This method tells the MkvSub if want to use partial supplies or not
     * 
     * @param on
     *            set to true to handle partial supplies
     */
    void managePartialSupplies(boolean on);
}
