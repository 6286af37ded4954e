/*
 * Holds the current values of one record laid out by an MkvType in three typed caches (strings and
 * matrices, doubles, and ints for INT/DATE/TIME), each indexed by the per-kind slot from
 * getFieldTypeIndex, plus the valid_fields bitmask marking which field indices hold a value.
 * Values arrive from a byte stream (setValues_subscriber), from parallel field/value arrays or
 * from another supply (setValues_publisher). Each writer stores new values, marks them valid and
 * reports which fields actually changed through a mask. serialize writes masked fields back out in
 * the layout the stream reader expects, and the getters check isSet and type compatibility before
 * reading a slot. Caches are allocated lazily on the first write of each kind and released by
 * unsetValues or clearCache.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvInvalidSupplyException;
import com.selvolix.mkv.helper.MkvSupplyUtils;
import com.selvolix.utils.Bits;
import com.selvolix.utils.InputByteBuffer;
import com.selvolix.utils.MkvUnicodeBuffer;
import com.selvolix.utils.OutputByteBuffer;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/**
 * Values are addressed by field index, a slot within the right cache is found through Type, and
 * validity is tracked separately from the caches.
 */
final class MkvSupply_Impl implements MkvSupplyCache {
    /**
     * Record layout: field count, the type of each field, its slot within its kind's cache, slot
     * counts per kind and the mask size.
     */
    private MkvType Type ;
    /**
     * One slot per INT, DATE or TIME field; null until the first such value is stored.
     */
    private int[] intCache ;
    /**
     * One slot per REAL field; null until the first such value is stored.
     */
    private double[] doubleCache ;
    /**
     * Slots for STR fields and for matrix fields, whose parsed bytes are also kept in
     * MkvUnicodeBuffers; a slot stays null until its field is first written.
     */
    private MkvUnicodeBuffer[] stringCache ;
    /**
     * Bit i set means field i holds a value; null until the first write, then sized by
     * Type.masksize().
     */
    private int[] valid_fields ;
    /**
     * Passed to every new MkvUnicodeBuffer and used to reach the matrix parser.
     */
    private final Mkv mkv;
  
    /**
     * A supply with no mask yet, or a null argument, yields false without consulting Bits.
     */
    public boolean contains(int[] mask) {
        if ((valid_fields == null) || (mask == null)) {
            return false;
        } else {
            return Bits.contains(valid_fields, mask);
        }
    }
    
    /**
     * Same null handling as contains, but tests the masks with Bits.and_test.
     */
    public boolean filter(int[] mask) {
        if ((valid_fields == null) || (mask == null)) {
            return false;
        } else {
            return Bits.and_test(valid_fields, mask);
        }
    }
    
    /**
     * Counts every field of the type, set or not.
     */
    public int size() {
        return Type.size();
    }
    
    /**
     * Zero before the first write and after clearCache.
     */
    public int cntValidFields() {
        if (valid_fields != null) {
            return Bits.cntbitset(valid_fields);
        } else {
            return 0;
        }
    }
    
    /**
     * Caches and mask start null and are allocated by the first write of each kind.
     */
    MkvSupply_Impl(MkvType type, Mkv mkv) {
        Type = type ;
        this.mkv = mkv;
    }
    
    /** Clones the supply.
     */
    @Override
    public Object clone() {
        // Arrays are cloned and each string buffer copied, so later writes to the clone never
        // alter this supply; null string slots stay null.
        MkvSupply_Impl res = new MkvSupply_Impl(Type, mkv);
        if (valid_fields != null) {
            res.valid_fields = valid_fields.clone();
        }
        res.Type = Type ;
        
        if (intCache != null) {
            res.intCache = intCache.clone();
        }
        if (doubleCache != null) {
            res.doubleCache = doubleCache.clone();
        }
        if (stringCache != null) {
            res.stringCache = new MkvUnicodeBuffer[stringCache.length];
            for (int i=stringCache.length-1; i>=0; --i) {
                MkvUnicodeBuffer s = stringCache[i];
                if (s!=null) {
                    res.stringCache[i] = new MkvUnicodeBuffer(s);
                }
            }
        }
        return res;
    }
    
    // cache type: 0 = strings (and matrices), 1 = reals, 2 = ints/dates/times
    private final void allocCache(int type) {
        // getTypeNum gives the slot count for this kind; zero means the type has no such fields,
        // so the cache stays null. An existing cache is never replaced, and codes other than 0, 1
        // and 2 do nothing.
        int num = Type.getTypeNum(type) ;
        if (num == 0) {
            return ;
        }
        switch (type) {
            case 0:
                if (stringCache==null) {
                    stringCache = new MkvUnicodeBuffer[num] ;
                }
                break ;
            case 1:
                if (doubleCache==null) {
                    doubleCache = new double[num] ;
                }
                break ;
            case 2:
                if (intCache==null) {
                    intCache = new int[num] ;
                }
                break ;
        }
    }
    
    /**
     * Returns the string slot for field idx, creating the cache and a buffer of initial capacity
     * size if needed; an existing buffer is returned as is whatever its size, and the caller
     * overwrites its contents.
     */
    private final MkvUnicodeBuffer allocString(int idx, int size) {
        if (stringCache == null) {
            allocCache(0);
        }
        MkvUnicodeBuffer sb = stringCache[Type.getFieldTypeIndex(idx)];
        
        if (sb == null) {
            sb = new MkvUnicodeBuffer(size, mkv);
            stringCache[Type.getFieldTypeIndex(idx)] = sb;
        }
        
        return sb;
    }
    
    
    /**
     * Codes match allocCache; an unknown code leaves every cache in place.
     */
    private final void deallocCache(int type) {
        switch (type) {
            case 0:
                stringCache = null ;
                break ;
            case 1:
                doubleCache = null ;
                break ;
            case 2:
                intCache = null ;
                break ;
        }
    }
    
    /**
     * Drops the type as well as all values and the mask, so cntValidFields, firstIndex and isSet
     * then report nothing set.
     */
    public void clearCache() {
        Type = null ;
        stringCache = null ;
        doubleCache = null ;
        intCache = null ;
        valid_fields = null ;
    }
    
    /**
     * All bits start clear.
     */
    private final void allocFieldmask() {
        valid_fields = new int[Type.masksize()] ;
    }
    
    /**
     * Clears the bits of mask from valid_fields, then frees storage no longer needed. Example:
     * field 0 STR and field 1 REAL both valid, mask {1}: valid becomes {0}, no REAL field remains
     * valid, so doubleCache is dropped while stringCache is kept.
     */
    public void unsetValues(int[] mask) {
        if ((valid_fields == null) || (mask == null) || Bits.isEmpty(mask)) {
            return ;
        }
        
        // negation and (equal to and not)
        Bits.notAnd(mask, valid_fields) ;
        
        // With no field left the whole state, type included, is reset instead of trimming each
        // cache.
        if (Bits.isEmpty(valid_fields)) {
            this.clearCache() ;
            return ;
        } else {
            // Indexed like the cache codes 0/1/2; each entry starts true and is cleared when a
            // still-valid field of that kind is seen.
            boolean[] toRemove = new boolean[]{true, true, true} ;
            for (int i=Type.size()-1; i>=0; --i) {
                int ft = Type.getFieldType(i).intValue() ;
                // Only STR slots named in mask are released here; matrix buffers in the same cache
                // stay until the whole cache goes.
                if ((stringCache!=null) && (ft == MkvFieldType.STR_code) && 
                        Bits.isbitset(mask, i)) {
                    stringCache[Type.getFieldTypeIndex(i)] = null ;
                }
                // Matrix fields keep the string cache alive because their data lives there too.
                if (Bits.isbitset(valid_fields, i)) {
                    switch (ft) {
                        case MkvFieldType.STR_code:
                            toRemove[0] = false ;
                            break ;
                        case MkvFieldType.REAL_code:
                            toRemove[1] = false ;
                            break ;
                        case MkvFieldType.INT_code:
                        case MkvFieldType.DATE_code:
                        case MkvFieldType.TIME_code:
                            toRemove[2] = false ;
                            break ;
                        case MkvFieldType.M_STR_code:
                        case MkvFieldType.M_REAL_code:
                        case MkvFieldType.M_INT_code:
                        case MkvFieldType.M_DATE_code:
                        case MkvFieldType.M_TIME_code:
                            toRemove[0] = false ;
                            break ;
                    }
                }
            }
            // Frees each cache kind with no remaining valid field; its slots are reallocated fresh
            // on the next write of that kind.
            for (int i=2; i>=0; --i) {
                if (toRemove[i]) {
                    deallocCache(i) ;
                }
            }
        }
        
    }
    
    /**
     * Per-thread scratch buffer (initial capacity 256) used to read strings for comparison and to
     * consume unwanted matrices without touching the cache.
     */
    private final ThreadLocal tmp_str = new ThreadLocal() {
        @Override
        protected synchronized Object initialValue() {
            MkvUnicodeBuffer res = new MkvUnicodeBuffer(256, mkv);
            return res;
        }
    } ;
    
    /**
     * Reads one value per field set in mask, in ascending index order, from din. On return mask
     * holds only fields that were new or changed, and the count of those is returned; fields
     * outside a non-null sub_mask are consumed from the stream but dropped from mask.
     */
    public int setValues_subscriber(int[] mask, int[] sub_mask, 
            InputByteBuffer din) throws IOException {
        // Nothing is read and mask is left untouched.
        if ((mask == null) || (din == null)) {
            return 0 ;
        }
        if (valid_fields==null) {
            this.allocFieldmask() ;
        }
        // Start of the field data; matrix alignment is measured from here.
        int startpos = din.getPos() ;
        int len = Type.size() ;
        int cnt = 0 ;
        // Iteration ends when no further bit is set (-1) or the next bit lies beyond the type's
        // fields.
        for (int i=Bits.lowestBitSet(mask); (i<len)&&(i>=0); 
                i=Bits.nextset(mask, i)) {
            switch (Type.getFieldType(i).intValue()) {
                case MkvFieldType.STR_code :
                    // The wire length counts the terminator, so l is the payload length: a
                    // two-character string arrives as 3, giving l = 2, then two bytes and the
                    // terminator.
                    int l = din.readInt()-1 ;
                    if ((sub_mask!=null) && !Bits.isbitset(sub_mask, i)) {
                        Bits.unsetbit(mask, i) ;
                        --cnt;
                        // Skips the payload plus the terminator byte.
                        din.skip(l+1);
                        break;
                    }                    
                    // For a field already valid the new text goes to the scratch buffer first, so
                    // an unchanged value can be detected by setAndTest and removed from mask
                    // without losing the cached text.
                    if (Bits.isbitset(valid_fields, i)) {
                        MkvUnicodeBuffer tmp = (MkvUnicodeBuffer)tmp_str.get();
                        if (l > 0) {
                            din.readStringBytes(tmp, l);
                        } else {
                            tmp.reset();
                        }
                        if (!stringCache[Type.getFieldTypeIndex(i)].setAndTest
                                (tmp)) {
                            Bits.unsetbit(mask, i);
                            --cnt;
                        }
                    } else {
                        // A field not yet valid is read directly into its cache slot, with no
                        // comparison.
                        if (l > 0) {
                            din.readStringBytes(allocString(i, l), l);
                        } else {
                            allocString(i, 0).reset();
                        }
                    }
                    // skip the string terminator
                    din.readByte() ;
                    break ;
                case MkvFieldType.REAL_code :
                    if ((sub_mask!=null) && !Bits.isbitset(sub_mask, i)) {
                        Bits.unsetbit(mask, i) ;
                        --cnt;
                        din.skip(8);
                        break;
                    }                    
                    if (Bits.isbitset(valid_fields, i)) {
                        double r = din.readDouble();
                        // Exact comparison: a value equal to the cached one is dropped from mask,
                        // while a NaN never compares equal and so always counts as changed.
                        if (r == doubleCache[Type.getFieldTypeIndex(i)]) {
                            Bits.unsetbit(mask, i);
                            --cnt;
                        } else {
                            doubleCache[Type.getFieldTypeIndex(i)] = r ;
                        }
                    } else {
                        // The cache is only allocated on this path, since a field that is already
                        // valid implies its cache exists.
                        if (doubleCache==null) {
                            this.allocCache(1) ;
                        }
                        doubleCache[Type.getFieldTypeIndex(i)] = 
                                din.readDouble() ;
                    }
                    break ;
                case MkvFieldType.INT_code :
                case MkvFieldType.DATE_code :
                case MkvFieldType.TIME_code :
                    if ((sub_mask!=null) && !Bits.isbitset(sub_mask, i)) {
                        Bits.unsetbit(mask, i) ;
                        --cnt;
                        din.skip(4);
                        break;
                    }                    
                    if (Bits.isbitset(valid_fields, i)) {
                        int iv = din.readInt() ;
                        // Same unchanged-value test as for reals, on the 4-byte int.
                        if (iv == intCache[Type.getFieldTypeIndex(i)]) {
                            Bits.unsetbit(mask, i);
                            --cnt;
                        } else {
                            intCache[Type.getFieldTypeIndex(i)] = iv ;
                        }
                    } else {
                        if (intCache==null) {
                            this.allocCache(2) ;
                        }
                        intCache[Type.getFieldTypeIndex(i)] = 
                                din.readInt() ;
                    }
                    break ;
                case MkvFieldType.M_STR_code :
                case MkvFieldType.M_REAL_code :
                case MkvFieldType.M_INT_code :
                case MkvFieldType.M_DATE_code :
                case MkvFieldType.M_TIME_code :
                    // matrices are aligned to 8 bytes from the start of the fields
                    int pm = (din.getPos() - startpos)%8 ;
                    // Example: 13 bytes consumed since startpos gives pm = 5, so 3 bytes are
                    // skipped to reach offset 16.
                    if (pm != 0) {
                        din.skipBytes(8-pm) ;
                    }
                    if ((sub_mask!=null) && !Bits.isbitset(sub_mask, i)) {
                        Bits.unsetbit(mask, i) ;
                        --cnt;
                        // Parsing into the scratch buffer advances din past the matrix while
                        // storing nothing.
                        mkv.getMkvMatrix().parseMatrix(din,(MkvUnicodeBuffer)tmp_str.get());
                        break;
                    }                    
                    // Matrices are always stored and never compared, so they stay in mask as
                    // changed.
                    mkv.getMkvMatrix().parseMatrix(din, allocString(i, 0)) ;
                    break ;
            }
            // Counts every visited field; each removal branch already decremented, so dropped
            // fields net zero.
            ++cnt;
            
        }
        // Merges the remaining mask into valid_fields so newly read fields become valid; fields
        // removed by sub_mask that were not already valid stay unset.
        Bits.or(mask, valid_fields) ;
        return cnt ;
    }
    
    /**
     * fields[i] names the field index for values[i]; entries are processed from last to first.
     * Each new or changed field is marked in set_mask and valid_fields, and the count of those is
     * returned. Matrix field types match no case and are ignored.
     */
    public int setValues_publisher(int[] fields, Object[] values, 
            int[] set_mask) {
        if (valid_fields==null) {
            this.allocFieldmask() ;
        }
        int count = 0 ;
        int recidx, idx ;
        Object obj ;
        boolean res ;
        for (int i=fields.length-1; i>=0; --i) {
            res = false ;
            recidx = fields[i] ;
            obj = values[i] ;
            // Slot of this field within its kind's cache.
            idx = Type.getFieldTypeIndex(recidx) ;
            switch (Type.getFieldType(recidx).intValue()) {
                case MkvFieldType.STR_code :
                    CharSequence newStr = null;
                    if (stringCache==null) {
                        this.allocCache(0) ;
                    }
                    MkvUnicodeBuffer v = stringCache[idx] ;
                    // Any other object type leaves newStr null, and a null never overwrites or clears
                    // a cached string.
                    if (obj instanceof CharSequence) {
                        newStr = (CharSequence)obj ;
                    } else if (obj instanceof MkvValueStr) {
                        newStr = ((MkvValueStr)obj).getString() ;
                    }
                    
                    // The first string for a slot creates its buffer; afterwards setAndTest both
                    // stores the text and reports whether it differed.
                    if ((v==null) && (newStr!=null)) {
                        v = new MkvUnicodeBuffer(mkv);
                        v.set(newStr) ;
                        stringCache[idx] = v ;
                        res = true ;
                    } else if ((newStr != null) && v.setAndTest(newStr)) {
                        res = true ;
                    }
                    break ;
                case MkvFieldType.REAL_code :
                    double newReal = 0 ;
                    if (doubleCache==null) {
                        this.allocCache(1) ;
                    }
                    if (obj instanceof Double) {
                        newReal = ((Double)obj).doubleValue() ;
                    } else if (obj instanceof MkvValueReal) {
                        newReal = ((MkvValueReal)obj).getReal() ;
                    }
                    
                    // A field not yet valid counts as changed even when the value equals the
                    // slot's current content, so a first value of 0 still marks the field set.
                    if ((doubleCache[idx] != newReal) || 
                            !Bits.isbitset(valid_fields, recidx)) {
                        doubleCache[idx] = newReal ;
                        res = true ;
                    }
                    break ;
                case MkvFieldType.INT_code :
                    int newInt = 0 ;
                    // Any other value type, null included, stores 0.
                    if (obj instanceof Integer) {
                        newInt = ((Integer)obj).intValue() ;
                    } else if (obj instanceof MkvValueInt) {
                        newInt = ((MkvValueInt)obj).getInt() ;
                    }
                    
                    if (intCache==null) {
                        this.allocCache(2) ;
                    }
                    if ((intCache[idx] != newInt) || 
                            !Bits.isbitset(valid_fields, recidx)) {
                        intCache[idx] = newInt ;
                        res = true ;
                    }
                    break ;
                case MkvFieldType.DATE_code :
                    int newDate = 0 ;
                    if (obj instanceof Integer) {
                        newDate = ((Integer)obj).intValue() ;
                    } else if (obj instanceof MkvValueInt) {
                        newDate = ((MkvValueInt)obj).getInt() ;
                    } else if (obj instanceof Date) {
                        // A Date or Calendar is converted to the int form by
                        // MkvSupplyUtils.getMkvDate.
                        newDate = MkvSupplyUtils.getMkvDate((Date)obj) ;
                    } else if (obj instanceof Calendar) {
                        newDate = MkvSupplyUtils.getMkvDate((Calendar)obj) ;
                    }
                    
                    if (intCache==null) {
                        this.allocCache(2) ;
                    }
                    if ((intCache[idx] != newDate) || 
                            !Bits.isbitset(valid_fields, recidx)) {
                        intCache[idx] = newDate ;
                        res = true ;
                    }
                    break ;
                case MkvFieldType.TIME_code :
                    int newTime = 0 ;
                    if (obj instanceof Integer) {
                        newTime = ((Integer)obj).intValue() ;
                    } else if (obj instanceof MkvValueInt) {
                        newTime = ((MkvValueInt)obj).getInt() ;
                    } else if (obj instanceof Date) {
                        // A Date or Calendar is converted by MkvSupplyUtils.getMkvTime; any other
                        // value type stores 0.
                        newTime = MkvSupplyUtils.getMkvTime((Date)obj) ;
                    } else if (obj instanceof Calendar) {
                        newTime = MkvSupplyUtils.getMkvTime((Calendar)obj) ;
                    } else {
                        newTime = 0 ;
                    }
                    
                    if (intCache==null) {
                        this.allocCache(2) ;
                    }
                    if ((intCache[idx] != newTime) || 
                            !Bits.isbitset(valid_fields, recidx)) {
                        intCache[idx] = newTime ;
                        res = true ;
                    }
                    break ;
            }
            // Only new or changed fields are reported and marked valid; unchanged ones leave
            // set_mask as it was.
            if (res) {
                count++ ;
                Bits.setbit(set_mask, recidx) ;
                Bits.setbit(valid_fields, recidx) ;
            }
        }
        
        return count ;
    }
    
    /**
     * Copies every field set in sup into this supply using the same change test as the array form,
     * marking changed fields in set_mask and valid_fields and returning their count.
     */
    public int setValues_publisher(MkvSupply sup, int[] set_mask) 
            throws MkvInvalidSupplyException {
        if (valid_fields==null) {
            this.allocFieldmask() ;
        }
        int count = 0 ;
        int recidx, idx ;
        try {
            for (recidx = sup.firstIndex(); recidx>=0; 
                    recidx = sup.nextIndex(recidx)) {
                boolean res = false ;
                // Field indices from sup are interpreted through this supply's Type, so both must
                // share one layout.
                switch (Type.getFieldType(recidx).intValue()) {
                    case MkvFieldType.STR_code :
                        if (stringCache==null) {
                            this.allocCache(0) ;
                        }
                        idx = Type.getFieldTypeIndex(recidx) ;
                        MkvUnicodeBuffer v = stringCache[idx] ;
                        CharSequence newStr = sup.getCharSequence(recidx) ;
                        
                        if ((v==null) && (newStr!=null)) {
                            v = new MkvUnicodeBuffer(mkv);
                            v.set(newStr) ;
                            stringCache[idx] = v ;
                            res = true ;
                        } else if ((newStr != null) && v.setAndTest(newStr)) {
                            res = true ;
                        }
                        break ;
                    case MkvFieldType.REAL_code :
                        if (doubleCache==null) {
                            this.allocCache(1) ;
                        }
                        idx = Type.getFieldTypeIndex(recidx) ;
                        double newReal = sup.getDouble(recidx) ;
                        
                        if ((doubleCache[idx] != newReal) || 
                                !Bits.isbitset(valid_fields, recidx)) {
                            doubleCache[idx] = newReal ;
                            res = true ;
                        }
                        break ;
                    case MkvFieldType.INT_code :
                    case MkvFieldType.DATE_code :
                    case MkvFieldType.TIME_code :
                        if (intCache==null) {
                            this.allocCache(2) ;
                        }
                        idx = Type.getFieldTypeIndex(recidx) ;
                        int newInt = sup.getInt(recidx) ;
                        
                        if ((intCache[idx] != newInt) || 
                                !Bits.isbitset(valid_fields, recidx)) {
                            intCache[idx] = newInt ;
                            res = true ;
                        }
                        break ;
                    case MkvFieldType.M_STR_code :
                    case MkvFieldType.M_REAL_code :
                    case MkvFieldType.M_INT_code :
                    case MkvFieldType.M_DATE_code :
                    case MkvFieldType.M_TIME_code :
                        // Fields handled before the matrix keep their new values and remain marked
                        // in set_mask.
                        throw new MkvInvalidSupplyException(
                                "Matrices not yet supported");
                }
                if (res) {
                    count++ ;
                    Bits.setbit(set_mask, recidx) ;
                    Bits.setbit(valid_fields, recidx) ;
                }
            }
        } catch (MkvException e) {
            // A getter failure on sup is rethrown wrapped; earlier fields stay updated.
            throw new MkvInvalidSupplyException("Malformed supply", e) ;
        }
        
        return count ;
    }
    
    /**
     * Writes the fields of mask that hold values, in ascending index order, in the layout
     * setValues_subscriber reads. A field that would push bb past maxSize is removed from mask and
     * counted, while later smaller fields may still fit; the number skipped is returned.
     */
    public int serialize(OutputByteBuffer bb, int[] mask, int maxSize) 
            throws MkvException {
        MkvUnicodeBuffer s ;
        // Restricts mask to fields that hold a value, so unset fields are neither written nor
        // counted as skipped.
        Bits.and(valid_fields, mask) ;
        int skippedFields = 0;
        for (int i=Bits.lowestBitSet(mask);i>=0; 
        i=Bits.nextset(mask, i)) {
            switch (Type.getFieldType(i).intValue()) {
                case MkvFieldType.STR_code :
                    s = stringCache[Type.getFieldTypeIndex(i)] ;
                    // Needs 4 length bytes, the payload and a terminator: at size 10 with a 5-byte
                    // string, 10 + 4 + 5 + 1 = 20 fits a maxSize of 20.
                    if (bb.size() + 4 + s.byteArrayLength() + 1 > maxSize) {
                        Bits.unsetbit(mask, i);
                        skippedFields += 1;
                    } else {
                        // The length includes the terminator, matching the reader's readInt() - 1.
                        bb.writeInt(s.byteArrayLength()+1) ;
                        bb.writeCString(s);
                    }
                    break ;
                case MkvFieldType.REAL_code :
                    if (bb.size() + 8 > maxSize) {
                        Bits.unsetbit(mask, i);
                        skippedFields += 1;
                    }else{
                        bb.writeDouble(doubleCache[Type.getFieldTypeIndex(i)]);
                    }
                    break ;
                case MkvFieldType.INT_code :
                case MkvFieldType.DATE_code :
                case MkvFieldType.TIME_code :
                    if (bb.size() + 4 > maxSize) {
                        Bits.unsetbit(mask, i);
                        skippedFields += 1;
                    }else{
                        bb.writeInt(intCache[Type.getFieldTypeIndex(i)]);
                    }
                    break ;
                case MkvFieldType.M_STR_code :
                case MkvFieldType.M_REAL_code :
                case MkvFieldType.M_INT_code :
                case MkvFieldType.M_DATE_code :
                case MkvFieldType.M_TIME_code :
                    // Estimates the padded size by rounding bb.size() down to a multiple of 8 and
                    // adding 8: at size 13 this gives 16 plus the matrix length.
                    if (stringCache[Type.getFieldTypeIndex(i)].byteArrayLength() 
                    + (bb.size() / 8)*8 + 8 > maxSize) {
                        Bits.unsetbit(mask, i);
                        skippedFields += 1;
                    }else{
                        // pad to an 8 byte boundary before the matrix
                        int pm = bb.size()%8 ;
                        // Example: size 13 gives pm = 5, and the loop runs for j = 2, 1, 0,
                        // writing 3 zero bytes to reach 16.
                        if (pm != 0) {
                            for (int j=8-pm-1; j>=0; --j) {
                                bb.writeByte(0) ;
                            }
                        }
                        bb.writeBytes(stringCache[Type.getFieldTypeIndex(i)]);
                    }
                    break ;
            }
        }
        return skippedFields;
    }
    
    /**
     * -1 when no field is set, which ends index loops at once.
     */
    public int firstIndex() {
        if (valid_fields != null) {
            return Bits.lowestBitSet(valid_fields) ;
        }
        return -1 ;
    }
    
    public int lastIndex() {
        if (valid_fields != null) {
            return Bits.highestBitSet(valid_fields) ;
        }
        return -1 ;
    }
    
    /**
     * Returns -1 for no mask or an index outside the type, ending loops such as the one in
     * setValues_publisher.
     */
    public int nextIndex(int idx) {
        if ((valid_fields != null) && (idx>=0) && (idx<Type.size())) {
            return Bits.nextset(valid_fields, idx) ;
        }
        return -1 ;
    }
    
    public boolean isSet(int idx) {
        if ((valid_fields != null) && (idx>=0) && (idx<Type.size())) {
            return Bits.isbitset(valid_fields, idx) ;
        }
        return false ;
    }
    
    /**
     * Only the range is checked, so the type of an unset field can be read.
     */
    public MkvFieldType getType(int idx) throws MkvException {
        if ((idx>=0) && (idx<Type.size())) {
            return Type.getFieldType(idx) ;
        }
        throw new MkvException("Out of Bounds") ;
    }
    
    /**
     * Which field types count as INT-compatible is decided by MkvFieldType.isCompatible; the value
     * is read from the int cache slot.
     */
    public int getInt(int idx) throws MkvException {
        if (!isSet(idx)) {
            throw new MkvException("Field not set") ;
        }
        if (!Type.getFieldType(idx).isCompatible(MkvFieldType.INT)) {
            throw new MkvException("Wrong index") ;
        }
        return intCache[Type.getFieldTypeIndex(idx)] ;
    }
    
    public double getDouble(int idx) throws MkvException {
        if (!isSet(idx)) {
            throw new MkvException("Field not set") ;
        }
        if (!Type.getFieldType(idx).isCompatible(MkvFieldType.REAL)) {
            throw new MkvException("Wrong index") ;
        }
        return doubleCache[Type.getFieldTypeIndex(idx)] ;
    }
    
    /**
     * Returns the cached buffer itself, so later updates through setAndTest change what the caller
     * holds.
     */
    public CharSequence getCharSequence(int idx) throws MkvException {
        if (!isSet(idx)) {
            throw new MkvException("Field not set") ;
        }
        if (!Type.getFieldType(idx).isCompatible(MkvFieldType.STR)) {
            throw new MkvException("Wrong index") ;
        }
        return stringCache[Type.getFieldTypeIndex(idx)];
    }
    
    /**
     * Same live buffer as getCharSequence, exposed with its concrete type.
     */
    public MkvUnicodeBuffer getStringBuffer(int idx) throws MkvException{
        if (!isSet(idx)) {
            throw new MkvException("Field not set") ;
        }
        if (!Type.getFieldType(idx).isCompatible(MkvFieldType.STR)) {
            throw new MkvException("Wrong index") ;
        }
        return stringCache[Type.getFieldTypeIndex(idx)];
    }

    /**
     * Returns a String built from the buffer at call time, unaffected by later updates.
     */
    public String getString(int idx) throws MkvException {
        if (!isSet(idx)) {
            throw new MkvException("Field not set") ;
        }
        if (!Type.getFieldType(idx).isCompatible(MkvFieldType.STR)) {
            throw new MkvException("Wrong index") ;
        }
        return stringCache[Type.getFieldTypeIndex(idx)].toString() ;
    }
    
    /**
     * STR returns the live buffer, REAL a boxed Double and INT/DATE/TIME a boxed Integer; a set
     * matrix field matches no case and gives null.
     */
    public Object getObject(int idx) throws MkvException {
        if (!isSet(idx)) {
            throw new MkvException("Field not set") ;
        }
        switch (Type.getFieldType(idx).intValue()) {
            case MkvFieldType.STR_code :
                return stringCache[Type.getFieldTypeIndex(idx)] ;
            case MkvFieldType.REAL_code :
                return new Double (doubleCache[Type.getFieldTypeIndex(idx)]) ;
            case MkvFieldType.INT_code :
            case MkvFieldType.DATE_code :
            case MkvFieldType.TIME_code :
                return new Integer (intCache[Type.getFieldTypeIndex(idx)]) ;
        }
        return null ;
    }
    
    /**
     * Builds a one-line trace: the two flags, smask with one character per bit for fmask.length *
     * 32 bits, then cmask and fmask. After that each set field of sup appears as its name and
     * value, marked SENT when isSnap or ignoreChanged is true or its fmask bit is set. Example:
     * with both flags false and fmask bit 3 set, field 3 shows SENT.
     */
    public static String RTDBSupplyFieldsToString(MkvType type, MkvSupply sup, 
            boolean ignoreChanged, boolean isSnap, int[] cmask, int[] fmask) {
        StringBuffer sb = new StringBuffer() ;
        sb.append("icm=") ;
        sb.append((ignoreChanged ? '1' : '0')) ;
        sb.append(" snp=") ;
        sb.append((isSnap ? '1' : '0')) ;
        sb.append(" smask=") ;
        // The width of smask comes from fmask, so fmask is dereferenced even when sup is null.
        for (int i=0; i< (fmask.length*32); ++i) {
            if ((sup != null) && sup.isSet(i)) {
                sb.append('1') ;
            } else {
                sb.append('0') ;
            }
        }
        sb.append(" cmask=") ;
        sb.append(Bits.toString(cmask)) ;
        sb.append(" fmask=") ;
        sb.append(Bits.toString(fmask)) ;
        
        if (sup != null) {
            for (int i=sup.firstIndex(); i>=0; i=sup.nextIndex(i)) {
                boolean sent = false ;
                if (isSnap || ignoreChanged || Bits.isbitset(fmask, i)) {
                    sent = true;
                }
                sb.append(" {") ;
                sb.append(type.getFieldName(i)) ;
                sb.append(' ') ;
                try {
                    // A field whose value cannot be read shows nothing between the two spaces.
                    sb.append(String.valueOf(sup.getObject(i))) ;
                } catch (MkvException e) {
                    // do nothing
                }
                sb.append(' ') ;
                sb.append(sent ? "SENT" : "NOT SENT") ;
                sb.append('}') ;
            }
        }
        
        return sb.toString() ;
    }
    
}
