/*
 * Wraps a record's supply and hides the last five field indexes of its type, so readers see only
 * the data fields. setBackingStorage must be called first to choose the record. Any index at or
 * above the cutoff reads as unset or throws.
 */
package com.selvolix.mkv.messagequeue;

import com.selvolix.mkv.MkvRecord;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.exceptions.MkvException;

class SupplyFilter implements MkvSupply {    
    private MkvSupply sup;
    private int numfields;
    void setBackingStorage(MkvRecord  record){
        this.sup = record.getSupply();
        // Cutoff index: a type of 12 fields exposes indexes 0 to 6.
        numfields = record.getMkvType().size() - 5;
    }
    public int firstIndex() {
        int res = sup.firstIndex();
        // If the first set field is in the hidden range, no visible field is set.
        if (res >= numfields){
            return -1;
        }
        return res;
    }

    public CharSequence getCharSequence(int idx) throws MkvException {
        if (idx >= numfields){
            throw new MkvException("Field not set");
        }
        return sup.getCharSequence(idx);
    }

    public double getDouble(int idx) throws MkvException {
        if (idx >= numfields){
            throw new MkvException("Field not set");
        }
        return sup.getDouble(idx);
    }

    public int getInt(int idx) throws MkvException {
        if (idx >= numfields){
            throw new MkvException("Field not set");
        }       
        return sup.getInt(idx);
    }

    public Object getObject(int idx) throws MkvException {
        if (idx >= numfields){
            throw new MkvException("Field not set");
        }        
        return sup.getObject(idx);
    }

    public String getString(int idx) throws MkvException {
        if (idx >= numfields){
            throw new MkvException("Field not set");
        }       
        return sup.getString(idx);
    }

    public MkvFieldType getType(int idx) throws MkvException {
        if (idx >= numfields){
            throw new MkvException("Out of Bounds");
        }
        return sup.getType(idx);
    }

    public boolean isSet(int idx) {
        if (idx >= numfields){
            return false;
        }        
        return sup.isSet(idx);
    }

    public int lastIndex() {
        // Scans downward from the last visible index instead of using the wrapped lastIndex, which
        // could land on a hidden field.
        for (int i = numfields-1; i >= 0; i--) {
            if (sup.isSet(i)){
                return i;
            }
        }
        return -1;
    }

    public int nextIndex(int idx) {
        int res = sup.nextIndex(idx);
        // Once iteration passes into the hidden fields, it ends with -1.
        if (res >= numfields){
            return -1;
        }
        return res;
    }

}
