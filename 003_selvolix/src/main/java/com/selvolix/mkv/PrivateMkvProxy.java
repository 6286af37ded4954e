/*
 * Static bridge that lets code outside this package reach package-level parts of Mkv. It covers
 * the log and timestamp, type creation, lifecycle, custom stats tables, log routing, and
 * on-behalf-of subscriptions and transactions. Each method delegates in a single call and keeps no
 * state of its own. The Keep annotations stop ProGuard from removing or renaming the public
 * members.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.events.MkvCustomStatsListener;
import com.selvolix.mkv.events.MkvRecordListener;
import com.selvolix.mkv.events.MkvTransactionCallListener;
import com.selvolix.mkv.exceptions.MkvConnectionException;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvInvalidSupplyException;
import com.selvolix.mkv.exceptions.MkvObjectNotAvailableException;
import com.selvolix.mkv.exceptions.MkvTypeNotFoundException;
import com.selvolix.mkv.qos.MkvQoS;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMembers;
import com.selvolix.utils.MkvSupplyTimeStamp;

/**
 * mkv unsafe proxy class
 */
@Keep
@KeepPublicClassMembers
public class PrivateMkvProxy {

        
    public static boolean checkLog(final Mkv mkv, final int level) {
        return mkv.isLogEnabled(level);
    }

    /**
     * Does nothing while the instance has no log.
     */
    public static void addLog(final Mkv mkv, int level, String str) {
	if(mkv.log != null) {
	    mkv.log.add(level, str);
	}
    }

    public static void addLog(final Mkv mkv, int level, String str, Throwable t) {
	if(mkv.log != null) {
	    mkv.log.add(level, str, t);
	}
    }

    
    
    public static MkvSupplyTimeStamp getMkvSupplyTimeStamp(final Mkv mkv) {
	return mkv.timeStamp;
    }
    
    /**
     * Builds a plain MkvType; createMQMkvType below builds an MkvTypeDefinition from the same
     * arguments.
     */
    public static MkvType createMkvType(final Mkv mkv, final String name, final String fieldnames[],
            final com.selvolix.mkv.enums.MkvFieldType fieldtypes[]) throws MkvException {
        return new MkvType(mkv, name, fieldnames, fieldtypes);
    }

    public static MkvType createMQMkvType(final Mkv mkv, final String name, final String fieldnames[],
            final com.selvolix.mkv.enums.MkvFieldType fieldtypes[]) throws MkvException {
        return new MkvTypeDefinition(mkv, name, fieldnames, fieldtypes);
    }

    /**
     * Creating and starting are separate steps: Mkv_create only constructs the instance from the
     * QoS settings, and Mkv_start_activity runs its initialize step.
     */
    public static Mkv Mkv_create(final MkvQoS qos) throws MkvException {
        return new Mkv(qos);
    }


    public static void Mkv_start_activity(final Mkv mkv) throws MkvException {
        mkv.initialize();
    }

    public static void Mkv_destroy(final Mkv mkv) {
        mkv.destroy();
    }

    public static MkvCustomStatsTable createTable(final Mkv mkv, String desc, MkvType type, MkvCustomStatsListener listener) {
        // Uses true for addToTimeout.
        return createTable(mkv, desc, type, listener, true);
    }
    
    public static MkvCustomStatsTable createTable(final Mkv mkv, String desc, MkvType type, MkvCustomStatsListener listener,
            boolean addToTimeout) {
        return mkv.getCustomStatsManager().createCustomStatsTable(mkv, desc, type, listener, addToTimeout);
    }

    /**
     * When broadcast logging is enabled in the properties, the message goes to the log manager and
     * the given log is not used. Otherwise it goes to that log.
     */
    public static void addBroadcast(final Mkv mkv, final MkvLog log, final int level, final String str) {
	if(mkv.getProperties().isBroadcastLog()) {
	    mkv.getLogManager().addMessage(level, str);
	} else {
	    log.add(level, str);
	}
    }

    /**
     * The data store is returned as the write-statistics view of log I/O.
     */
    public static WriteStatistics getLogIOStats(final Mkv mkv) {
        return mkv.getDataStore();
    }

    /**
     * The three subscribe overloads select fields by name, by index (which can throw
     * IndexOutOfBoundsException), or pass no field list. Each hands the on-behalf-of name straight
     * to the record.
     */
    public static void subscribeOnBehalfOf(MkvRecord record, String onBehalfOf, String[] fields, MkvRecordListener lner)
           throws MkvObjectNotAvailableException, MkvTypeNotFoundException, MkvConnectionException 
    {
        record.subscribeOnBehalfOf(onBehalfOf, fields, lner);
    }
    
    public static void subscribeOnBehalfOf(MkvRecord record, String onBehalfOf, int[] fields, MkvRecordListener lner)
           throws MkvObjectNotAvailableException, MkvTypeNotFoundException, MkvConnectionException , IndexOutOfBoundsException 
    {
        record.subscribeOnBehalfOf(onBehalfOf, fields, lner);
    }
    
    public static void subscribeOnBehalfOf(MkvRecord record, String onBehalfOf, MkvRecordListener lner)
         throws MkvObjectNotAvailableException, MkvTypeNotFoundException, MkvConnectionException 
    {
        record.subscribeOnBehalfOf(onBehalfOf, lner);
    }
    
    public static void transactionOnBehalfOf(MkvRecord record, String onBehalfOf, MkvSupply supply, MkvTransactionCallListener lner)
         throws MkvObjectNotAvailableException, MkvTypeNotFoundException,MkvInvalidSupplyException, MkvConnectionException 
    {
        record.transactionOnBehalfOf(onBehalfOf, supply,lner);
    }

    /**
     * Passes the text to the platform, which sends it or defers it as a warning.
     */
    public static void addPendingSysMessage(MkvPlatform platform, String str) {
	platform.sendOrDeferWarning(str);
    }
}
