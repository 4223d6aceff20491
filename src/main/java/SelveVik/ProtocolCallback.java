/*
 * Declares nine callbacks for protocol events: entries and files reported, a status set and
 * cleared by index, text and names per index, data sends with flags, error messages, and raw block
 * writes at an offset.
 */
package SelveVik;

public interface ProtocolCallback {
    public void reportEntry(String varname, int rowcount, String schemaglob);

    public void reportFile(String filename, String timestamp, boolean useHints, long code, String schemaglob);

    public void setStatus(int index);

    public void setText(int node2, String fldname);

    public void setName(int index, String name);

    public void sendData(byte[] buffer, String varname, String filename, String protocol, boolean[] bindrecord);

    public void reportError(String msg);

    public void clearStatus(int index);

    public void writeBlock(int start, long offset, int length, byte[] buffer);
}
