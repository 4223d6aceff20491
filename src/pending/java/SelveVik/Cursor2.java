package SelveVik;

/**
 * Row container with push, remove, peek and clear; peek returns a row without removing it.
 */
interface Cursor2 {
    void push(ElementList row) throws Exception;

    void remove(ElementList row) throws Exception;

    ElementList peek();

    int size();

    void clear();
}
