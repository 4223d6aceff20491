package SelveVik;

/**
 * Receives status reports.
 */
public interface StatusReporter2 extends TlsEventListener {

    /**
     * Add a foreign key
     */
    public void addForeignKey(String field, String type, String[] scope, String[] comment);

    /**
     * Add column names and values
     */
    public void addColumnNames(String[] fieldNames, String[] values);

    /**
     * Add a message
     */
    public void addMessage(int index, String msg);

    /**
     * Add a named value
     */
    public void addNamedValue(String field, int index, String value);

    /**
     * Set a message
     */
    public void setMessage(int index, String message);

    /**
     * Set the code
     */
    public void setCode(int code);

    /**
     * Report an error
     */
    public void reportError(int index, String message);

    /**
     * Set the value of a given parameter
     */
    public void setProperty(String parameter, String value);

    /**
     * Set flags for a label
     */
    public void setFlags(String label, boolean[] value);

    /**
     * Add a table entry
     */
    public void addTableEntry(String name, String columnName, String value, String value1, String value2, boolean ascending);

    /**
     * Set a named value
     */
    public void setNamedValue(String field, int index, String value);

    /**
     * Add details to the message
     */
    public void addDetail(int index, String cursor, String message);

    /**
     * Clear a code
     */
    public void clearCode(int index);

    /**
     * Write a block of data
     */
    public void writeBlock(int index, long timestamp, int dataSize, byte[] bytes);

}
