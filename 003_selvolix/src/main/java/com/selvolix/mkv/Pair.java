package com.selvolix.mkv;

/**
 * The Pair class is a typed pair/binary tuple: it contains two fields
 * of type T and Q.
 */
class Pair<T,Q> {
    /**
     * Mutable fields with no equals or hashCode, so pairs compare by identity.
     */
    T first;
    Q second;

    Pair(T fst, Q snd) {
        this.first = fst;
        this.second = snd;
    }
}
