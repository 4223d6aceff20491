/*
 * Callback interface with two groups. The notify methods pass a numeric code with a message or
 * detail as status, warning or error. The send methods pass arguments, records, text, byte chunks,
 * or a blob with flags.
 */
package SelveVik;

public interface SshShellListener
{
    void notifyStatus(final int p0, final String p1);
    
    void notifyWarning(final int p0, final String p1);
    
    void notifyError(final int p0, final String p1);
    
    void notifyDetail(final int p0, final String p1, final String p2);
    
    void sendArgs(final String[] p0);
    
    void sendRecord(final String p0, final String p1, final String p2, final String[] p3, final boolean p4);
    
    void sendBlob(final byte[] p0, final String p1, final String p2, final String p3, final String p4, final String p5, final boolean[] p6);
    
    void sendText(final String p0);
    
    void sendBytes(final byte[] p0);
    
    void sendChunk(final byte[] p0);
}
