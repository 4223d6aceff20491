/*
 * Callbacks a server uses to report coded errors, warnings and info messages, flag lines, entries
 * and data blocks, on top of the inherited TLS events.
 */
package SelveVik;

public interface ServerEventListener extends TlsEventListener
{
    public void logError( int errorCode, String message ) ;
    public void logWarning( int errorCode, String message ) ;
    public void logInfo( int errorCode, String message ) ;
    public void reportFlags( String line, boolean[] flags ) ;
    public void reportEntry( String alias, String path, String vDir,
        String target, String matchType, boolean create ) ;
    public void reportBlock( int blockType, long blockId,
        int blockGen, byte[] data ) ;
}
