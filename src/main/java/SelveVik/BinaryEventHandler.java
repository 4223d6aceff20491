package SelveVik;

/**
 * Callback interface for a class that receives a binary stream of data and
 * writes it into its own result structure.
 */
public interface BinaryEventHandler extends TlsEventListener {

    /**
     * Called when the data in the most recently written cell is empty.  This
     * does not include strings of length 0, which should be written using a
     * call to writeNamedString.
     * <p>
     * @param columnNumber The column number that is being written.
     */
    public void writeEmpty(int columnNumber);

    /**
     * Called whenever the system wishes to log an informational message to the client.
     * @param flags     The flags associated with the information.
     * @param message   The message
     */
    public void logMessage(int flags, String message);

    /**
     * Called when the system needs to write a string to the ResultSet.
     *
     * @param columnNumber The column number that is being written.
     * @param columnName   The name of the column being written.
     * @param data         The data value to write.
     */
    public void writeNamedString(int columnNumber, String columnName, String data);

    /**
     * Called when the system needs to write a decimal value to the ResultSet.
     *
     * @param columnNumber  The column number that is being written.
     * @param mantissa_high The high part of the mantissa.
     * @param mantissa      The low part of the mantissa.
     * @param decimalplaces The number of decimal places.
     */
    public void writeDecimal(int columnNumber, long mantissa_high, long mantissa, int decimalplaces);

    /**
     * Called when the system needs to write a "flag" for a column.
     * @param columnNumber  The column number that is being written.
     */
    public void writeFlag(int columnNumber);

    /**
     * write a binary value to this binary result handler to the data block.
     * @param columnNumber  The column number that is being written.
     * @param streamId  The id of the stream the data belongs to.
     * @param byteCount The number of bytes to be written.
     * @param data      The data to write. The array must have at least byteCount bytes.
     */
    public void writeBinary(int columnNumber, long streamId, int byteCount, byte[] data);

}
