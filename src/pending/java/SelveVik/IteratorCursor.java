package SelveVik;

import java.util.Iterator;

/**
 * Wraps an Iterator. getCurrent returns null until the first successful advance.
 */
class IteratorCursor implements KeyIterator {
    private Iterator iterator = null;
    private Object current = null;

    IteratorCursor(Iterator iterator) {
        this.iterator = iterator;
    }

    @Override
    public boolean advance() {
        // Once the iterator is exhausted, current keeps the last element.
        if (!iterator.hasNext()) {
            return false;
        }
        current = iterator.next();
        return true;
    }

    @Override
    public Object getCurrent() {
        return current;
    }
}
