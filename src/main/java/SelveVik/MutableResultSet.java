package SelveVik;

import java.util.List;

/**
 * Extends ResultRowCursor with methods to set the content of the result set directly.
 * <BR><BR>
 * @see ResultRowCursor
 */
public interface MutableResultSet extends ResultRowCursor{

    /**
     * Pass in the column definition for this data stream.
     * 
     * @param columns the columns that the "data stream" will contain.
     */
    void setColumns(ColumnDescriptor[] columns);

    /**
     * Pass in the row data for this mutable result set.
     * 
     * @param rows the rows that the "data stream" will contain.
     */
    void setRows(List<ElementList> rows);

    /**
     * Returns whether rows remain after the cursor position.
     */
    boolean hasMore();

    /**
     * Reset the position of the cursor.
     */
    void reset();
    
}
