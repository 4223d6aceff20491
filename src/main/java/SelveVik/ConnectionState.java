/*
 * Mutable state record for one connection or file transfer, with public fields that callers read
 * and set directly, unchecked. It also keeps two private Vector queues, one of pending integer ids
 * and one of pending BinaryPacketBuffer requests. Callers feed them with addId or addRequest and
 * drain them from the front with firstId or firstRequest followed by removeFirstId or
 * removeFirstRequest. closeStreams releases the attached streams.
 */
package SelveVik;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

class ConnectionState
{
    public int type          = 0;
    public int subtype       = 0;
    public String name       = "";
    public String description= "";
    public byte[]     payload= null;
    public int priority      = 0;

    public long startTime    = 0;
    public long endTime      = 0;
    public long timeout      = 0;
    public long lastActivity = 0;
    public int sequence      = 0;
    public int maxRetries    = 0;

    public byte[]     challenge  = null;
    /**
     * When false, closeStreams still flushes and drops the streams but leaves them open.
     */
    public boolean    autoClose  = true;
    public boolean    requireAck = false;
    public boolean    secure     = false;

    public boolean enabled   = true;
    public boolean connected = false;
    public boolean closing   = false;
    public boolean ready     = false;
    public boolean paused    = false;
    public boolean active    = false;

    public int window        = 3;
    public long offset       = 0;
    public int bufferSize    = 8;

    public int limit         = 0;
    public int capacity      = 0;
    public int count         = 0;
    public long totalBytes   = 0;
    public long remaining    = 0;

    public String host       = "";
    public String path       = "";
    public String user       = "";
    public String password   = "";
    public String realm      = "";
    public String nonce      = "";

    public OutputStream output = null;
    public InputStream  input  = null;

    public byte[] sendBuffer   = null;
    public byte[] receiveBuffer= null;
    public byte[] key          = null;

    public CertificateLoader callback = null;

    public FileAttributes listener  = null;

    // The transfer settings SftpChannel.configureRequest copies from the channel.
    public String localName  = "";
    public boolean utf8      = false;
    public boolean overwrite = false;
    public boolean pipelineReads      = false;
    public boolean resumeTransfers    = false;
    public boolean preserveTimestamps = false;
    public boolean followLinks = false;
    public boolean forWrite  = false;
    public int maxVersion    = 3;
    public int chunkSize     = 0;
    public int linkType      = 1;
    public long startOffset  = 0;
    public long sentBytes    = 0;
    public byte[] buffer     = null;
    public Vector pathSegments = new Vector();

    public Vector entries    = new Vector();
    public ProviderException error    = null;

    /**
     * Integer ids in insertion order; adding the same id twice keeps both entries.
     */
    private Vector pendingIds;
    /**
     * Packets are placed by FileUtils.insertSorted rather than appended.
     */
    private Vector pendingRequests;

    ConnectionState()
    {
        pendingIds = new Vector( );
        pendingRequests = new Vector();
    }

    public boolean containsId(
                            int       id)
    {
        // The int is boxed to an Integer and matched with equals, so ids compare by value.
        return pendingIds.contains(id);
    }

    public void addRequest( BinaryPacketBuffer pkt)
    {
        // Only the add and remove methods lock this object, so a firstRequest then
        // removeFirstRequest pair is two separate steps.
        synchronized( this) {
            FileUtils.insertSorted( pkt, pendingRequests);
        }
    }

    public BinaryPacketBuffer firstRequest()
    {
        // Reads the head without removing it; on an empty queue Vector.elementAt(0) throws
        // ArrayIndexOutOfBoundsException, so check requestCount first.
        return (BinaryPacketBuffer) pendingRequests.elementAt( 0);
    }

    public void removeFirstRequest()
    {
        synchronized( this) {
            pendingRequests.removeElementAt( 0);
        }
    }

    public int requestCount()
    {
        return pendingRequests.size();
    }

    public void addId(
                       int       id)
    {
        synchronized( this) {
            pendingIds.addElement( id);
        }
    }

    public int firstId()
    {
        // Same precondition as firstRequest: check idCount first, since an empty queue throws.
        return ((Integer) pendingIds.elementAt( 0)).intValue();
    }

    public void removeFirstId()
    {
        synchronized( this) {
            pendingIds.removeElementAt( 0);
        }
    }

    public int idCount()
    {
        return pendingIds.size();
    }

    public void closeStreams()
    {
        // Output is flushed before any close so buffered bytes get written. IOExceptions are
        // swallowed, and both references are nulled so a second call does nothing.
        if (output != null) {
            try {
                output.flush();
            } catch( IOException ioe) {
            }
            if (autoClose)
            try {
                output.close();
            } catch( IOException ioe) {
            }
            output = null;
        }
        if (input != null) {
            if (autoClose)
            try {
                input.close();
            } catch( IOException ioe) {
            }
            input = null;
        }
    }
}
