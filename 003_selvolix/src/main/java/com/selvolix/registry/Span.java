/*
 * Holds a mutable offset and length pair as package-private ints.
 */
package com.selvolix.registry;

class Span {
    Span(int offset, int length) {
        this.offset = offset;
        this.length = length;
    }
    
    int offset;
    int length;
}
