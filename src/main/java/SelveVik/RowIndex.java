package SelveVik;

/**
 * Row index with push, seek (position on the rows matching a key row), peek, row count and reset;
 * peek returns a row without removing it.
 */
interface RowIndex {
    void push(ElementList row) throws Exception;

    void seek(ElementList row) throws Exception;

    ElementList peek();

    int getRowCount();

    void reset();
}
