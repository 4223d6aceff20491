package SelveVik;

/**
 * The rowFactory class is a helper class that provides factory methods for 
 * rows.
 */
public class RowFactory {
    /**
     * Creates a new row that can be used to write row data into.
     * @return a writable row
     */
    public static ResultRow createWriter() {
        Attribute item = new Attribute();
        RssItemWrapper row = new RssItemWrapper(item);
        // The row must be marked writable before callers can write data into it.
        row.setWritable(true);
        return row;
    }
    
}
