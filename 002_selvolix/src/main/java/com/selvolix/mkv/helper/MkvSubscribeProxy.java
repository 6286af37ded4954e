/*
 * Copies field values from an MkvSupply into a plain Java object of class c, using one
 * MkvSupplyProxy per MkvType that MkvSupplyFactory builds on first use and that stays in mappers
 * afterwards. The field selection given at construction (a name map, a name array, or neither)
 * decides which factory overload builds each wrapper, and the map wins over the array. Every
 * update overload funnels into the MkvType one.
 */
package com.selvolix.mkv.helper;

import com.selvolix.mkv.MkvRecord;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.MkvType;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvTypeNotFoundException;
import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@Keep
@KeepPublicClassMemberNames
public class MkvSubscribeProxy {

    private final Class<?> c;

    private final String[] fields;
    private final Map map_fields;

    private final java.util.HashMap mappers = new java.util.HashMap();

    public MkvSubscribeProxy(Class<?> c) {
        super();
        this.c = c;
        this.fields = null;
        this.map_fields = null;
    }

    public MkvSubscribeProxy(Class<?> c, String[] fields) {
        super();
        this.c = c;
        this.fields = (String[]) fields.clone();
        this.map_fields = null;
    }

    /**
     * Shares the fields array and map_fields of s instead of copying them, while mappers starts
     * empty, so wrappers are built again per type.
     */
    MkvSubscribeProxy(MkvSubscribeProxy s) {
        super();
        this.c = s.c;
        this.fields = s.fields;
        this.map_fields = s.map_fields;
    }

    /**
     * Each key and value must be a String or the cast throws ClassCastException, and a null map
     * throws NullPointerException at fields.size().
     */
    public MkvSubscribeProxy(Class c, Map fields) {
        super();
        this.c = c;
        this.fields = null;
        this.map_fields = new HashMap(fields.size());
        Iterator it = fields.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            String key = (String) e.getKey();
            String val = (String) e.getValue();
            map_fields.put(key, val);
        }
    }

    public static MkvSubscribeProxy synchronizedMkvSubscribeProxy(MkvSubscribeProxy s) {
        return new __synchronizedMkvSubscribeProxy(s);
    }

    public void update(MkvRecord rec, Object obj)
            throws MkvException {
        // Reads the record's current supply, so a null rec throws NullPointerException here,
        // before the overload's own null check.
        update(rec, rec.getSupply(), obj);
    }

    public void update(final MkvRecord rec, final MkvSupply sup, Object obj)
            throws MkvException {

        if ((rec == null) || (sup == null) || (obj == null)) throw new NullPointerException();
        if (rec.getMkvType() == null) throw new MkvTypeNotFoundException("Record type ["+rec.getType()+"] not yet published");

        update(rec.getMkvType(), sup, obj);
    }

    public void update(MkvType t, final MkvSupply sup, Object obj)
            throws MkvException {

        if ((t == null) || (sup == null) || (obj == null)) throw new NullPointerException();
        MkvSupplyProxy wrap = (MkvSupplyProxy) mappers.get(t);
        if (wrap == null) {
            if (map_fields != null) {
                wrap = MkvSupplyFactory.create(t, c, map_fields);
            } else if (fields != null) {
                wrap = MkvSupplyFactory.create(t, c, fields);
            } else {
                wrap = MkvSupplyFactory.create(t, c);
            }
            mappers.put(t, wrap);
        }

        // The cached wrapper is reused across calls, so each call binds obj, applies the supply,
        // then resets it; if set or update throws, reset is not reached.
        wrap.set(obj);
        wrap.update(sup);
        wrap.reset();

    }

}
