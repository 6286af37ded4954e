package com.selvolix.mkv;

import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.properties.MkvProperty;
import com.selvolix.mkv.properties.MkvPropertyGroup;
import com.selvolix.table.MKVINIT_Record;
import com.selvolix.table.MkvDBRecordReader;
import com.selvolix.table.MkvTableListener;

import java.applet.Applet;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * MKVINIT. Mkv internal table storing default and actual values of the
 * application's run time parameters. The initial value for a parameter can be
 * defined as: environment variable or command line argument or http argument
 * for java code in an applet or java property java code running in an
 * application The interactive changed initial values can be loaded by other
 * application with different initial value for example two instance of the same
 * application can have different initial initial value but always the same
 * interactive changed values.
 */
class MKVINIT implements MkvTableListener {
	/**
	 * All maps key names in upper case. requestTable holds the subscribers that receive record
	 * updates.
	 */
	private final static String TABLE_NAME = "MKVINIT";
	private final Mkv mkv;
	private final HashSet requestTable = new HashSet();
	private final HashMap properties = new HashMap();
	private final HashMap groups = new HashMap();
	private final HashMap records = new HashMap();
	private final Applet applet;
	private final HashMap args;
	private final Properties prop;

	public MKVINIT(Mkv mkv, final Applet applet, final HashMap args,
			final Properties props) {
		this.mkv = mkv;
		this.applet = applet;
		this.args = args;
		this.prop = props;
	}

	/**
	 * Get the list of defined properties.
	 * 
	 * @return the list of defined properties.
	 */
	public synchronized Iterator propertyIterator() {
		return new ArrayList(properties.values()).iterator();
	}

	/**
	 * Get the list of all defined parameters.
	 * 
	 * @return the list of all defined parameters.
	 */
	public Iterator environmentIterator() {
		return environmentIterator("");
	}

	/**
	 * Case-insensitive lookup of "mkv." + name. If several keys differ only by case, the first one
	 * iterated wins.
	 */
	synchronized String findJavaProperty(String name) {
		if (prop == null)
			return null;
		Iterator it = prop.keySet().iterator();
		name = "mkv." + name;
		while (it.hasNext()) {
			String e = (String) it.next();
			if (e.equalsIgnoreCase(name))
				return prop.getProperty(e);
		}
		return null;
	}

	synchronized String findArgument(String name) {
		if (args == null)
			return null;
		Iterator it = args.keySet().iterator();
		while (it.hasNext()) {
			String e = (String) it.next();
			if (e.equalsIgnoreCase(name))
				return (String) args.get(e);
		}
		return null;
	}

	/**
	 * Get the list of all defined parameters with the specified begin string.
	 * 
	 * @param parameterBegin
	 *            the parameterBegin string.
	 * @return the list of all defined parameters with the specified begin
	 *         string.
	 */
	public synchronized Iterator environmentIterator(String parameterBegin) {
		// Property keys lose their 4-character "mkv." prefix, while argument keys must match the
		// prefix as given. An empty prefix returns every key. The set compares names
		// case-sensitively, so "Foo" and "FOO" can both appear.
		HashSet keys = new HashSet();
		if (parameterBegin == null)
			throw new NullPointerException();
		parameterBegin = parameterBegin.toUpperCase();
		if (prop != null) {
			String propPrefix = "MKV." + parameterBegin;
			Iterator iterProps = prop.keySet().iterator();
			while (iterProps.hasNext()) {
				String k = (String) iterProps.next();
				if (k.toUpperCase().startsWith(propPrefix)) {
					if (findArgument(k) == null)
						keys.add(k.substring(4));
				}
			}
		}
		if (args != null) {
			Iterator iterArgs = args.keySet().iterator();
			while (iterArgs.hasNext()) {
				String k = (String) iterArgs.next();
				if (k.toUpperCase().startsWith(parameterBegin))
					keys.add(k);
			}
		}
		return keys.iterator();
	}

	/**
	 * Register a property group.
	 * 
	 * @param p
	 *            The property group.
	 */
	public synchronized void registerGroup(MkvPropertyGroup p) {
		String propname = p.getName();
		String propupname = propname.toUpperCase();
		synchronized (this) {
			// The first group registered under a name (ignoring case) is kept, and later ones are
			// ignored.
			if (groups.containsKey(propupname))
				return;
			groups.put(propupname, p);
		}
		Iterator vars = environmentIterator(propname);
		while (vars.hasNext()) {
			String varname = (String) vars.next();
			String upvarname = varname.toUpperCase();
			MKVINIT_Record rec = new MKVINIT_Record(varname, p
					.getDefaultValue(), p.getDescription(), mkv);
			synchronized (this) {
				// An existing record, for example one from register(MkvProperty), keeps its value.
				// It is not re-read from the environment or re-sent.
				if (records.containsKey(upvarname))
					continue;
				records.put(upvarname, rec);
				register(varname, rec, p);
			}
			sendUpdate(rec, MkvTableManager.ADD);
		}
	}

	/**
	 * Register a property.
	 * 
	 * @param p
	 *            The property.
	 */
	public synchronized void register(MkvProperty p) {
		String name = p.getName();
		String upname = name.toUpperCase();
		MKVINIT_Record rec = new MKVINIT_Record(name, p.getDefaultValue(), p
				.getDescription(), mkv);
		synchronized (this) {
			// The property is stored even when a record already exists. In that case the record is
			// neither re-read nor broadcast.
			if (properties.containsKey(upname))
				return;
			properties.put(upname, p);
			if (records.containsKey(upname))
				return;
			records.put(upname, rec);
			register(name, rec, new MkvPropertyAdapter(p));
		}
		sendUpdate(rec, MkvTableManager.ADD);
	}

	// should be called with this lock
	private synchronized MkvPropertyGroup getPropertyFor(String name) {
		MkvPropertyGroup p = null;
		name = name.toUpperCase();
		if (properties.containsKey(name))
			p = new MkvPropertyAdapter(
					(MkvProperty) properties.get(name));
		if (p == null) {
			Iterator it = groups.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry e = (Map.Entry) it.next();
				String pname = (String) e.getKey();
				if (name.startsWith(pname)) {
					p = (MkvPropertyGroup) e.getValue();
					break;
				}
			}
		}
		return p;
	}

	/**
	 * Change a property value.
	 * 
	 * @param name
	 *            name of the parameter for which the value should be changed.
	 * @param value
	 *            new value of the parameter.
	 * @param force
	 *            boolean to set if the change skips the local validation.
	 * @return true if the value has been changed.
	 * @exception MkvException
	 *                the changed is not allowed.
	 */
	public boolean changeValue(String name, String value, boolean force)
			throws MkvException {
		// With force set, both checkValue and acceptValue are skipped. Otherwise an invalid value
		// throws, while a value that is valid but not accepted returns false and leaves the record
		// unchanged.
		String upname = name.toUpperCase();
		MkvPropertyGroup p = getPropertyFor(upname);
		if (p == null)
			return false;

		if (!force) { // check only for a local validation
			try {
				p.checkValue(name, value);
			} catch (Throwable t) {
				throw new MkvException("Value not valid", t);
			}
			try {
				if (!p.acceptValue(name, value))
					return false;
			} catch (Throwable t) {
				if (mkv.checkLog(100))
					mkv.log.add(100,
							"PSH:ERROR Exception in user-defined listener", t);
				throw new MkvException("Value not valid", t);
			}
		}

		// Action 2 updates an existing record. Action 1 is used when the record is created here.
		int act = MkvTableManager.RWT;
		MKVINIT_Record rec;
		synchronized (this) {
			rec = (MKVINIT_Record) records.get(upname);
			if (rec == null) {
				rec = new MKVINIT_Record(name, p.getDefaultValue(), p
						.getDescription(), mkv);
				records.put(upname, rec);
				act = MkvTableManager.ADD;
			}
			rec.setError(value, "Changed by application");
		}

		if (mkv.checkLog(100))
			mkv.log.add(100, "PSH::CHANGED ARGUMENT: Name["
					+ p.getName() + "], Value[" + value + ']');
		sendUpdate(rec, act);
		return true;
	}

	/**
	 * Precedence is applet parameter, then command-line argument, then "mkv." Java property, then
	 * environment variable. Applet and environment lookups try the name as given, then lower case,
	 * then upper case. Failures of System.getenv are ignored.
	 */
	private synchronized String getValueFromEnvironment(String name) {
		String loname = name.toLowerCase();
		String upname = name.toUpperCase();
		String value = null;
		if (applet != null) {
			value = applet.getParameter(name);
			if (value != null)
				return value;
			value = applet.getParameter(loname);
			if (value != null)
				return value;
			value = applet.getParameter(upname);
			if (value != null)
				return value;
		}
		value = findArgument(name);
		if (value != null)
			return value;
		value = findJavaProperty(name);
		if (value != null)
			return value;
		try {
			value = System.getenv(name);
			if (value != null)
				return value;
			value = System.getenv(loname);
			if (value != null)
				return value;
			value = System.getenv(upname);
			if (value != null)
				return value;
		} catch (java.lang.Throwable t) {
			/* stay silent */
		}
		return null;
	}

	/**
	 * Same precedence as getValueFromEnvironment, and the record is tagged with the source that
	 * supplied the value. A value failing checkValue, or any throw during lookup, resets the
	 * record to the default with the exception message as its error.
	 */
	private synchronized void register(String name, MKVINIT_Record rec,
			MkvPropertyGroup p) {
		String loname = name.toLowerCase();
		String upname = name.toUpperCase();
		String value = null;

		try {
			if (applet != null) {
				if (value == null)
					value = applet.getParameter(name);
				if (value == null)
					value = applet.getParameter(loname);
				if (value == null)
					value = applet.getParameter(upname);
				if (value != null)
					rec.setApplet(value);
			}
			if (value == null) {
				value = findArgument(name);
				if (value != null)
					rec.setCommandLine(value);
			}
			if (value == null) {
				value = findJavaProperty(name);
				if (value != null)
					rec.setInitFile(value);
			}
			if (value == null) {
				try {
					if (value == null)
						value = System.getenv(name);
					if (value == null)
						value = System.getenv(loname);
					if (value == null)
						value = System.getenv(upname);
					if (value != null)
						rec.setEnvironment(value);
				} catch (Throwable t) {
				}
			}

			if (value != null)
				p.checkValue(name, value);
		} catch (Throwable t) {
			rec.setError(p.getDefaultValue(), t.getMessage());
		}

		if (mkv.checkLog(100))
			rec.log(mkv.log);
	}

	/**
	 * Get the value linked with the specified parameter name.
	 * 
	 * @param name
	 *            the name of the parameter for which the value is requested.
	 * @return the value linked with the specified parameter name or null if no
	 *         property is defined with the specified parameter name.
	 */
	public String getValue(String name) {
		// A registered record wins. Unregistered names are read from the environment on every
		// call.
		String value = null;
		synchronized (this) {
			String upname = name.toUpperCase();
			MKVINIT_Record rec = (MKVINIT_Record) records.get(upname);
			if (rec != null)
				return rec.VarValue;
			value = getValueFromEnvironment(name);
		}
		return value;
	}

	/**
	 * Get the error associated with the specified parameter name (set by an
	 * interactive action).
	 * 
	 * @param name
	 *            the name of the parameter for which the error is requested.
	 * @return the error string associated with the specified parameter name.
	 */
	public synchronized String getError(String name) {
		// For an unregistered name, this returns null if the environment supplies a value and
		// "Property not defined" otherwise.
		MKVINIT_Record rec = (MKVINIT_Record) records.get(name.toUpperCase());
		if (rec != null)
			return rec.Error;
		else if (getValueFromEnvironment(name) == null)
			return "Property not defined";
		return null;
	}

	/*
	 * Log the whole content of this internal table.
	 */
	public synchronized void log(MkvLog log) {
		Object[] keys = records.keySet().toArray();
		// Sorted keys give a stable log order.
		Arrays.sort(keys);
		for (int i = 0; i < keys.length; ++i) {
			MKVINIT_Record rec = (MKVINIT_Record) records.get(keys[i]);
			rec.log(log);
		}
	}

	// from MkvTableListener
	public void update(int action, int isdwl, byte[] b) {
		return;
	}

	// from MkvTableListener
	public void updatereq(int action, byte[] b) {
		// Applies a change pushed through the table. It takes effect only for a known name whose
		// value passes checkValue and acceptValue. Every failure is logged or swallowed, and
		// nothing is sent back.
		try {
			MKVINIT_Record rec = new MKVINIT_Record(new MkvDBRecordReader(b),
					mkv);
			String name = rec.VarName;
			String value = rec.VarValue;

			MkvPropertyGroup p;
			MKVINIT_Record dbrec;
			synchronized (this) {
				p = getPropertyFor(name);
				dbrec = (MKVINIT_Record) records.get(name.toUpperCase());
			}
			if (p == null)
				return;

			if (dbrec == null)
				dbrec = rec;

			try {
				p.checkValue(name, value);
				if (p.acceptValue(name, value)) {
					int act = MkvTableManager.RWT;
					synchronized (this) {
						dbrec.setSysAdmin(value);
						String upname = name.toUpperCase();
						if (!records.containsKey(upname))
							act = MkvTableManager.ADD;
						records.put(upname, dbrec);
					}
					sendUpdate(dbrec, act);
				}
			} catch (MkvException t) {
				if (mkv.checkLog(100))
					mkv.log.add(100, "PSH:ERROR {" + t.getMessage()
							+ "} name {" + name + "} value {" + value + "}");
			} catch (Throwable t) {
				if (mkv.checkLog(100))
					mkv.log.add(100,
							"PSH:ERROR Exception in user-defined listener", t);
			}
			return;
		} catch (Throwable t) {
			return;
		}
	}

	// from MkvTableListener
	public void request(String from, int req) {
		// 1 subscribes the sender and sends a full snapshot. 2 unsubscribes. 3 sends a snapshot
		// without subscribing, so later updates do not reach that sender. Other codes are ignored.
		switch (req) {
		case MkvTableManager.FLOW_START:
			synchronized (this) {
				requestTable.add(from);
			}
			sendDownload(from);
			break;

		case MkvTableManager.FLOW_STOP:
			synchronized (this) {
				requestTable.remove(from);
			}
			break;

		case MkvTableManager.FLOW_SNAPSHOT:
			sendDownload(from);
			break;
		}
	}

	// from MkvTableListener
	public void flush(String from) {
		return;
	}

	private void sendUpdate(MKVINIT_Record r, int action) {
		synchronized (this) {
			// With no subscribers, the record is never serialized.
			if (requestTable.isEmpty())
				return;
		}
		MkvConnection cs_conn = mkv.getPlatform().getConnectionManager()
				.getCSConnection();
		if (cs_conn == null)
			return;

		try {
			byte[] record = r.toByteArray();
			Iterator it;
			synchronized (this) {
				// Writes run on a copy taken under the lock, so concurrent subscribe or
				// unsubscribe calls cannot disturb the iteration.
				it = new HashSet(requestTable).iterator();
			}
			while (it.hasNext()) {
				String dest = (String) it.next();
				cs_conn.writeTableUpdate(dest, action, 0, TABLE_NAME, record);
			}
		} catch (IOException e) {
			// One failed write drops the connection and skips the remaining destinations.
			cs_conn.removeConnection(e);
		}
	}

	private void sendDownload(String dest) {
		MkvConnection cs_conn = mkv.getPlatform().getConnectionManager()
				.getCSConnection();
		if (cs_conn == null)
			return;

		try {
			ArrayList values = new ArrayList();
			// Records are serialized under the lock but written outside it. A change made after
			// the copy is not in the snapshot.
			synchronized (this) {
				Iterator it = records.values().iterator();
				while (it.hasNext())
					values.add(((MKVINIT_Record) it.next()).toByteArray());
			}
			// snapshot begin, records, snapshot end
			cs_conn.writeTableUpdate(dest,
					MkvTableManager.KIL, 1,
					TABLE_NAME, null);
			for (int i = 0; i < values.size(); ++i)
				cs_conn.writeTableUpdate(dest, MkvTableManager.ADD,
						1, TABLE_NAME, (byte[]) values.get(i));
			cs_conn.writeTableUpdate(dest,
					MkvTableManager.IDL, 1, TABLE_NAME,
					null);
			values.clear();
		} catch (IOException e) {
			cs_conn.removeConnection(e);
		}
	}

}
