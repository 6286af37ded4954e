/*
 * Static helpers subscribe or unsubscribe a listener on a chain or record, looked up by name
 * through the Mkv instance's publish manager. Each call rejects null arguments, looks up the named
 * object, and throws MkvObjectNotAvailableException when the lookup returns null before it
 * delegates. The overloads without a listener pass one shared static listener, so the matching
 * subscribe and unsubscribe calls hand over the same object.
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
	 * Single shared instance used by both subscribeChain(String) and unsubscribeChain(String), so
	 * those calls pass the chain an identical listener object.
	 */
	private static final NullChainListener nullChainListener = new NullChainListener();
	private static final NullRecordListener nullRecordListener = new NullRecordListener();
	
	/**
	 * A null chain name or listener fails with NullPointerException before any lookup is
	 * attempted.
	 */
	public static void subscribeChain(String chain, MkvChainListener lner) throws MkvObjectNotAvailableException, MkvConnectionException {
		if (chain == null || lner == null) {
			throw new NullPointerException();
		}
		final Mkv mkv = Mkv.getInstance();
		// A missing Mkv instance is reported as IllegalStateException rather than as a
		// NullPointerException from the chained call below.
		if (mkv == null) {
			throw new IllegalStateException();
		}
		final MkvChain c = mkv.getPublishManager().getMkvChain(chain);
		// A name the publish manager cannot resolve yields null, which is turned into
		// MkvObjectNotAvailableException carrying that name.
		if (c == null) {
			throw new MkvObjectNotAvailableException(chain);
		}
		c.subscribe(lner);
	}

	public static void unsubscribeChain(String chain, MkvChainListener lner) throws MkvObjectNotAvailableException, MkvConnectionException {
		if (chain == null || lner == null) {
			throw new NullPointerException();
		}
		final MkvChain c = Mkv.getInstance().getPublishManager().getMkvChain(chain);
		if (c == null) {
			throw new MkvObjectNotAvailableException(chain);
		}
		c.unsubscribe(lner);
	}
	
	public static void subscribeChain(String chain) throws MkvObjectNotAvailableException, MkvConnectionException {
		subscribeChain(chain, nullChainListener);
	}

	public static void unsubscribeChain(String chain) throws MkvObjectNotAvailableException, MkvConnectionException {
		unsubscribeChain(chain, nullChainListener);
	}
	
	/**
	 * The fields array itself must be non-null, but its elements are passed to rec.subscribe
	 * unchecked.
	 */
	public static void subscribeRecord(String record, String[] fields, MkvRecordListener lner) throws MkvObjectNotAvailableException, MkvTypeNotFoundException, MkvConnectionException {
		if (record == null || fields == null || lner == null) {
			throw new NullPointerException();
		}
		final MkvRecord rec = Mkv.getInstance().getPublishManager().getMkvRecord(record);
		if (rec == null) {
			throw new MkvObjectNotAvailableException(record);
		}
		rec.subscribe(fields, lner);
	}
	
	public static void unsubscribeRecord(String record, String[] fields, MkvRecordListener lner) throws MkvObjectNotAvailableException, MkvTypeNotFoundException, MkvConnectionException {
		if (record == null || fields == null || lner == null) {
			throw new NullPointerException();
		}
		final MkvRecord rec = Mkv.getInstance().getPublishManager().getMkvRecord(record);
		if (rec == null) {
			throw new MkvObjectNotAvailableException(record);
		}
		rec.unsubscribe(fields, lner);
	}
	
	public static void subscribeRecord(String record, String[] fields) throws MkvObjectNotAvailableException, MkvTypeNotFoundException, MkvConnectionException {
		subscribeRecord(record, fields, nullRecordListener);
	}
	
	public static void unsubscribeRecord(String record, String[] fields) throws MkvObjectNotAvailableException, MkvTypeNotFoundException, MkvConnectionException {
		unsubscribeRecord(record, fields, nullRecordListener);
	}

}
