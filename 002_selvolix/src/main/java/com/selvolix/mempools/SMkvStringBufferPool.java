/*
 * Keeps a per-thread stack of MkvUnicodeBuffer objects tied to one Mkv, seeded with 16 buffers on
 * a thread's first use. pop resets and returns the top buffer, or creates a new one built the same
 * way when the stack is empty. push adds without any size limit.
 */
package com.selvolix.mempools;

import com.selvolix.mkv.Mkv;
import com.selvolix.utils.MkvUnicodeBuffer;

import java.util.ArrayList;

public class SMkvStringBufferPool {

    private final int NUM = 16;

    private final Mkv mkv;

    public SMkvStringBufferPool(Mkv mkv) {
        this.mkv = mkv;
    }

    /**
     * initialValue runs on a thread's first get, which comes after the constructor has set mkv, so
     * the seeded buffers see the final mkv.
     */
    private ThreadLocal pool = new ThreadLocal() {

        protected synchronized Object initialValue() {
            ArrayList res = new ArrayList(2 * NUM);
            for (int i = NUM - 1; i >= 0; i--) {
                res.add(new MkvUnicodeBuffer(64, mkv));
            }
            return res;
        }
    };

    private ArrayList getPool() {
        return (ArrayList) pool.get();
    }

    public final MkvUnicodeBuffer pop() {
        ArrayList p = getPool();
        if (p.isEmpty()) {
            return new MkvUnicodeBuffer(64, mkv);
        } else {
            MkvUnicodeBuffer res = (MkvUnicodeBuffer) p.remove(p.size() - 1);
            res.reset();
            return res;
        }
    }

    public final void push(MkvUnicodeBuffer b) {
        // Rejecting null keeps every pooled entry usable by pop.
        if (b == null) {
            throw new NullPointerException();
        }
        getPool().add(b);
    }

}
