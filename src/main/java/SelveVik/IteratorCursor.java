/*
 * Wraps a plain Iterator as a KeyIterator: advance moves to the next element and keeps it for
 * getCurrent. At the end, next returns the last element again, or null, instead of throwing.
 */
package SelveVik;

import java.util.Iterator;

class IteratorCursor implements KeyIterator {
    private Iterator iterator = null;
    private Object current = null;

    IteratorCursor(Iterator iterator) {
        this.iterator = iterator;
    }

    public boolean advance() {
        if (!iterator.hasNext()) {
            return false;
        }
        current = iterator.next();
        return true;
    }

    public Object getCurrent() {
        return current;
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public Object next() {
        advance();
        return current;
    }
}
