/*
 * Copy-on-write helpers for listener arrays: each call returns either a fresh array or the input
 * unchanged, and callers must store the returned reference.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.events.MkvChainListener;

final class MkvChainListenerArray {

    /**
     * A null or empty input yields a one-element array; if elem is already present by identity,
     * the original array is returned.
     */
    static MkvChainListener[] append(MkvChainListener[] array, MkvChainListener elem) {
        int size = array != null ? array.length : 0;
        if (size <= 0) {
            return new MkvChainListener[]{elem};
        }
        MkvChainListener[] nc = new MkvChainListener[size + 1];
        for (int i = (size - 1); i >= 0; i--) {
            MkvChainListener l = array[i];

            if (l == elem) {
                // just check, mutual exclusion is assumed
                return array;
            }
            nc[i] = l;
        }
        nc[size] = elem;
        return nc;
    }

    /**
     * Returns null when nothing would remain, and the original array when elem is absent; every
     * identical entry is removed.
     */
    static MkvChainListener[] remove(MkvChainListener[] array, MkvChainListener elem) {
        int size = array != null ? array.length : 0;
        boolean found = false;
        if (size <= 0) {
            return null;
        }
        if (size == 1) {
            if (array[0] == elem) {
                return null;
            } else {
                return array;
            }
        }
        MkvChainListener[] nc = new MkvChainListener[size - 1];
        int j = 0;
        for (int i = 0; i < size; i++) {
            MkvChainListener l = array[i];

            if (l == elem) {
                found = true;
            } else if (j < size - 1) {
                nc[j++] = l;
            }
        }
        if (found == true) {
            return nc;
        }

        return array;
    }
}
