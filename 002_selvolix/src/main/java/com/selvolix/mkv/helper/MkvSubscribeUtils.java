/*
 * Subscribes and unsubscribes listeners on chains and records, found by name through the publish
 * manager of Mkv.getInstance(). Each method rejects null arguments with NullPointerException
 * before any lookup. A name that the publish manager does not resolve raises
 * MkvObjectNotAvailableException carrying that name. The overloads without a listener pass one of
 * two shared static null listeners, so a later unsubscribe hands over the same object that the
 * matching subscribe registered.
 */
package com.selvolix.mkv.helper;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvChain;
import com.selvolix.mkv.MkvRecord;
import com.selvolix.mkv.events.MkvChainListener;
import com.selvolix.mkv.events.MkvRecordListener;
import com.selvolix.mkv.exceptions.MkvConnectionException;
import com.selvolix.mkv.exceptions.MkvObjectNotAvailableException;
import com.selvolix.mkv.exceptions.MkvTypeNotFoundException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

@Keep
@KeepPublicClassMemberNames
public class MkvSubscribeUtils {

    /**
     * Held as single static instances so that the unsubscribe overloads without a listener pass
     * the same object that the matching subscribe overloads registered.
     */
    private final static NullChainListener clner = new NullChainListener();
    private final static NullRecordListener rlner = new NullRecordListener();

    public static void subscribeChain(String chain, MkvChainListener lner)
            throws MkvObjectNotAvailableException, MkvConnectionException {

        if ((chain == null) || (lner == null)) {
            throw new NullPointerException();
        }

        Mkv mkv = Mkv.getInstance();
        // Only this method checks for a missing Mkv instance; the others call getPublishManager
        // directly, so there a null instance surfaces as NullPointerException instead of
        // IllegalStateException.
        if (mkv == null) {
            throw new IllegalStateException();
        }

        MkvChain c = mkv.getPublishManager().getMkvChain(chain);
        if (c == null) {
            throw new MkvObjectNotAvailableException(chain);
        }
        c.subscribe(lner);

    }

    public static void unsubscribeChain(String chain,
            MkvChainListener lner)
            throws MkvObjectNotAvailableException,
            MkvConnectionException {

        if ((chain == null) || (lner == null)) {
            throw new NullPointerException();
        }

        MkvChain c = Mkv.getInstance().getPublishManager().getMkvChain(chain);
        if (c == null) {
            throw new MkvObjectNotAvailableException(chain);
        }
        c.unsubscribe(lner);

    }

    public static void subscribeChain(String chain)
            throws MkvObjectNotAvailableException,
            MkvConnectionException {

            // Passes the same clner instance that unsubscribeChain(chain) passes.
            subscribeChain(chain, clner);

    }

    public static void unsubscribeChain(String chain)
            throws MkvObjectNotAvailableException,
            MkvConnectionException {

        unsubscribeChain(chain, clner);

    }

    public static void subscribeRecord(String record, String fields[],
            MkvRecordListener lner)
            throws MkvObjectNotAvailableException, MkvTypeNotFoundException,
            MkvConnectionException {

        if ((record == null) || (fields == null) || (lner == null)) {
            throw new NullPointerException();
        }

        MkvRecord rec = Mkv.getInstance().getPublishManager().getMkvRecord(record);
        if (rec == null) {
            throw new MkvObjectNotAvailableException(record);
        }
        // The fields array goes unchanged to MkvRecord.subscribe; only the array reference is
        // checked for null here, not its elements or its length.
        rec.subscribe(fields, lner);

    }

    public static void unsubscribeRecord(String record, String fields[],
            MkvRecordListener lner)
            throws MkvObjectNotAvailableException,
            MkvTypeNotFoundException, MkvConnectionException {

        if ((record == null) || (fields == null) || (lner == null)) {
            throw new NullPointerException();
        }

        MkvRecord rec = Mkv.getInstance().getPublishManager().getMkvRecord(record);
        if (rec == null) {
            throw new MkvObjectNotAvailableException(record);
        }
        rec.unsubscribe(fields, lner);

    }

    public static void subscribeRecord(String record, String fields[])
            throws MkvObjectNotAvailableException,
            MkvTypeNotFoundException, MkvConnectionException {

        subscribeRecord(record, fields, rlner);

    }

    public static void unsubscribeRecord(String record, String fields[])
            throws MkvObjectNotAvailableException,
            MkvTypeNotFoundException, MkvConnectionException {

        unsubscribeRecord(record, fields, rlner);

    }

}
