/*
 * Holds one channel's state for an SshTransport: ids, window and packet limits, a send buffer, a
 * receive queue and close flags. Incoming bytes collect in pendingData. processData passes them on
 * whole or in fixed-size chunks, and processInput splits them by length or delimiter, with every
 * chunk going to the transport's onChannelMessage. Outgoing data goes through
 * sendChannelDataWindowed. sendClose and sendEof send messages 96 and 97 carrying the remote id.
 * sendEof also clears the transport, so afterwards sends and deliveries no longer reach it.
 */
package SelveVik;

public class SshChannel
{
    private SshTransport session = null;
    private String       channelType     = null;
	private String       command         = "";
    private int          localWindow     = 0;
    private int          localMaxPacket  = 0;
    private int          remoteMaxPacket = 0;
    private int          timeout        	= 0;
    private long         sentBytes       = 0;
    private int          receivedBytes   = 0;
    private boolean      closed         = false;
    private boolean      closing      = false;
    /**
     * Each accessor below locks this buffer, so it can be filled and drained from different
     * threads.
     */
    private ArrayUtil inputBuffer = new ArrayUtil();
    private boolean      readEnabled    = true;
    private int          bufferedCount = 0;

    public long getWindowSize()
    {
        return windowSize;
    }

    public void setWindowSize( long windowSize )
    {
        this.windowSize = windowSize;
    }

    /**
     * Replaced by the result of removeRange when a prefix is consumed, so holders of the old
     * object do not see later data.
     */
    private ByteBuilder pendingData = new ArrayUtil();
    /**
     * Set only while processData runs. The finally clears it even if the handler throws.
     */
    private boolean processing = false;

    public int getPacketSize()
    {
        return packetSize;
    }

    public void setPacketSize( int packetSize )
    {
        this.packetSize = packetSize;
    }

    public int getExitStatus()
    {
        return exitStatus;
    }

    public void setExitStatus( int status )
    {
        exitStatus = status;
    }

    public String getExitSignal()
    {
        return exitSignal;
    }

    public boolean isExitSignalFlag()
    {
        return exitSignalFlag;
    }

    public void setExitSignal( String signal )
    {
        exitSignal = signal;
    }

    public void processData( final byte[] data )
    {
        processing = true;

        try {
            if ( data != null && data.length > 0 )
            {
                pendingData.append(data);
            }

            BinaryPacketBuffer buffer = new BinaryPacketBuffer();
            // With bufferedCount N > 0, each pass takes N bytes while at least N are pending. For
            // example, N=4 with 10 bytes gives two chunks and leaves 2. With 0, all pending bytes
            // go in one pass.
            while ( pendingData.length() >= bufferedCount && pendingData.length() > 0 )
            {
                byte[] bufferedData;
                if ( bufferedCount > 0 )
                {
                    // consume bufferedCount bytes from pendingData buffer..
                    bufferedData = pendingData.copyRange( 0, bufferedCount );
                    pendingData = pendingData.removeRange( 0, bufferedCount );
                } else
                {
                    // consume all bytes
                    bufferedData = pendingData.toBytes();
                    pendingData.reset();
                }

                // One BinaryPacketBuffer is reused for every chunk, so the handler must not keep a
                // reference to it after onChannelMessage returns.
                buffer.reset();
                buffer.writeBytes( bufferedData );
                buffer.rewind();

                // The bytes are consumed even when no transport is attached, so they are not
                // delivered later.
                if ( session != null ) // channel could have been closed
                {
                    session.onChannelMessage( this, buffer );
                }
            }
        } finally
        {
            processing = false;
        }
    }

    private int packetSize = 0; // total packet size
    private long windowSize = 0; // total how much data to received before closed

    private int pendingCount = 0;
    private int remoteWindow = 0;
    private boolean exitSignalFlag = false;
    private int exitStatus = 0;
    private String exitSignal = "";

    public void processInput( final byte[] data )
    {
        if ( data != null && data.length > 0 )
        {
            pendingData.append(data);
        }

        int index = -1;
        BinaryPacketBuffer buffer = new BinaryPacketBuffer();
        // When exitStatus > 0, the whole pending data is handed on once at least that many bytes
        // are present. Otherwise it is cut at the delimiter. For example, with delimiter "\r\n"
        // and pending "ab\r\ncd", "ab" is delivered, 4 bytes are removed and "cd" waits.
        while (
                ( exitStatus > 0 && pendingData.length() >= exitStatus && pendingData.length() > 0 ) ||
                        ( exitSignal.length() >  0 && ( index = pendingData.indexOf( StringUtil.getBytes( exitSignal ) ) ) >= 0 )
        )
        {
            byte[] bufferedData;
            if ( index >= 0 )
            {
                bufferedData = pendingData.copyRange( 0, index );
                pendingData = pendingData.removeRange( 0, index + exitSignal.length() );
            } else
            {
                bufferedData = pendingData.toBytes();
                pendingData.reset();
            }

            // Records whether the chunk just delivered ended at the delimiter.
            exitSignalFlag = index >= 0;

            buffer.reset();
            buffer.writeBytes( bufferedData );
            buffer.rewind();

            if( session != null ) // channel could have been closed
            {
                session.onChannelMessage( this, buffer );
            }
        }
    }

    public int getBufferedCount()
    {
        return bufferedCount;
    }

    /**
     * Constructor
     *
     * @param session     the transport
     * @param channelType the channel type
     * @param command     the command
     */
    SshChannel( SshTransport session, String channelType, String command )
    {
        this.session     = session;
        this.channelType = channelType;
		this.command = command;
    }

    /**
     * initLocal passes (local id, window, maximum packet) into these three fields in that order.
     */
    public void setWindowParams( int localWindow, int localMaxPacket, int remoteMaxPacket )
    {
        this.localWindow     = localWindow;
        this.remoteMaxPacket = remoteMaxPacket;
        this.localMaxPacket  = localMaxPacket;
    }

    public void setCounters( int pendingCount, long windowSize, int packetSize )
    {
        // Assigned by position: the first argument becomes the remote id, the second the remote
        // window and the third the remote maximum packet.
        this.timeout        = pendingCount;
        this.receivedBytes   = packetSize;
        this.sentBytes       = windowSize;
    }

    public boolean hasInput()
    {
        synchronized ( inputBuffer )
        {
            return inputBuffer.length() > 0;
        }
    }

    public int getInputCount()
    {
        synchronized ( inputBuffer )
        {
            return inputBuffer.length();
        }
    }

    public byte[] readInput()
    {
        synchronized ( inputBuffer )
        {
            // Taken under the lock. Callers pair it with consumeInput to drop what they have sent.
            return inputBuffer.getBuffer();
        }
    }

    public void appendInput( byte[] b, int off, int len )
    {
        synchronized ( inputBuffer )
        {
            // This append takes an end index rather than a length, hence off + len.
            inputBuffer.append( b, off, off + len );
        }
    }

    public void consumeInput( int count )
    {
        synchronized ( inputBuffer )
        {
            // Consuming everything resets the buffer instead of removing a range.
            if ( count == inputBuffer.length() )
            {
                inputBuffer.reset();
            } else
            {
                inputBuffer.removeRange( 0, count );
            }
        }
    }

    public String getChannelType()
    {
        return channelType;
    }

    public String getCommand()
    {
         return command;
    }

    public int getLocalWindow()
    {
        return localWindow;
    }

    public int getLocalMaxPacket()
    {
        return localMaxPacket;
    }

    public int getRemoteMaxPacket()
    {
        return remoteMaxPacket;
    }

    public int getRemoteWindowSize()
    {
        return remoteWindow;
    }

    public int getTimeout()
    {
        return timeout;
    }

    public long getSentBytes()
    {
        return sentBytes;
    }

    public int getReceivedBytes()
    {
        return receivedBytes;
    }

    /**
     * This changes localMaxPacket, the same counter that setReadEnabled compares against half of
     * the transport's maximum window size.
     */
    public void consumeWindow( int size )
    {
        // Lowers the local window as data arrives. addWindow raises it again when the window is
        // adjusted.
        localMaxPacket -= size;
    }

    public void consumeRemoteWindow( int size )
    {
        // Lowers the remote window by the bytes sent. addRemoteWindow restores it.
        sentBytes -= size;
    }

    public void addWindow( int i )
    {
        localMaxPacket += i;
    }

    public void addRemoteWindow( long i )
    {
        sentBytes += i;
    }

    public void notifyClose()
    {
        // Asks the transport to send a window adjust for this channel. The transport must still be
        // attached.
        session.sendWindowAdjust( this );
    }

    public void setReadEnabled( boolean b )
    {
        // The flag stays unchanged when it already matches, when there is no transport, or before
        // key exchange is done. A later call with the same value is then still acted on.
        if ( readEnabled == b )
        {
            return;
        }

        if ( session == null )
        {
            return;
        }

        if ( session.isKeyExchangeDone() )
        {
            readEnabled = b;
            if ( readEnabled )
            {
                // A window adjust is sent only when the counter has fallen to half of the maximum
                // window size or lower.
                if ( getLocalMaxPacket() <= ( session.getMaxWindowSize() / 2 ) )
                {
                    notifyClose();
                }
            }
        }
    }

    public boolean isReadEnabled()
    {
        return readEnabled;
    }

    public void sendData( byte[] data )
    {
        writeData( data, 0, data.length );
    }

    public void writeData( byte[] data, int off, int len )
    {
        if ( session != null )
        {
            session.sendChannelDataWindowed( this, data, off, len );
        }
    }

    public void sendChannelData( byte[] data, int off, int len )
    {
        if ( session != null )
        {
            session.sendChannelDataWindowed( this, data, off, len );
        }
    }

    public boolean isOpen()
    {
        // The channel counts as open only while pendingCount is 0. getState and setTimeoutValue
        // read and write the same field.
        return pendingCount == 0;
    }

    public void setRemoteWindowSize( int r )
    {
        this.remoteWindow = r;
    }

    public int getState()
    {
        return pendingCount;
    }

    public void setTimeoutValue( int state )
    {
        this.pendingCount = state;
    }

    public boolean isEof()
    {
        return closing;
    }

    public void setEofFlag( boolean b )
    {
        this.closing = b;
    }

    /**
     * Detaches the channel from its transport and sends message 97 for it.
     */
    public void sendEof()
    {
        // Returns early if closing is already set or there is no transport, so message 97 goes out
        // at most once.
        if ( closing || session == null )
        {
            return;
        }

        SshTransport transport = session;

        // The transport is kept in a local variable and the field is cleared first. From here on,
        // writeData, sendClose and the delivery loops no longer reach the transport.
        session = null;
        closing = true;

        BinaryPacketBuffer packetBuffer = ChannelRequestCodec.toBuffer( ( byte ) 97 );

        // Carries the remote channel id.
        packetBuffer.putInt( timeout );

        // If the connection is already gone, the channel is still marked closing but nothing is
        // sent.
        if (transport.isConnected())
        {
            transport.sendPacket( packetBuffer );
        }
    }

    public void setClosedFlag( boolean b )
    {
        closed = b;
    }

    /**
     * Sends message 96 for this channel, once.
     */
    public void sendClose()
    {
        if ( closed )
        {
            return;
        }

        if ( session != null )
        {
            BinaryPacketBuffer p = ChannelRequestCodec.toBuffer( ( byte ) 96 );

            p.putInt( timeout );

            if (session.isConnected())
            {
                session.sendPacket( p );
            }
        }
        // closed is set even when nothing was sent, so a later call does not try again.
        closed = true;
    }

    /**
     * Send a raw message to the transport layer.
     *
     * @param buffer the data to send
     */
    public void sendMessage( BinaryPacketBuffer buffer )
    {
        // The transport is not checked for null, so this must only be called while one is
        // attached.
        session.sendPacket( buffer );
    }

    protected void onMessage( BinaryPacketBuffer packetBuffer )
    {
    }


    /**
     * Cloning is not supported.
     *
     * @return Object
     * @throws CloneNotSupportedException never
     * @throws ProviderException          always
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        throw new ProviderException( 702, "Clone is not supported by SSHChannel." );
    }

    public int computeChunkSize( int transferUnit, int configuredLimit )
    {
        // The remote maximum packet minus 48 bytes, or configuredLimit minus 48 when that is
        // negative.
        int bufferSize = getReceivedBytes() - 48;
        if ( bufferSize < 0 )
        {
            bufferSize = configuredLimit - 48;
        }

        long requestedBytes = transferUnit;
        long hostLimit = bufferSize;
        long windowLimit = getSentBytes();
        // The result is the smallest of transferUnit, that limit and the remote window. For
        // example, a maximum packet of 32768, a unit of 65536 and a window of 10000 give 10000.
        long candidate = hostLimit < requestedBytes ? hostLimit : requestedBytes;

        if ( candidate < windowLimit )
        {
            return ( int ) candidate;
        }
        else return ( int ) windowLimit;
    }

    public void setSession( SshTransport session )
    {
        this.session = session;
    }

    public SshTransport getSession()
    {
        return session;
    }

    public void setReadBuffered( boolean b)
    {
        inputBuffer.setDoubling( b);
    }

    public boolean marked = false;

    // The names the transport and the server connection use. The fields above hold: localWindow
    // the local channel id, localMaxPacket the local window, remoteMaxPacket the local maximum
    // packet; timeout the remote channel id, sentBytes the remote window, receivedBytes the remote
    // maximum packet; inputBuffer the data waiting for the remote window; exitStatus and
    // exitSignal the length and the delimiter that split incoming data.

    /** While set, incoming data is kept in the channel until a split mode hands it on. */
    public boolean bufferIncoming = false;
    /**
     * idleTimeout is in seconds and idleDeadline in milliseconds, going by the setter parameters.
     * Both are only stored here.
     */
    private int idleTimeout = 0;
    private long idleDeadline = 0L;
    private int sentCount = 0;
    /** Why a non-blocking send stopped: 1 remote window is 0, 2 key re-exchange, 4 socket full. */
    private int blockFlags = 0;

    public String getId()
    {
        // Returns the command string given to the constructor.
        return command;
    }

    public int getLocalChannelId()
    {
        return localWindow;
    }

    public void initLocal( int localId, int window, int maxPacket )
    {
        setWindowParams( localId, window, maxPacket );
    }

    public int getRemoteId()
    {
        return timeout;
    }

    public long getRemoteWindow()
    {
        return sentBytes;
    }

    public void setRemoteParameters( int remoteId, long window, int maxPacket )
    {
        setCounters( remoteId, window, maxPacket );
    }

    public void setRemoteParams( int remoteId, long window, int maxPacket )
    {
        setCounters( remoteId, window, maxPacket );
    }

    public int getMaxDataLength()
    {
        // Shares its field with getExitStatus and setExitStatus, so setting either changes how
        // processInput splits. The same holds for DataEol and ExitSignal.
        return exitStatus;
    }

    public void setMaxDataLength( int length )
    {
        exitStatus = length;
    }

    public String getDataEol()
    {
        return exitSignal;
    }

    public void setDataEol( String eol )
    {
        exitSignal = eol;
    }

    public boolean isDataEolFound()
    {
        return exitSignalFlag;
    }

    public int getDataMode()
    {
        return bufferedCount;
    }

    public void bufferPacket( BinaryPacketBuffer msg )
    {
        // The bytes readBytes returns wait in pendingData for the next processData or processInput
        // call.
        pendingData.append( msg.readBytes() );
    }

    public void appendPending( byte[] b, int off, int len )
    {
        // Goes into inputBuffer, the send queue, not into pendingData.
        appendInput( b, off, len );
    }

    public byte[] getBufferedData()
    {
        return readInput();
    }

    public void removeBuffered( int count )
    {
        consumeInput( count );
    }

    public boolean isClosed()
    {
        return closed;
    }

    public int getIdleTimeout()
    {
        return idleTimeout;
    }

    public void setIdleTimeout( int seconds )
    {
        idleTimeout = seconds;
    }

    public long getIdleDeadline()
    {
        return idleDeadline;
    }

    public void setIdleDeadline( long millis )
    {
        idleDeadline = millis;
    }

    public int getSentCount()
    {
        return sentCount;
    }

    public void setSentCount( int count )
    {
        sentCount = count;
    }

    public int getBlockFlags()
    {
        return blockFlags;
    }

    public void setBlockFlags( int flags )
    {
        blockFlags = flags;
    }

    public boolean isWritable()
    {
        // Writable only when no block reason is set. Reasons combine, for example 5 means the
        // remote window is 0 and the socket is full.
        return blockFlags == 0;
    }

    public boolean isBlocked()
    {
        return blockFlags != 0;
    }


}
