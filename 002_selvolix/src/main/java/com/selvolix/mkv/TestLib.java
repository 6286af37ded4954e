/*
 * Drives one or more platform components from string-based calls that return "Ok"/"Error:..." text
 * or numeric flags, so a caller can script publish, subscribe, chain, function, transaction,
 * connection and message-queue scenarios. startComp creates a component through start, blocks on
 * the shared waiter until onMain sees REGISTER, and only then stores the instance in compMap;
 * nearly every later method fetches that instance by name through getMkv. The listeners created by
 * start, subscribe, chainSubscribe and subscribeQueue are kept per component in compInfo. The
 * polling methods and createConnection read the counters and flags those listeners set from their
 * callbacks. Function calls and transactions each use a fresh lock object that the reply listener
 * notifies.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvChainAction;
import com.selvolix.mkv.enums.MkvConnectionDir;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.enums.MkvMQAction;
import com.selvolix.mkv.enums.MkvPlatformEvent;
import com.selvolix.mkv.events.MkvChainListener;
import com.selvolix.mkv.events.MkvFunctionCallEvent;
import com.selvolix.mkv.events.MkvFunctionCallListener;
import com.selvolix.mkv.events.MkvFunctionListener;
import com.selvolix.mkv.events.MkvMQSubscribeEvent;
import com.selvolix.mkv.events.MkvMQSubscribeListener;
import com.selvolix.mkv.events.MkvPlatformListener;
import com.selvolix.mkv.events.MkvPublishListener;
import com.selvolix.mkv.events.MkvRecordListener;
import com.selvolix.mkv.events.MkvTransactionCallEvent;
import com.selvolix.mkv.events.MkvTransactionCallListener;
import com.selvolix.mkv.events.MkvTransactionListener;
import com.selvolix.mkv.exceptions.MkvConnectionException;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvInvalidSupplyException;
import com.selvolix.mkv.exceptions.MkvMQClosedException;
import com.selvolix.mkv.exceptions.MkvMQFullException;
import com.selvolix.mkv.exceptions.MkvObjectNotAvailableException;
import com.selvolix.mkv.exceptions.MkvObjectNotLocalException;
import com.selvolix.mkv.exceptions.MkvTypeNotFoundException;
import com.selvolix.mkv.helper.MkvSupplyBuilder;
import com.selvolix.mkv.helper.MkvSupplyFactory;
import com.selvolix.mkv.helper.MkvSupplyUtils;
import com.selvolix.mkv.messagequeue.MkvMQ;
import com.selvolix.mkv.messagequeue.MkvMQConf;
import com.selvolix.mkv.messagequeue.MkvMQSubscribe;
import com.selvolix.mkv.messagequeue.MkvMQSubscribeConf;
import com.selvolix.mkv.qos.MkvQoS;

import java.io.File;
import java.util.HashMap;
import java.util.Random;

public class TestLib implements MkvPlatformListener, MkvTransactionListener {

	/**
	 * Name taken from the "-component" argument by startComp; the compMap key and the log file
	 * name come from it.
	 */
	String comp;
	/**
	 * Lock that startComp holds while creating a component and waits on until onMain gets REGISTER
	 * and notifies it.
	 */
	Object waiter = new Object();
	boolean done = false;

	Random rand = new Random();

	/**
	 * Component name to live instance; getMkv returns null for any name not present here.
	 */
	HashMap<String, Mkv> compMap = new HashMap<String, Mkv>();
	/**
	 * Queues created by publishQueue, keyed by queue name alone, so the same queue name published
	 * from two components keeps only the later entry.
	 */
	HashMap<String, MkvMQ> queueMap = new HashMap();
	/**
	 * Per-component listener holders, created on first use by start, subscribe, chainSubscribe or
	 * subscribeQueue.
	 */
	HashMap<String, CompInfo> compInfo = new HashMap<String, CompInfo>();
	/**
	 * Per-component log files; log() silently drops messages for names with no entry.
	 */
	HashMap<String, MkvLog> compLog = new HashMap<String, MkvLog>();

	/**
	 * Wires this object in as platform and transaction listener plus a fresh publish listener,
	 * then creates and starts the instance; returns null on MkvException so startComp can return
	 * without waiting for registration.
	 */
	private Mkv start(String comp, String[] args) {
		Mkv mkv = null;
		MkvQoS qos = new MkvQoS();

		// Each start replaces the component's previous publish listener in compInfo, so
		// createConnection always waits on the listener of the latest start.
		final MyPublishListener lsn = new MyPublishListener(comp);
		qos.setPublishListeners(new MkvPublishListener[] { lsn });
		qos.setPlatformListeners(new MkvPlatformListener[] { this });
		qos.setTransactionListeners(new MkvTransactionListener[] { this });
		if (!compInfo.containsKey(comp)) {
			compInfo.put(comp, new CompInfo());
		}
		compInfo.get(comp).pubLsn = lsn;

		qos.setArgs(args);
		try {
			mkv = PrivateMkvProxy.Mkv_create(qos);
			PrivateMkvProxy.Mkv_start_activity(mkv);
			System.out.println("mkv is initialized");
		} catch (MkvException e) {
			e.printStackTrace();
			return null;
		}

		return mkv;
	}

	public long GetCurrentTimeMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * Returns 1 or 0 rather than a boolean.
	 */
	public long FileExists(String path) {
		File f = new File(path);
		if (f.exists()) {
			return 1;
		} else {
			return 0;
		}
	}

	public void log(String comp, String msg) {
		if (compLog.containsKey(comp)) {
			compLog.get(comp).add(msg);
		}
	}

	public void startComp(String[] args) {
		// Arguments are scanned in name/value pairs, so "-component" is only recognised at an even
		// index; e.g. {"-x","1","-component","A"} yields A. When it is absent, the field keeps the
		// name from the previous call.
		for (int i = 0; i < args.length; i += 2) {
			if (args[i].equals("-component")) {
				this.comp = args[i + 1];
				break;
			}
		}

		if (comp == null || comp.length() == 0) {
			return;
		}

		// A component already started under this name is destroyed and dropped, and its log entry
		// removed, before the new one is made.
		if (compMap.containsKey(comp)) {
			Mkv inst = compMap.get(comp);
			if (inst != null)
				PrivateMkvProxy.Mkv_destroy(inst);
			compMap.remove(comp);
		}
		if (compLog.containsKey(comp)) {
			compLog.remove(comp);
		}
		// The lock is taken before start so the REGISTER notify from onMain blocks until wait
		// releases the lock; taking it later could let the notify happen first and leave wait
		// blocked with nothing to wake it.
		synchronized (waiter) {
			Mkv mkv = start(comp, args);
			if (mkv == null) {
				return;
			}

			compLog.put(comp,
					mkv.getLogManager().createLogFile("log_" + this.comp));
			try {
				// Waits without a timeout; an interrupt is only logged, and the instance is still
				// stored below.
				waiter.wait();
				log(comp, "registration done, event rcvd");
			} catch (InterruptedException e) {
				e.printStackTrace();
				log(comp, e.toString());
			}

			// Stored only after registration, so getMkv returns null for this name while startComp
			// is still waiting.
			compMap.put(this.comp, mkv);
		}

	}

	private Mkv getMkv(String comp) {
		if (compMap.containsKey(comp)) {
			return compMap.get(comp);
		}
		return (Mkv) null;
	}

	/**
	 * Destroys and forgets the instance, then writes the final log line before the log entry is
	 * removed; the reverse order would drop that message.
	 */
	public void stopComp(String comp) {
		if (compMap.containsKey(comp)) {
			Mkv inst = compMap.get(comp);
			if (inst != null)
				PrivateMkvProxy.Mkv_destroy(inst);
			compMap.remove(comp);
		}
		log(comp, "stopped successfully");
		if (compLog.containsKey(comp)) {
			compLog.remove(comp);
		}
	}

	/**
	 * Case-insensitive mapping; anything unrecognised becomes STR, e.g. "real" gives REAL while
	 * "float" gives STR.
	 */
	private MkvFieldType getType(String type) {
		if (type.equalsIgnoreCase("DATE"))
			return MkvFieldType.DATE;
		else if (type.equalsIgnoreCase("INT"))
			return MkvFieldType.INT;
		else if (type.equalsIgnoreCase("REAL"))
			return MkvFieldType.REAL;
		else if (type.equalsIgnoreCase("TIME"))
			return MkvFieldType.TIME;
		else
			return MkvFieldType.STR;
	}

	/**
	 * Returns 1 when the component's publish manager knows an object of that name, else 0; the
	 * component must have been started, since the getMkv result is dereferenced directly.
	 */
	public int isPublished(String comp, String name) {
		Mkv mkv = getMkv(comp);
		if (mkv.getPublishManager().getMkvObject(name) != null) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * An empty fields array uses the listener-only subscribe overload. The listener is stored only
	 * after a successful subscribe and replaces any earlier one, so waitForSupply counts updates
	 * for the latest subscription only.
	 */
	public String subscribe(String sub, String rname, String[] fields) {
		Mkv mkv = getMkv(sub);

		MkvRecord rec = mkv.getPublishManager().getMkvRecord(rname);

		if (rec == null) {
			return "Error: Record not available";
		}

		MyRecordListener lsn = new MyRecordListener();

		try {
			if (fields.length > 0) {
				rec.subscribe(fields, lsn);
			} else {
				rec.subscribe(lsn);
			}
		} catch (MkvObjectNotAvailableException e) {
			e.printStackTrace();
			return "Error: Record Not Available";
		} catch (MkvTypeNotFoundException e) {
			e.printStackTrace();
			return "Error: Type Not Found";
		} catch (MkvConnectionException e) {
			e.printStackTrace();
			return "Error: Connection Exception";
		}

		if (!compInfo.containsKey(sub)) {
			compInfo.put(sub, new CompInfo());
		}
		compInfo.get(sub).recLsn = lsn;
		return "Ok";
	}

	public String unpublish(String pub, String name) {
		Mkv mkv = getMkv(pub);
		MkvObject obj = mkv.getPublishManager().getMkvObject(name);
		if (obj != null) {
			try {
				obj.unpublish();
				return "Ok";
			} catch (MkvObjectNotLocalException e) {
				e.printStackTrace();
				return "Error:NotLocal";
			} catch (MkvObjectNotAvailableException e) {
				e.printStackTrace();
				return "Error:ObjNotAvailable";
			}
		} else {
			return "Error:ObjNotAvailable";
		}
	}

	/**
	 * Failures are only printed; a caller can check the outcome with isPublished or
	 * waitForPublish.
	 */
	public void publishType(String comp, String typename, String[] args) {
		// args are pairs of field name and field type
		Mkv mkv = getMkv(comp);
		// args must have an even length; e.g. {"Id","int","Px","real"} gives sz 2, fnames {Id,Px}
		// and ftypes {INT,REAL}.
		int len = args.length;
		int sz = len / 2;
		String[] fnames = new String[sz];
		MkvFieldType[] ftypes = new MkvFieldType[sz];
		int k = 0;
		for (int i = 0; i < len; i += 2) {
			fnames[k] = args[i];
			ftypes[k] = getType(args[i + 1]);
			k++;
		}

		try {
			final MkvType type = new MkvType(mkv, typename, fnames, ftypes);
			type.publish();
		} catch (MkvException e) {
			e.printStackTrace();
		}
		// will not return a status to the caller.
	}

	/**
	 * publishRecord, publishPattern, publishView and publishChain swallow MkvException entirely,
	 * so success can only be observed through isPublished or waitForPublish.
	 */
	public void publishRecord(String comp, String rname, String type) {
		Mkv mkv = getMkv(comp);
		try {
			final MkvRecord rec = new MkvRecord(mkv, rname, type);
			rec.publish();
		} catch (MkvException ex) {
		}
		return;
	}

	public void publishPattern(String comp, String patname, String type) {
		Mkv mkv = getMkv(comp);
		try {
			final MkvPattern pat = new MkvPattern(mkv, patname, type);
			pat.publish();
		} catch (MkvException ex) {
		}
		return;
	}

	public void publishView(String comp, String vname, String[] args) {
		Mkv mkv = getMkv(comp);
		try {
			final MkvView view = new MkvView(mkv, vname, args);
			view.publish();
		} catch (MkvException ex) {
		}
	}

	public void publishChain(String comp, String cname, String type) {
		Mkv mkv = getMkv(comp);
		try {
			final MkvChain chn = new MkvChain(mkv, cname, type);
			chn.publish();
		} catch (MkvException ex) {
		}
		return;
	}

	/**
	 * Resets the chain listener's flag so the next WaitForChnReset waits for a fresh RESET instead
	 * of returning on an earlier one.
	 */
	public void ChainLsnClear(String sub) {
		if (compInfo.containsKey(sub)) {
			MyChainListener ci = compInfo.get(sub).chnLsn;
			if (ci != null) {
				ci.done = false;
			}
		}
	}

	/**
	 * Polls the chain listener's flag once per second for up to timeout seconds.
	 */
	public String WaitForChnReset(String sub, int timeout) {
		if (compInfo.containsKey(sub)) {
			MyChainListener ci = compInfo.get(sub).chnLsn;

			if (ci == null) {
				return "Error:ChainNotSubscribed";
			}
			// The flag is tested before the counter, so success does not decrement it. With
			// timeout 3 and no RESET, the loop sleeps three times and exits with timeout -1,
			// giving "Error:Timeout"; a RESET seen on the last check leaves 0 and gives "Ok".
			while (ci.done == false && (timeout-- > 0)) {
				mysleep(1000);
			}
			pr("ci = " + ci.done + " timeout = " + timeout);
			if (timeout < 0)
				return "Error:Timeout";
			return "Ok";
		}

		return "Error:ChainNotSubscribed";
	}

	/**
	 * Subscribes a new chain listener and records it in compInfo only on success, replacing any
	 * previous chain listener for this component.
	 */
	public String chainSubscribe(String sub, String cname) {
		Mkv mkv = getMkv(sub);
		MkvChain chain = mkv.getPublishManager().getMkvChain(cname);
		if (chain != null) {
			MyChainListener lsn = new MyChainListener(sub);
			try {
				chain.subscribe(lsn);
				pr("chain subscribed");
				if (!compInfo.containsKey(sub)) {
					compInfo.put(sub, new CompInfo());
				}
				compInfo.get(sub).chnLsn = lsn;
				return "Ok";
			} catch (MkvObjectNotAvailableException e) {
				e.printStackTrace();
				return "Error:chain not found";
			} catch (MkvConnectionException e) {
				e.printStackTrace();
				return "Error:Connection Exception";
			}
		}
		return "Error:Chain not found";
	}

	/**
	 * The chain operations act on the component's own chain object and report "Error:Chain not
	 * found" when the publish manager has no chain of that name.
	 */
	public String chainAdd(String pub, String cname, String record) {
		Mkv mkv = getMkv(pub);
		MkvChain chain = mkv.getPublishManager().getMkvChain(cname);
		if (chain != null) {
			chain.add(record);
			return "Ok";
		}
		return "Error:Chain not found";
	}

	public String chainInsert(String pub, String cname, int pos, String record) {
		Mkv mkv = getMkv(pub);
		MkvChain chain = mkv.getPublishManager().getMkvChain(cname);
		if (chain != null) {
			chain.add(pos, record);
			return "Ok";
		}
		return "Error:Chain not found";
	}

	/**
	 * Returns -1 when the chain is not found.
	 */
	public int chainSize(String pub, String cname) {
		Mkv mkv = getMkv(pub);
		MkvChain chain = mkv.getPublishManager().getMkvChain(cname);
		if (chain != null) {
			return chain.size();

		}

		return -1;

	}

	public int chainIndexOf(String pub, String cname, String rec) {
		Mkv mkv = getMkv(pub);
		MkvChain chain = mkv.getPublishManager().getMkvChain(cname);
		if (chain != null) {

			return chain.indexOf(rec);
		}
		return -1;
	}

	public String chainRemove(String pub, String cname, String record) {
		Mkv mkv = getMkv(pub);
		MkvChain chain = mkv.getPublishManager().getMkvChain(cname);
		if (chain != null) {
			chain.remove(record);
			return "Ok";
		}
		return "Error:Chain not found";
	}

	public String chainRemoveIndex(String pub, String cname, int indx) {
		Mkv mkv = getMkv(pub);
		MkvChain chain = mkv.getPublishManager().getMkvChain(cname);
		if (chain != null) {
			chain.remove(indx);
			return "Ok";
		}
		return "Error:Chain not found";
	}

	public String chainClear(String pub, String cname) {
		Mkv mkv = getMkv(pub);
		MkvChain chain = mkv.getPublishManager().getMkvChain(cname);
		if (chain != null) {
			chain.clear();
			return "Ok";
		}
		return "Error:Chain not found";
	}

	/**
	 * Only "false" (in any case) gives false; any other text, such as "no", gives true.
	 */
	public String chainEdit(String pub, String cname, String opt) {
		Mkv mkv = getMkv(pub);
		boolean bOpt = true;
		if (opt.equalsIgnoreCase("false"))
			bOpt = false;
		MkvChain chain = mkv.getPublishManager().getMkvChain(cname);
		if (chain != null) {
			chain.edit(bOpt);
			return "Ok";
		}
		return "Error:Chain not found";
	}

	/**
	 * REAL becomes a Double, STR stays a String, and every other type, including DATE and TIME,
	 * goes through Integer.parseInt; malformed text throws NumberFormatException to the caller.
	 */
	private Object parse(String val, MkvFieldType typ) {
		if (typ.equals(MkvFieldType.REAL)) {
			return Double.parseDouble(val);
		} else if (typ.equals(MkvFieldType.STR)) {
			return val;
		} else {
			return Integer.parseInt(val);
		}
	}

	/**
	 * args are field-name/value pairs; each value is converted using the declared type of that
	 * field in the record's type, following the same three-way split as parse.
	 */
	private MkvSupply parseSupply(final MkvRecord rec, final MkvType mkvtype,
			String[] args) {

		MkvSupplyBuilder builder = new MkvSupplyBuilder(rec);

		for (int i = 0; i < args.length; i += 2) {
			String field = args[i];
			String val = args[i + 1];
			int k = mkvtype.getFieldIndex(args[i]);
			MkvFieldType typ = mkvtype.getFieldType(k);
			if (typ.equals(MkvFieldType.REAL)) {
				builder.setField(field, Double.valueOf(Double.parseDouble(val)));
			} else if (typ.equals(MkvFieldType.STR)) {
				builder.setField(field, val);
			} else {
				builder.setField(field, Integer.valueOf(Integer.parseInt(val)));
			}

		}
		return builder.getSupply();
	}

	/**
	 * The catch takes any Exception, so a NumberFormatException from parseSupply is also returned
	 * as "Error:" text.
	 */
	public String sendSupply(String comp, String rname, String[] args) {
		Mkv mkv = getMkv(comp);
		final MkvRecord rec = mkv.getPublishManager().getMkvRecord(rname);
		if (rec == null) {
			return "Error:Record not available";
		}

		final MkvSupplyBuilder builder = new MkvSupplyBuilder(rec);
		final MkvType mkvtype = rec.getMkvType();
		try {
			rec.supply(parseSupply(rec, mkvtype, args));
			return "Ok";
		} catch (Exception ex) {
			return "Error:" + ex.toString();
		}

	}

	/**
	 * args are name/type pairs as in publishType; MyFuncListener answers incoming calls.
	 * MkvObjectNotLocalException on publish is printed and still returns "OK".
	 */
	public String publishFunction(String comp, String fname, String rtype,
			String[] args) {
		Mkv mkv = getMkv(comp);
		int len = args.length;
		MkvFieldType rettype = getType(rtype);
		int sz = len / 2;
		String[] fnames = new String[sz];
		MkvFieldType[] ftypes = new MkvFieldType[sz];
		int k = 0;
		for (int i = 0; i < len; i += 2) {
			fnames[k] = args[i];
			ftypes[k] = getType(args[i + 1]);
			k++;
		}

		MkvFunction func = null;
		try {
			func = new PrivateMkvFunction(mkv, fname, rettype, false, fnames,
					ftypes, "my function", "", new MyFuncListener());
		} catch (MkvException e) {
			e.printStackTrace();
			return "ERROR:" + e.toString();
		}

		try {
			func.publish();
		} catch (MkvObjectNotLocalException e) {
			e.printStackTrace();
		} catch (MkvException e) {
			e.printStackTrace();
			return "ERROR:" + e.toString();
		}
		return "OK";
	}

	/**
	 * Interrupts are only printed, so the polling loops that call this keep running.
	 */
	public void mysleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The counter is tested before isPublished. With timeout 5 and nothing published, checks run
	 * at 5,4,3,2,1,0 with six sleeps, leaving timeout at -2 and returning false; a match on the
	 * last check leaves -1 and returns true.
	 */
	public boolean waitForPublish(String comp, String name, int timeout) {
		while ((timeout-- >= 0) && (isPublished(comp, name) == 0)) {
			mysleep(1000);
		}
		if (timeout < -1) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Requires an exact match, so a listener that has already counted past count keeps waiting
	 * until the timeout. The countdown follows the same trace as waitForPublish.
	 */
	public String waitForSupply(String sub, String name, int count, int timeout) {
		if (!compInfo.containsKey(sub)) {
			return "Error:no info found";
		}
		MyRecordListener lsn = compInfo.get(sub).recLsn;
		while ((timeout-- >= 0) && (lsn.supCount != count)) {
			mysleep(1000);
		}
		if (timeout < -1) {
			return "Error:Timeout";
		} else {
			return "Ok";
		}
	}

	/**
	 * Result layout: [0] and [1] hold the call id, [2] an error code, [3] the result text or an
	 * error message. A missing [3] after the wait is reported as a timeout.
	 */
	public String[] callFunction(String comp, String fname, String[] args) {
		String[] ret = new String[4];
		Mkv mkv = getMkv(comp);

		// Up to six polls, about six seconds, for the function to appear before calling it.
		if (!waitForPublish(comp, fname, 5)) {
			ret[3] = "Error: Not Published";
			return ret;
		}

		MkvFunction funct = mkv.getPublishManager().getMkvFunction(fname);
		int len = args.length;
		int sz = len / 2;
		String[] vals = new String[sz];
		MkvFieldType[] ftypes = new MkvFieldType[sz];
		Object[] objs = new Object[sz];
		int k = 0;
		// args are value/type pairs; e.g. {"3","int","1.5","real"} gives objs {3, 1.5}.
		for (int i = 0; i < len; i += 2) {
			vals[k] = args[i];
			ftypes[k] = getType(args[i + 1]);
			k++;
		}
		for (int i = 0; i < sz; i++) {
			objs[i] = parse(vals[i], ftypes[i]);
		}

		MkvSupply myargs = MkvSupplyFactory.create(objs);

		// A new lock per call, separate from the startComp field, so concurrent calls do not wake
		// each other.
		Object waiter = new Object();
		MyFuncCallListener lsn = new MyFuncCallListener(ret, waiter);

		// The lock is held across the call so an onResult from another thread blocks until wait
		// releases the lock and cannot notify too early.
		synchronized (waiter) {
			try {
				pr("Calling function..");
				funct.call(myargs, lsn);
			} catch (MkvException ex) {
				ret[3] = "Error: " + ex.toString();
				return ret;
			}
			// For a local function no wait is made, so ret[3] must already be filled by the time
			// call returns or the timeout text is used.
			if (!funct.IsLocal) {
				try {
					waiter.wait(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		if (ret[3] == null) {
			ret[3] = "Error: TimeOut";
			return ret;
		}
		log(comp, "fcall complete : result " + ret[0] + "," + ret[1] + ","
				+ ret[2] + "," + ret[3]);
		return ret;
	}

	/**
	 * Fills the caller's result array and wakes it through the shared lock object.
	 */
	private class MyFuncCallListener implements MkvFunctionCallListener {
		public String[] res;
		public Object waiter;

		public MyFuncCallListener(String[] res, Object waiter) {
			this.res = res;
			this.waiter = waiter;
		}

		/**
		 * Both [0] and [1] receive the event id.
		 */
		public void onResult(MkvFunctionCallEvent event, MkvSupply result) {
			res[0] = "" + event.getId();
			res[1] = "" + event.getId();

			// [3] is written under the lock, so callFunction sees it as soon as it is woken.
			synchronized (waiter) {
				pr("rcving function call result!");
				if (result == null) {
					res[3] = "ERROR:no supply in onResult";
					waiter.notifyAll();
					return;
				}

				// The getter is chosen by the function's declared return type; INT, DATE and TIME
				// are all read with getInt.
				MkvFieldType typ = (event.getFunction()).getRetType();
				try {
					if (typ == MkvFieldType.REAL) {
						res[3] = (new Double(result.getDouble(0))).toString();
					} else if (typ == MkvFieldType.STR) {
						res[3] = result.getString(0);
					} else {
						res[3] = (new Integer(result.getInt(0))).toString();
					}
				} catch (MkvException e) {
					e.printStackTrace();
					res[3] = "ERROR:" + e.toString();
				}
				waiter.notifyAll();
			}
		}

		/**
		 * Sets the fields without notifying, so a caller of a remote function sees them only once
		 * its 5000 ms wait runs out.
		 */
		public void onError(MkvFunctionCallEvent event, byte errcode,
				String error) {
			res[0] = "" + event.getId();
			res[1] = "" + event.getId();
			res[2] = "" + errcode;
			res[3] = error;

		}
	}

	/**
	 * Returns the listener's four-slot array in the same layout as callFunction, with the code and
	 * message from the transaction reply.
	 */
	public String[] raiseTransaction(String comp, String rname, String[] args) {
		Mkv mkv = getMkv(comp);
		final MyTrListener lsn = new MyTrListener();

		if (!waitForPublish(comp, rname, 5)) {
			lsn.retval[3] = "Error: Record not published";
			return lsn.retval;
		}

		MkvRecord rec = mkv.getPublishManager().getMkvRecord(rname);
		MkvType mkvtype = rec.getMkvType();
		MkvSupply sup = parseSupply(rec, mkvtype, args);
		Object waiter = new Object();
		// The lock is set on the listener before the transaction starts, so onResult always has an
		// object to synchronize on.
		lsn.setWaiter(waiter);
		synchronized (waiter) {
			try {
				rec.transaction(sup, lsn);
			} catch (Exception ex) {
				lsn.retval[3] = "Error:" + ex.toString();
				return lsn.retval;
			}
			// As in callFunction, a local record gets no wait, and a missing reply becomes
			// "Error:TimeOut".
			if (!rec.IsLocal) {
				try {
					waiter.wait(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		if (lsn.retval[3] == null) {
			lsn.retval[3] = "Error:TimeOut";
		}
		return lsn.retval;
	}

	/**
	 * "out" and "inout" (any case) choose those directions; any other text means IN. The component
	 * must have been started, since its publish listener is read from compInfo.
	 */
	public String createConnection(String sub, String pub, String type,
			int timeout) {
		Mkv mkv = getMkv(sub);
		MkvConnectionDir dir = MkvConnectionDir.IN;
		if (type.equalsIgnoreCase("out"))
			dir = MkvConnectionDir.OUT;
		else if (type.equalsIgnoreCase("inout"))
			dir = MkvConnectionDir.INOUT;
		else
			dir = MkvConnectionDir.IN;

		final MyPublishListener lsn = compInfo.get(sub).pubLsn;

		// done is cleared and remote set before the request, so only a publish-idle event from
		// this remote counts.
		lsn.done = false;// initialize
		lsn.remote = pub;
		// Locked before createClient so the listener's notify cannot happen before wait starts.
		synchronized (lsn.waiter) {
			try {
				log(sub, "trying to create connection");
				mkv.getPlatform().createClient(pub, dir);

			} catch (MkvException e) {
				e.printStackTrace();
				pr(e.toString());
				return e.toString();
			}
			try {
				log(sub, "waiting for connection");
				// timeout is in seconds; 10 waits up to 10000 ms, and 0 means Object.wait(0),
				// which waits with no limit.
				lsn.waiter.wait(timeout * 1000);

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// done tells a real notify apart from the wait simply expiring.
		if (!lsn.done) {
			log(sub, "connection timeout");
			return "Error:Timeout";
		} else {
			log(sub, "connection ok");
			return "Ok";
		}
	}

	public void removeConnection(String comp, String toComp) {
		Mkv mkv = getMkv(comp);
		mkv.getPlatform().deleteClient(toComp);
	}

	public void pr(String m) {
		System.out.println((m));
		System.out.flush();
	}

	/**
	 * The type must already be published on this component; the new queue is stored in queueMap
	 * only when creation succeeds.
	 */
	public String publishQueue(String pub, String qname, String type) {
		Mkv mkv = getMkv(pub);
		MkvType mkvType = mkv.getPublishManager().getMkvType(type);
		if (mkvType == null) {
			return "Error:Type not available";
		}

		try {
			MkvMQ mkvMQ = mkv.getMQManager().create(qname, mkvType,
					new MkvMQConf());
			queueMap.put(qname, mkvMQ);
			return "Ok";
		} catch (MkvException e) {
			return "Error:" + e.toString();
		}
	}

	/**
	 * "update" maps to REWRITE and "start"/"end" to the batch markers; any other text leaves
	 * UNDEFINED, which is still passed to put.
	 */
	public String supplyQueue(String pub, String qname, String rname,
			String act, String[] args) {
		Mkv mkv = getMkv(pub);
		MkvMQAction action = MkvMQAction.UNDEFINED;
		if (queueMap.containsKey(qname)) {
			if (act.equals("add")) {
				action = MkvMQAction.ADD;
			} else if (act.equals("start")) {
				action = MkvMQAction.BATCHSTART;
			} else if (act.equals("end")) {
				action = MkvMQAction.BATCHEND;
			} else if (act.equals("delete")) {
				action = MkvMQAction.DELETE;
			} else if (act.equals("kill")) {
				action = MkvMQAction.KILL;
			} else if (act.equals("update")) {
				action = MkvMQAction.REWRITE;
			} else if (act.equals("user")) {
				action = MkvMQAction.USER;
			}
			MkvMQ mkvMQ = queueMap.get(qname);

			// The supply is built from the record whose name equals the queue name.
			MkvRecord qrec = mkv.getPublishManager().getMkvRecord(qname);
			MkvType type = qrec.getMkvType();
			MkvSupply sup = parseSupply(qrec, type, args);
			try {
				mkvMQ.put(sup, rname, action);
				return "Ok";
			} catch (MkvMQClosedException e) {
				e.printStackTrace();
				return "Error:Queue Closed";
			} catch (MkvMQFullException e) {
				e.printStackTrace();
				return "Error:Queue Full";
			} catch (MkvInvalidSupplyException e) {
				e.printStackTrace();
				return "Error:Invalid Supply";
			} catch (MkvException e) {
				e.printStackTrace();
				return "Error:" + e.toString();
			}
		} else {
			return "Error: Queue not found";
		}
	}

	/**
	 * Replaces any earlier queue listener for this component, so its count starts again from 0.
	 */
	public String subscribeQueue(String sub, String qname) {
		Mkv mkv = getMkv(sub);
		MyMQSubscribeListener lsn = new MyMQSubscribeListener();
		MkvMQSubscribe mqsub = mkv.getMQManager().createSubscription(qname,
				lsn, new MkvMQSubscribeConf());
		if (!compInfo.containsKey(sub)) {
			compInfo.put(sub, new CompInfo());
		}
		compInfo.get(sub).lsn = lsn;
		mqsub.subscribe();
		return "Ok";
	}

	public String receiveQueueSupply(String sub, int target, int timeout) {
		if (compInfo.containsKey(sub)) {
			MyMQSubscribeListener lsn = compInfo.get(sub).lsn;
			// Counts are checked before the countdown. With target 2, timeout 3 and no messages,
			// the loop sleeps three times and ends at -1 with "Error:Timeout"; a target that is
			// already met returns "Ok" at once.
			while (lsn.count < target && (timeout-- > 0)) {
				mysleep(1000);
			}
			if (timeout == -1) {
				return "Error:Timeout";
			}
			return "Ok";
		} else {
			return "Error: no info found in the infoMap";
		}
	}

	public String flushQueue(String qname) {
		if (queueMap.containsKey(qname)) {
			try {
				queueMap.get(qname).flush();
				return "Ok";
			} catch (MkvException e) {
				return "Error:" + e.toString();
			}
		} else {
			return "Error:queue not found";
		}
	}

	/**
	 * The entry stays in queueMap after closing, so later calls by this name still find the queue.
	 */
	public String closeQueue(String qname) {
		if (queueMap.containsKey(qname)) {
			queueMap.get(qname).close(30);
			return "Ok";
		} else {
			return "Error:queue not found";
		}
	}

	// ////////////////////////////////////////////////////////
	// implement the callback routines
	//
	// ////////////////////////////////////////////////////////

	public void onSubscribe(MkvObject mkvObject) {
	}

	public void onComponent(MkvComponent component, boolean registered) {
	}

	public void onConnect(String component, boolean connected) {
	}

	public boolean isSystem(MkvObject obj) {
		return obj.isFromSystem();
	}

	/**
	 * REGISTER wakes the startComp thread waiting on the shared lock; STOP is only printed.
	 */
	public void onMain(MkvPlatformEvent event) {
		switch (event.intValue()) {
		case MkvPlatformEvent.REGISTER_code:
			// wakes startComp, which waits for this event
			synchronized (waiter) {
				waiter.notify();
			}
			break;
		case MkvPlatformEvent.STOP_code:
			System.out.println("STOP");
			break;
		}
	}

	public void onUpdate(MkvMQSubscribeEvent event) {
		System.out.println("Queue onUpdate called");
	}

	/**
	 * Sets done and wakes its lock holder when a connect event names its component.
	 */
	private class MyPlatListener implements MkvPlatformListener {
		String comp;
		Object waiter;
		boolean done = false;

		public MyPlatListener(String comp, Object waiter) {
			this.comp = comp;
			this.waiter = waiter;
		}

		public void onMain(MkvPlatformEvent event) {
		}

		public void onComponent(MkvComponent component, boolean registered) {
		}

		public void onConnect(String component, boolean connected) {
			if (component.equals(comp)) {
				synchronized (waiter) {
					done = true;
					waiter.notify();
				}
			}
		}
	}

	/**
	 * Counts full updates only; partial updates leave supCount unchanged.
	 */
	private class MyRecordListener implements MkvRecordListener {
		public volatile int supCount = 0;

		public void onPartialUpdate(MkvRecord record, MkvSupply supply,
				boolean isSnapshot) {
		}

		public void onFullUpdate(MkvRecord record, MkvSupply supply, boolean isSnapshot) {
			supCount++;
		}
	}

	/**
	 * done becomes true on a RESET action and stays true until ChainLsnClear clears it.
	 */
	private class MyChainListener implements MkvChainListener {
		public Object lock = new Object();
		public volatile boolean done = false;
		String comp;

		public MyChainListener(String comp) {
			super();
			this.comp = comp;
		}

		public void onSupply(MkvChain chain, String record, int pos,
				MkvChainAction action) {
			if (action.equals(MkvChainAction.RESET)) {
				done = true;
			}
		}
	}

	/**
	 * Per-component listener that createConnection waits on; onPublishIdle signals it once the
	 * named remote starts an idle phase.
	 */
	private class MyPublishListener implements MkvPublishListener {
		public Object waiter = new Object();
		public boolean done = false;
		public String comp;

		public MyPublishListener(String comp) {
			this.comp = comp;
		}

		public String remote;

		public void onPublish(MkvObject mkvObject, boolean start,
				boolean download) { // Skip objects from system
			if (mkvObject.isFromSystem()) {
				return;
			}
		}

		/**
		 * Only a start event for the component in remote counts; idle events from other components
		 * are ignored.
		 */
		public void onPublishIdle(String component, boolean start) {
			if (start && component.equals(remote)) {
				synchronized (waiter) {
					done = true;
					waiter.notify();
				}
			}
		}

		public void onSubscribe(MkvObject obj) {
		}
	}

	/**
	 * Prints each queue supply and counts it for receiveQueueSupply.
	 */
	private class MyMQSubscribeListener implements MkvMQSubscribeListener {
		int count = 0;

		public void onUpdate(MkvMQSubscribeEvent event) {
			pr(MkvSupplyUtils.toString(event.getSupply()));
			count++;
		}
	}

	/**
	 * Holds the latest listener of each kind for one component; every new subscribe or start
	 * overwrites the matching slot.
	 */
	private class CompInfo {
		MyMQSubscribeListener lsn = null;
		MyChainListener chnLsn = null;
		MyRecordListener recLsn = null;
		MyPublishListener pubLsn = null;
	}

	private class MyFuncListener implements MkvFunctionListener {

		/**
		 * Expects an int at position 0 and a double at position 1; a zero int is rejected with
		 * error code 1 before the double is read.
		 */
		public void onCall(MkvFunctionCallEvent evt) {

			MkvSupply res = null;
			try {
				MkvSupply sup = evt.getArgs();
				int intArg = sup.getInt(0); // Integer
				if ( intArg == 0) {

					try {
						evt.setError((byte)1, "Incorrect Arguments");
						return;
					} catch (MkvException e1) {
						e1.printStackTrace();
						return;
					}
				}
				double dblArg = sup.getDouble(1); // Real
				// The sum is shaped by the declared return type; e.g. 2 and 3.7 give INT 5 (the
				// cast truncates), REAL 5.7, STR "5.7", and "OK" for any other type.
				Double dblRes = new Double (intArg + dblArg);
				int intRes = (int) (intArg + dblArg);
				String strRes = dblRes.toString();

				MkvFieldType typ = evt.getFunction().getRetType();

				if (typ == MkvFieldType.INT) {
					res = MkvSupplyFactory.create(intRes);
				} else if (typ == MkvFieldType.REAL) {
					res = MkvSupplyFactory.create(dblRes.doubleValue());
				} else if (typ == MkvFieldType.STR) {
					res = MkvSupplyFactory.create(strRes);

				} else {
					res = MkvSupplyFactory.create("OK");

				}

				evt.setResult(res);

			} catch (Exception e) {
				pr("Exception " + e);
				try {
					evt.setError((byte) 1, e.toString());
				} catch (MkvException e1) {
					e1.printStackTrace();
				}
			}
		}

	}

	/**
	 * Collects the transaction reply in retval and wakes the lock set by raiseTransaction.
	 */
	private class MyTrListener implements MkvTransactionCallListener {
		Object waiter;
		String[] retval = new String[4];

		public void setWaiter(Object waiter) {
			this.waiter = waiter;
		}

		public void onResult(MkvTransactionCallEvent event, byte code,
				String message) {

			retval[0] = "" + event.getId();
			retval[1] = "" + event.getId();
			retval[2] = "" + code;
			retval[3] = message;
			synchronized (waiter) {
				waiter.notify();
			}

		}
	}

	/**
	 * Accepts a transaction only when field 0 holds a positive int: it then supplies the record
	 * and answers code 0 with "OK:" and the record name; otherwise it answers -1. Records whose
	 * type name ends in "QUEUE" get no answer.
	 */
	public void onCall(MkvTransactionCallEvent event) {
		MkvRecord rec = event.getRecord();
		String tname = rec.getMkvType().getName();
		if (tname.endsWith("QUEUE")) {
			return;
		}
		String rname = rec.getName();
		MkvSupply sup = event.getSupply();
		// Stays 0 when field 0 cannot be read as an int, which leads to the error reply.
		int val = 0;
		try {
			val = sup.getInt(0);
		} catch (MkvException e1) {
			e1.printStackTrace();
		}
		try {
			if (val > 0) {
				rec.supply(sup);

				event.setResult((byte) 0, "OK:" + rname);
			} else {
				event.setResult((byte) -1, "Error:" + rname);
			}
		} catch (MkvException ex) {
			try {
				event.setResult((byte) -1, "Error:" + ex.toString());
			} catch (MkvException e2) {
				e2.printStackTrace();
			}
		}
	}
}
