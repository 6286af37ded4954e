package com.selvolix.mkv.mkvsub;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.Collection;

/**
 * MkvSub is a convenience utility class that manages record and chain
 * subscriptions in favor of a <a href="Mkv.html">Mkv</a> component. It allows
 * subscriptions via both explicit names and configurable patterns.
 */
@Deprecated
@Keep
@KeepPublicClassMemberNames
public interface MkvSub {

    /**
     * Returns the unique identifier of the MkvSub engine.
     *
     * @return the identifier of this MkvSub engine.
     */
    @Deprecated
    String getId();

    /**
     * Starts the MkvSub engine.
     */
    @Deprecated
    void start();

    /**
     * Cancels all the subscriptions handled by the MkvSub engine and clears all resources associated.
     */
    @Deprecated
    void cancel();

    /**
     * Adds the given list of fields to each subscribed record.
     *
     * @return {@code false} if additional fields cannot be accepted by the
     * MkvSub engine, {@code true} otherwise.
     */
    @Deprecated
    boolean addFields(Collection<String> fields);

    /**
     * Removes the given list of fields from each subscribed record if they are
     * currently subscribed. Remaining fields will be retained.
     *
     * @return {@code false} if fields cannot be removed by the MkvSub engine,
     * {@code true} otherwise.
     */
    @Deprecated
    boolean removeFields(Collection<String> fields);

    /**
     * Add a record to the group of those referenced by the MkvSub engine by
     * means of the passed name.
     *
     * @param recordName the name of the Publisher record to subscribe to.
     * @param conf a record subscription configurator, or {@code null} to keep
     * the default configuration.
     */
    @Deprecated
    void addRecord(String recordName, MkvObjectSubConf conf);

    /**
     * Add a chain to the group of those referenced by the MkvSub engine by
     * means of the passed name.
     *
     * @param chainName the name of the Publisher chain to subscribe to.
     * @param conf a chain subscription configurator, or {@code null} to keep
     * the default configuration.
     */
    @Deprecated
    void addChain(String chainName, MkvChainSubConf conf);

    /**
     * Add a Publisher pattern to select the subset of objects of interest to
     * the MkvSub engine.
     *
     * @param pattern a pattern used to subscribe to records or chains
     * matching it.
     * @param conf a pattern subscription configurator, or {@code null} to keep
     * the default configuration.
     */
    @Deprecated
    void addPattern(String pattern, MkvObjectSubConf conf);

    /**
     * Add a Publisher pattern based on Java regular expression to select the
     * subset of objects of interest to the MkvSub engine.
     *
     * @param regexp a regular expression used to subscribe to records or chains
     * matching it.
     * @param conf a pattern subscription configurator, or {@code null} to keep
     * the default configuration.
     */
    @Deprecated
    void addRegExp(String regexp, MkvObjectSubConf conf);

    /**
     * Add a Publisher glob pattern to select the subset of objects of interest to
     * the Mkv component.
     *
     * @param pattern a glob pattern used to subscribe to records or chains
     * matching it.
     * @param conf a pattern subscription configurator, or {@code null} to keep
     * the default configuration.
     */
    @Deprecated
    void addGlob(String pattern, MkvObjectSubConf conf);

    /**
     * Adds an instance of the given sub-listener interface ruling all the MkvSub
     * events.
     *
     * @return {@code false} if the listener cannot be added by the MkvSub
     * engine, {@code true} otherwise.
     */
    @Deprecated
    boolean addListener(MkvSubListener listener, Object userdata);

    /**
     * Removes an instance of the given sub-listener interface from the list of
     * those listening for all the MkvSub events.
     *
     * @return {@code false} if the listener cannot be removed by the MkvSub
     * engine, {@code true} otherwise.
     */
    @Deprecated
    boolean delListener(MkvSubListener listener, Object userdata);

    /**
     * Enables the receipt of partial supplies.
     *
     * @param enable {@code true} to start receiving partial supplies,
     * {@code false} otherwise.
     */
    @Deprecated
    public void managePartialSupplies(boolean enable);
}
