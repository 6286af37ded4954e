/*
 * Static helpers let each MkvObject sit on up to three lists at once, one per link pair
 * (previous/next, tail/head, right/left). Callers keep only a head reference and must store what
 * each add or remove returns, because the head changes. The clear methods unlink every element,
 * which the add assertions require before reuse.
 */
package com.selvolix.mkv;

/**
 * Maintains three independent intrusive doubly linked lists through the link
 * fields of {@link MkvObject}. New elements are pushed at the head.
 */
final class ObjectLinks {

    /**
     * The new element becomes the head. Its previous points to the old head and the old head's
     * next points back, so the head has a null next and walking previous goes from newest to
     * oldest. A null element returns the old head unchanged.
     */
    static final MkvObject addNext(MkvObject head, MkvObject o) {
        if (o == null) {
            return head;
        }
        assert o.next == null && o.previous == null;
        if (head != null) {
            o.previous = head;
            head.next = o;
        }
        return o;
    }

    static final MkvObject addTail(MkvObject head, MkvObject o) {
        if (o == null) {
            return head;
        }
        assert o.head == null && o.tail == null;
        if (head != null) {
            o.tail = head;
            head.head = o;
        }
        return o;
    }

    static final MkvObject addRight(MkvObject head, MkvObject o) {
        if (o == null) {
            return head;
        }
        assert o.left == null && o.right == null;
        if (head != null) {
            o.right = head;
            head.left = o;
        }
        return o;
    }

    /**
     * Returns o.previous when o was the head, otherwise the same head. A null element yields null
     * rather than the head. Example: for head C then B then A, removing B sets A.next to C and
     * C.previous to A.
     */
    static final MkvObject removeNext(MkvObject head, MkvObject o) {
        if (o == null) {
            return null;
        }
        if (o == head) {
            assert o.next == null;
            head = o.previous;
            if (head != null) {
                head.next = null;
            }
        } else {
            assert o.next != null;
            if (o.previous != null) o.previous.next = o.next;
            o.next.previous = o.previous;
        }
        o.previous = o.next = null;
        return head;
    }

    static final MkvObject removeTail(MkvObject head, MkvObject o) {
        if (o == null) {
            return null;
        }
        if (o == head) {
            assert o.head == null;
            head = o.tail;
            if (head != null) {
                head.head = null;
            }
        } else {
            assert o.head != null;
            if (o.tail != null) o.tail.head = o.head;
            o.head.tail = o.tail;
        }
        o.head = o.tail = null;
        return head;
    }

    static final MkvObject removeRight(MkvObject head, MkvObject o) {
        if (o == null) {
            return null;
        }
        if (o == head) {
            assert o.left == null;
            head = o.right;
            if (head != null) {
                head.left = null;
            }
        } else {
            assert o.left != null;
            if (o.right != null) o.right.left = o.left;
            o.left.right = o.right;
        }
        o.right = o.left = null;
        return head;
    }

    static final void clearNext(MkvObject head) {
        // The older neighbour is read before the links are nulled, since afterwards there would be
        // no way to reach the rest of the list.
        for (MkvObject o; head != null; head = o) {
            o = head.previous;
            head.previous = head.next = null;
        }
    }

    static final void clearTail(MkvObject head) {
        for (MkvObject o; head != null; head = o) {
            o = head.tail;
            head.tail = head.head = null;
        }
    }

    static final void clearRight(MkvObject head) {
        for (MkvObject o; head != null; head = o) {
            o = head.right;
            head.right = head.left = null;
        }
    }
}
