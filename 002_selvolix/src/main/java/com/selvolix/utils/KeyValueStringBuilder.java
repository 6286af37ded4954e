/*
 * Joins parallel arrays into "k=v" pairs separated by commas, so keys {a, b} and values {1, 2}
 * give "a=1,b=2". Extra entries in the longer array are ignored, and null values give "".
 */
package com.selvolix.utils;

public class KeyValueStringBuilder {
    
    public static String build(String[] keys, String[] values) {
        String res = "";
        if (values ==null) {
            return res;
        }
        int count = Math.min(keys.length, values.length);
        for (int i=0;i<count;i++) {
            res +=keys[i] + '=' + values[i] + (count-1 == i ? "" : ",");
        }
        return res;
    }
}
