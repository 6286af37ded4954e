package com.selvolix.mkv;

import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.properties.MkvProperty;
import com.selvolix.mkv.properties.MkvPropertyGroup;
import com.selvolix.mkv.qos.MkvQoS;
import com.selvolix.mkv.qos.MkvQoSSettings;
import com.selvolix.registry.RecordParser;
import com.selvolix.registry.RecordSink;
import com.selvolix.registry.VariableRecord;

import java.applet.Applet;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Registry of variables, properties and the like.
 */
class PropertyRegistry implements RecordSink {
    
    private static final String INIT_TAG = "MKVINIT";
    
    private final Mkv mkv;
    
    private final HashSet<String> subscribers = new HashSet<>();
    
    /**
     * properties, groups and records are keyed by the upper-cased name, so every lookup ignores
     * case.
     */
    private final HashMap properties = new HashMap();
    private final HashMap groups = new HashMap();
    
    private final HashMap<String, VariableRecord> records = new HashMap<>();
    
    private final Applet applet;
    private final HashMap args;
    private final Properties props;
    private final Map<String, String> nameMapper;
    
    public PropertyRegistry(Mkv mkv, Applet applet, HashMap args, Properties props, Map<String, String> nameMapper) {
        this.mkv = mkv;
        this.applet = applet;
        this.args = args;
        this.props = props;
        this.nameMapper = nameMapper;
    }

    /**
     * Return an iterator towards all single properties registered
     * in the platform.
     * <p>
     * The iterator is separated from property registration;
     * subsequent iteration results may contain concurrent updates.
     * 
     * @return An iterator towards the registered properties.
     * The iterated objects are instances of MkvProperty.
     */
    public synchronized Iterator propertyIterator() {
        // Copy and return
        return new ArrayList(properties.values()).iterator();
    }

    /**
     * Return an iterator towards all arguments, record-level
     * properties actually appearing in the command-line
     * arguments. All arguments are returned, including
     * MKV.* or MKVXXX.* arguments, so the caller should
     * check if the name corresponds to a defined property.
     * <p>
     * The iterator is separated from property registration;
     * subsequent iteration results may contain concurrent updates.
     * 
     * @return An iterator towards the registered argument.
     * The iterated objects are instances of the String
     * objects evaluating to the parameter names.
     * @see keysWithPrefix
     */
    public Iterator iterateAll() {
        return keysWithPrefix(""); 
    }
    
    synchronized String getFileProperty(String name) {
        // Returns null when no file properties were given.
        if (props == null) return null;
        Properties clone = (Properties)props.clone();
        Iterator iterator = clone.keySet().iterator();
        
        name = "mkv."+name;

        while (iterator.hasNext()) {
            String e = (String)iterator.next();
            // Names are matched ignoring case and the "mkv." prefix. If keys differ only in case,
            // the first one in hash order wins.
            if (e.equalsIgnoreCase(name)) {
                return clone.getProperty(e);
            }
        }
        return null;
    }

    synchronized String getArgument(String name) {
        if (args == null) return null;
        Iterator iterator = args.keySet().iterator();
        while (iterator.hasNext()) {
            String e = (String)iterator.next();
            if (e.equalsIgnoreCase(name)) {
                return (String)args.get(e);
            }
        }
        return null; // not found
    }
    
    /**
     * Return an iterator towards argument, record-level
     * properties actually appearing in the command-line
     * arguments, starting with a given prefix. Only arguments
     * beginning with the specified formatting are returned.
     * The method is generally used to obtain all command-line
     * variable prefixed with a specific record identifier.
     * <p>
     * The iterator is separated from property registration;
     * subsequent iteration results may contain concurrent
     * updates.
     *
     * @return An iterator towards the registered argument.
     * The iterated objects are instances of the String
     * objects evaluating to the parameter names.
     * @see iterateAll
     */
    public synchronized Iterator keysWithPrefix(String prefix) {
        HashSet keys = new HashSet();
        // Both a null and an empty prefix are accepted by the caller; empty matches every key.
        if (prefix == null) throw new NullPointerException();
        prefix = prefix.toUpperCase();
        
        if (props != null) {
        	String propPrefix = "MKV." + prefix; 
            // Properties is cloned so the keys can be iterated while other threads update it.
            Iterator iterProps = ((Properties)props.clone()).keySet().iterator();
            while (iterProps.hasNext()) {
                String k = (String)iterProps.next();
                if (k.toUpperCase().startsWith(propPrefix)) {
                    // A file property is skipped if an argument with the same full key exists.
                    if (getArgument(k) != null) continue;
                    String effName = (String)nameMapper.get(k.toLowerCase());
                    // substring(4) strips the "mkv." prefix. A name found in nameMapper is
                    // stripped the same way, so mapped names are expected to carry that prefix
                    // too.
                    keys.add(effName != null ? effName.substring(4) : k.substring(4));
                }
            }
        }
        
        if (args != null) {
            Iterator iterArgs = args.keySet().iterator();
            while (iterArgs.hasNext()) {
                String k = (String)iterArgs.next();
                if (k.toUpperCase().startsWith(prefix)) {
                    String effName = (String)nameMapper.get(k.toLowerCase());
                    // The set removes only exact duplicates, so the same name in two different
                    // cases is returned twice.
                    keys.add(effName != null ? effName : k);
                }
            }
        }
        
        MkvQoS qos = mkv!=null ? mkv.getQoS() : null;
        if (qos != null) {
            Set forcedSettings = MkvQoSSettings.getOverriddenPropertyNames(qos);
            Iterator iterForcedSettings = forcedSettings.iterator();
            while(iterForcedSettings.hasNext()) {
                String s = (String)iterForcedSettings.next();
                if (s.toUpperCase().startsWith(prefix)) {
                    keys.add(s);
                }
            }
            forcedSettings = MkvQoSSettings.getLinkedPropertyNames(qos);
            iterForcedSettings = forcedSettings.iterator();
            while(iterForcedSettings.hasNext()) {
                String s = (String)iterForcedSettings.next();
                if (s.toUpperCase().startsWith(prefix)) {
                    keys.add(s);
                }
            }
        }
        return keys.iterator();
    }
    
    /**
     * Register a new entity of type MkvPropertyGroup to
     * this communication channel.
     *
     * @param p New property group.
     */
    public synchronized void addPropertyGroup(MkvPropertyGroup p) {
        String propname = p.getName();
        String propupname = propname.toUpperCase();
        
        synchronized (this) {
            // Each group is registered once; a second group with the same upper-cased name is
            // ignored.
            if (groups.containsKey(propupname)) return;
            groups.put(propupname, p);
        }
        
        Iterator vars = keysWithPrefix(propname);
        
        while (vars.hasNext()) {
            String varname = (String)vars.next();
            String upvarname = varname.toUpperCase(); 
            
            VariableRecord rec = new VariableRecord(varname,
                    p.getDefaultValue(), p.getDescription(), mkv);
            
            synchronized (this) {
                // An existing record, e.g. from a property or setProperty, is kept and not
                // republished.
                if (records.containsKey(upvarname)) continue;
                records.put(upvarname, rec);
                loadValue(varname, rec, p);
            }
            
            // Action 1 announces a new record to subscribers.
            publish(rec, 1);
        }
    }

    /**
     * Register a new entity of type MkvProperty to
     * this communication channel. The default value may be
     * overridden by the QoS settings.
     *
     * @param p New property.
     */
    public synchronized void addProperty(MkvProperty p) {
        String name = p.getName();
        String upname = name.toUpperCase();
        // A QoS override of the default takes precedence over the property's own default.
        String overriddenDefault = MkvQoSSettings.getOverriddenPropertyDefault(mkv.getQoS(), upname);
        VariableRecord rec = new VariableRecord(name,
                overriddenDefault != null ? overriddenDefault : p.getDefaultValue(), p.getDescription(), mkv);
        
        synchronized (this) {
            if (properties.containsKey(upname)) return;
            properties.put(upname, p);
            // The property is registered even if a record already exists under its name. In that
            // case the existing record and value are kept and nothing is published.
            if (records.containsKey(upname)) return;
            records.put(upname, rec);
            loadValue(name, rec, new MkvPropertyAdapter(p));
        }
        
        publish(rec, 1);
    }

    
    /**
     * Lookup the group capable of checking the proper property.
     */
    private synchronized MkvPropertyGroup findGroup(String name){
        MkvPropertyGroup p = null;
        name = name.toUpperCase();
        if (properties.containsKey(name)) {
            // An exact property match wins over any group.
            p = new MkvPropertyAdapter(
                    (MkvProperty)properties.get(name)); 
        }
        if (p == null) {
            Iterator it = groups.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry)it.next();
                String pname = (String)entry.getKey(); 
                // The first group whose name is a prefix is used. With overlapping group names,
                // which one wins follows HashMap order and is not fixed.
                if (name.startsWith(pname)) {
                    p = (MkvPropertyGroup)entry.getValue();
                    break;
                }
            }
        }
        return p;
    }

    /**
     * Set a property by name. If the property is a standard
     * property, the property changes; if it is the name of a group,
     * a new variable in that group is created. If the name is
     * already in use, it is changed.
     * <p>
     * On error conditions, the property registration table may
     * be in an undetermined state; however, the update will be
     * accepted if both MkvProperty.checkValue and MkvProperty.acceptValue
     * does not throw an exceptions and return true.
     *
     * @param name The property to be set.
     * @param value The new value of the property. Its interpretation
     * is delegated to the property itself.
     * @param force Skip the property checking
     * @return true if the property was changed, false if the property name
     * was not available for setting
     * @throws MkvException if the value was not valid
     */
    public boolean setProperty(String name, String value, boolean force)
            throws MkvException {

        String upname = name.toUpperCase();
        MkvPropertyGroup p = findGroup(upname);

        if (p == null) {
            return false;
        }
        // force skips both checkValue and acceptValue.
        if (!force) {
            try {
                p.checkValue(name, value);
            } catch (Throwable t) {
                throw new MkvException("Value not valid", t);
            }
            try {
                // A false from acceptValue leaves the record unchanged.
                if (!p.acceptValue(name, value)) {
                    // We had a failure
                    return false;
                }
            } catch (Throwable t) {
                if (mkv.isLogEnabled(100)) {
                    mkv.log.add(
                            100,
                            "PSH:ERROR Exception in user-defined listener", t);
                }
                throw new MkvException("Value not valid", t);
            }
        }

        int act = 2;
        VariableRecord rec;
        synchronized (this) {
            rec = (VariableRecord) records.get(upname);
            if (rec == null) {
                rec = new VariableRecord(name, p.getDefaultValue(), p
                        .getDescription(), mkv);
                records.put(upname, rec);
                // Action 1 if the record was created here, 2 if an existing one was updated.
                act = 1;
            }
            rec.setValueWithError(value, "Changed by application");
        }
        if (mkv.isLogEnabled(100)) {
            mkv.log.add(100,
                    "PSH::CHANGED ARGUMENT: Name[" + p.getName() + "], Value[" + value
                            + ']');
        }
        publish(rec, act);
        return true;
    }
    
    private synchronized String lookupValue(String name){

        String loname = name.toLowerCase();
        String upname = name.toUpperCase();
        String value = null;

        // Lookup order: applet parameters, command-line arguments, file properties, then
        // environment. The applet and environment are each tried with the name as given, lower
        // case and upper case.
        if (applet!=null) {
            value = applet.getParameter(name);
            if (value != null) return value;
            value = applet.getParameter(loname);
            if (value != null) return value;
            value = applet.getParameter(upname);
            if (value != null) return value;
        }

        value = getArgument(name);
        if (value != null) return value;

        value = getFileProperty(name);
        if (value != null) return value;

        // Errors from reading the environment, such as a SecurityException, are ignored and
        // treated as not found.
        try {
            value = System.getenv(name);
            if (value != null) return value;

            value = System.getenv(loname);
            if (value != null) return value;

            value = System.getenv(upname);
            if (value != null) return value;
        } catch (Throwable e){
            // ignored
        }

        return null;
    }

    /**
     * Uses the same source order as lookupValue, but each setter records which source supplied the
     * value.
     */
    private synchronized void loadValue( String name,
                                         VariableRecord rec,
                                         MkvPropertyGroup p ) {
        String loname = name.toLowerCase();
        String upname = name.toUpperCase();
        String value = null;

        try {

            if (applet!=null) {
                if(value == null)
                    value = applet.getParameter(name);
                if(value == null)
                    value = applet.getParameter(loname);
                if(value == null)
                    value = applet.getParameter(upname);
                if(value != null)
                    rec.setValueFromEnvironment(value);
            }

            if (value == null){
                value = getArgument(name);
                if(value != null)
                    rec.setValueFromCommandLine(value);
            }

            if (value==null) {
                value = getFileProperty(name);
                if(value != null)
                    rec.setValueFromMkvInit(value);
            }

            if (value==null) {
                try {
                    if (value == null)
                        value = System.getenv(name);
                    if (value == null)
                        value = System.getenv(loname);
                    if (value == null)
                        value = System.getenv(upname);   
                    if(value != null)
                        rec.setValueFromEnvironmentAlt(value);
                } catch (Throwable e){
                    // ignored
                }
            }

            // The value is stored first and validated afterwards. If the check fails, the group
            // default and the exception message replace it.
            if (value!=null)
                p.checkValue(name, value);
        }
        catch (Throwable t) {
            rec.setValueWithError(p.getDefaultValue(), t.getMessage());
        }
        
        if (mkv.isLogEnabled(100)) {
        	rec.logBroadcast(mkv.log);
        }
    }
    
    /**
     * Return the current value of a property. If the
     * property was not yet set, we search for it in the
     * applet parameters, arguments, properties and environment,
     * then in the linked QoS property.
     */
    public String getValue(String name){

        String value = null;
        synchronized (this) {
            String upname = name.toUpperCase();
            VariableRecord rec = (VariableRecord)records.get(upname);
            if (rec != null) {
                // For a record in state 3, the value of the QoS-linked property replaces the
                // record's value. The record is then logged and republished as an add.
                if (rec.state == 3) {
                    String referencedProperty = MkvQoSSettings.getLinkedPropertyName(mkv.getQoS(), upname);
                    if (referencedProperty != null) {
                        String referencedValue = getValue(referencedProperty);
                        rec.setValueFromEnvironmentAlt(referencedValue); 
                        rec.logBroadcast(mkv.log);
                        publish(rec, 1);
                        return referencedValue;
                    }
                }
                return rec.value;
            }
           
            // Unregistered names are looked up in the sources on every call and never cached in
            // records.
            value = lookupValue(name);
            if (value==null) {
                // Falls back to the QoS-linked property only when no source has a value.
                String referencedProperty = MkvQoSSettings.getLinkedPropertyName(mkv.getQoS(), upname);
                if (referencedProperty != null) {
                    return getValue(referencedProperty);
                }
            }
            return value;
        }
    }

    /**
     * Obtain the last error on a property. If the property
     * has never been set and was not found on the command-line,
     * then it answers with a low level error.
     */
    public synchronized String getError(String name) {
        VariableRecord rec = (VariableRecord)records.get(name.toUpperCase());
        if (rec != null) return rec.error;
        // Null means the name exists in some source but has no record yet.
        if (lookupValue(name)==null) {
            // it was never set and not present on command-line
            return "Property not defined";
        }
        return null;
    }
    
    /**
     * Dump all the variable registry.
     */
    public synchronized void dumpAll(MkvLog log) {
        
        // sorted by name
        Object []keys = records.keySet().toArray();
        // The keys are upper-case names, so the dump is sorted on those.
        Arrays.sort(keys);
        for (int i = 0; i < keys.length; ++i) {
            VariableRecord rec = (VariableRecord)records.get(keys[i]);
            rec.logBroadcast(log);
        }
    }
    
    @Override
    public void sendBytes(int action, byte[] data) {
        try {
            VariableRecord rec = new VariableRecord(new RecordParser(data), mkv);
            
            String name = rec.name;
            String value = rec.value;
            
            MkvPropertyGroup p;
            VariableRecord dbrec;
            synchronized (this) {
                // findGroup upper-cases the name, and records is queried with the upper-cased
                // name.
                p = findGroup(name);
                dbrec = (VariableRecord) records.get(name.toUpperCase());
            }
            
            if (p == null) {
                return;
            }
            
            if (dbrec == null) {
                dbrec = rec;
            }
            
            try {
                // The sysadmin value is stored only after checkValue passes and acceptValue
                // returns true. MkvException is logged with the name and value; any other
                // exception is logged as a listener failure.
                p.checkValue(name, value);
                if (p.acceptValue(name, value)) {
                    int act = 2;
                    synchronized (this) {
                        dbrec.setValueFromSysadmin(value);
                        String upname = name.toUpperCase();
                        if (!records.containsKey(upname)) {
                            act = 1;
                        }
                        records.put(upname, dbrec);
                    }
                    publish(dbrec, act);
                    // Make the change persistent to this platform
                    String mkvPrefixName = "mkv."+name;
                    if (props != null && !props.containsKey(mkvPrefixName)) {
                        props.setProperty(mkvPrefixName, value);
                    }
                }
            } catch (MkvException e) {
                if (mkv.isLogEnabled(100)) {
                    mkv.log.add(100,
                            "PSH:ERROR {" + e.getMessage() + "} name {" + name +
                                 "} value {" + value + "}");
                }
            } catch (Throwable t) {
                if (mkv.isLogEnabled(100)) {
                    mkv.log.add(100,
                            "PSH:ERROR Exception in user-defined listener", t);
                }
            }
        } catch (Throwable t) {
            // Records that cannot be parsed are dropped without logging.
            return;
        }
    }

    @Override
    public void sendBytesWithOffset(int action, int offset, byte[] record) {
        // No offsets
    }

    @Override
    public void sendInt(String tag, int action) {
        // Action 1 subscribes and sends a snapshot, 2 unsubscribes, and 3 sends a snapshot without
        // subscribing.
        switch (action) {
            case 1:
                synchronized (this) {
                    subscribers.add(tag);
                }
                sendSnapshot(tag);
                break;
            case 2:
                synchronized (this) {
                    subscribers.remove(tag);
                }
                break;
            case 3:
                sendSnapshot(tag);
                break;
            default:
                break;
        }
    }
    
    @Override
    public void sendString(String tag) {
        // No text mode
    }
    
    private void publish(VariableRecord r, int action){
        synchronized (this) {
            if (subscribers.isEmpty()) return;
        }

        MkvConnection cs_conn = mkv.getPlatform().getConnectionManager().getCsConnection();
        if (cs_conn == null) return;
        
        try {
            // Serialized once and shared by every subscriber.
            byte[] record = r.serialize();
            Iterator<String> it;
            
            synchronized (this) {
                // Sends go to a copy, so subscribers can change while updates are being sent.
                it = new HashSet<>(subscribers).iterator(); // clone
            }

            while (it.hasNext()) {
                String dest = it.next();
                cs_conn.sendTableUpdate(
                        dest,
                        action,
                        0,
                        INIT_TAG,
                        record);
            }
        } catch (IOException e) {
            // Subscribers after the failing send get no update.
            cs_conn.onConnectionBroken(e);
        }
    }
    
    private void sendSnapshot(String dest) {
    	
        MkvConnection cs_conn = mkv.getPlatform().getConnectionManager().getCsConnection();
        if (cs_conn == null) return;
        
        try {
            ArrayList values = new ArrayList();
            // Records are serialized under the lock and sent outside it.
            synchronized (this) {
                Iterator it = records.values().iterator();
                while (it.hasNext()) {
                    byte[] sdata = ((VariableRecord)it.next()).serialize();
                    values.add(sdata);
                }
            }
            
            // begin of snapshot
            cs_conn.sendTableUpdate(
                    dest,
                    4,
                    1,
                    INIT_TAG,
                    null);

            for (int i = 0; i < values.size(); ++i) {
                cs_conn.sendTableUpdate(
                        dest,
                        1,
                        1,
                        INIT_TAG,
                        (byte[])values.get(i));
            }

            // end of snapshot
            cs_conn.sendTableUpdate(
                    dest,
                    5,
                    1,
                    INIT_TAG,
                    null);

            values.clear();
        } catch (IOException e) {
            cs_conn.onConnectionBroken(e);
        }
    }
    
    void logAll(MkvLog log) {
    	synchronized (this) {
    		// Unlike dumpAll, records are logged in no particular order.
    		Iterator it = records.values().iterator();
    		while (it.hasNext()) {
    			((VariableRecord)it.next()).logDirect(log);
    		}
		}
    }

}
