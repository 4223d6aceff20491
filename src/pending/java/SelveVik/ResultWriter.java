package SelveVik;

/**
 * Receives entries, records, changes and log messages by name, with the int and String arguments
 * described by each implementation.
 */
interface ResultWriter {

    boolean isOpen();

    String getName();

    void logMessage(int arg0, String arg1);

    void writeEntry(String arg0, int arg1, String arg2, String arg3, String arg4);

    /**
     * The byte and boolean arrays travel with the long and int values of the same call.
     */
    void writeBinaryEntry(String arg0, int arg1, String arg2, String arg3, String arg4, long arg5, int arg6, byte[] arg7, boolean[] arg8);

    void writeListEntry(String arg0, int arg1, String arg2, String arg3, String arg4, String[] arg5);

    void writeColumnEntry(String arg0, TableColumnInfo arg1);

    void writeEntryWithType(String arg0, int arg1, String arg2, String arg3, String arg4, String arg5);

    void writeRecord(String arg0, int arg1, String arg2, String arg3, String arg4);

    void writeRecordWithType(String arg0, int arg1, String arg2, String arg3, String arg4, String arg5);

    void writeChange(String arg0, int arg1, String arg2, String arg3, String arg4, String arg5);

    void writeCheck(String arg0, int arg1, String arg2, String arg3, String arg4);

    void writeDelete(String arg0, int arg1, String arg2, String arg3, String arg4);

    void writeIndex(String arg0, int arg1, String arg2, String arg3);

    void writeSimpleEntry(String arg0, int arg1, String arg2, String arg3);

    void writeExport(String arg0, int arg1, String arg2, String arg3, String arg4);

    void writeDeleteWithType(String arg0, int arg1, String arg2, String arg3, String arg4, String arg5);

    void writeImport(String arg0, int arg1, String arg2, String arg3, String arg4);
}
