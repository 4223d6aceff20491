package cdata.jdbc.xbase;

/**
 * What the driver's SQLExceptions expose about their chained error records.
 */
public interface IDriverSQLException {
    /**
     * Whether any error record came from the named source.
     */
    public boolean containsErrorSource(String errorSource);

    /**
     * The error code of the first record from the named source.
     */
    public int getErrorCodeFromSource(String errorSource);

    public boolean containsErrorCode(int errorCode);

    public String findErrorProperty(String propertyId);

    /**
     * All error records as text.
     */
    public String formatErrorRecords();

    /**
     * Walks the error records, calling exceptionInfo and nextRecordFromTop on the given object.
     */
    public void visit(Object visitStream) throws Exception;
}
