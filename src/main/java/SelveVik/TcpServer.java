/*
 * Abstract listening server built on the client socket class. setListening(true) checks the
 * certificate for SSL modes 0 and 1, creates and binds a ServerSocket, walking a port range when
 * one is set, then starts listenerThread on acceptLoop and waits until it reports listening.
 * acceptLoop passes each accepted socket to the subclass hooks under syncObject and closes the
 * sockets that are refused or fail. Stopping goes through shutdown, which closes the socket, wakes
 * waiters and can wait for the thread to clear itself. The local host and port cannot be changed
 * while listening, and the getters then read the bound socket.
 */
package SelveVik;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

abstract class TcpServer extends SecureTcpClient
{
    /**
     * acceptLoop sets this back to null when it exits, and that is what shutdown(true) waits for.
     */
    public Thread listenerThread          = null ;
    private ServerSocket serverSocket     = null ;
    /**
     * True leaves address reuse off on the server socket; false, the ShareLocalPort view, turns it
     * on.
     */
    protected boolean bindExclusively     = true ;
    /**
     * Zero means bind without a backlog argument.
     */
    protected int backlog                 = 0 ;
    protected boolean listening           = false ;
    protected boolean useDefaultHost      = false ;
    protected boolean allowAnyAddress     = false ;
    /**
     * Comma-separated ranges such as "5000-5010,6000-"; empty means only the configured local port
     * is bound.
     */
    private String portRange     = "" ;
    /**
     * Last port tried or bound from portRange; -1 makes the walk start at the range's first port.
     */
    private int boundPort         = -1 ;

    TcpServer( Object o, Object o2 )
    {
        super( o, o2 ) ;
    }

    TcpServer( Object o )
    {
        this( null, o ) ;
    }

    @Override
    protected String getConfigValue( ConfigSetting queryConfig )
    {
        // A bare setting reads the value; otherwise the value is applied and "" is returned.
        // ShareLocalPort is the inverse of BindExclusively.
        if( queryConfig.matchesName( "BindExclusively" ) )
            if( queryConfig.isBare() )
                return "" + getBindExclusively() ;
            else
                setBindExclusively( queryConfig.getBoolean() ) ;
        else if( queryConfig.matchesName( "ShareLocalPort" ) )
            if( queryConfig.isBare() )
                return getBindExclusively() ? "false" : "true" ;
            else
                setBindExclusively( !queryConfig.getBoolean() ) ;
        else
            return super.getConfigValue( queryConfig ) ;
        return "" ;
    }

    @Override
    public void setLocalPort( int localPort ) throws ProviderException
    {
        synchronized( syncObject )
        {
            // Refused while listening, because the socket is already bound.
            if( listening )
                throw new ProviderException( 106, "Cannot change LocalPort when Listening is true." ) ;
            super.setLocalPort( localPort ) ;
        }
    }

    @Override
    public void setLocalHost( String localHost ) throws ProviderException
    {
        synchronized( syncObject )
        {
            if( listening )
                throw new ProviderException( 107, "Cannot change LocalHost when Listening is true." ) ;
            super.setLocalHost( localHost ) ;
        }
    }

    @Override
    public int getLocalPort()
    {
        synchronized( syncObject )
        {
            // While listening, the port is read from the server socket instead of the configured
            // setting.
            if( listening )
                return HashtableUtil.serverSocketPort( serverSocket ) ;
            else
                return super.getLocalPort() ;
        }
    }

    @Override
    public String getLocalHost()
    {
        synchronized( syncObject )
        {
            // Falls back to the configured name, then to sendSocksV4aConnect when useDefaultHost
            // is set, else "", which later binds to every address.
            if( listening )
                return HashtableUtil.serverSocketHost( serverSocket ) ;
            else if( ( localHostName != null ) && ( localHostName.length() > 0 ) )
                return localHostName ;
            else if( useDefaultHost )
                return sendSocksV4aConnect() ;
            else
                return "" ;
        }
    }

    protected String sendSocksV4aConnect()
    {
        return HashtableUtil.localHostName() ;
    }

    public void setBacklog( int backlog ) throws ProviderException
    {
        // Negative values are stored as 0.
        this.backlog = backlog > 0 ? backlog : 0 ;
    }

    public int sendSocksAuthMethods()
    {
        return backlog ;
    }

    public int getBacklog()
    {
        return backlog ;
    }

    public void setBindExclusively( boolean bindExclusively ) throws ProviderException
    {
        this.bindExclusively = bindExclusively ;
    }

    public boolean getBindExclusively()
    {
        return bindExclusively ;
    }

    public String sendSocksUserPass()
    {
        return portRange ;
    }

    public void setPortRange( String portRange )
    {
        // A new range restarts the walk from its first port; null is stored as "".
        boundPort = -1 ;
        this.portRange = ( portRange == null ) ? "" : portRange ;
    }

    public int sendSocksConnectStart()
    {
        return boundPort ;
    }

    public void setBoundPort( int boundPort )
    {
        this.boundPort = boundPort ;
    }

    public boolean sendSocksConnectDomain()
    {
        return listening ;
    }

    public boolean isListening()
    {
        return listening ;
    }

    public void setListening( boolean listening ) throws ProviderException
    {
        if( listening )
        {
            // If already listening, the running listener is shut down first, so a true call
            // restarts it.
            if( this.listening )
                sendSocksConnectNoAuth() ;
            updateProtocolMode() ;
            // SSL modes 0 and 1 need a certificate and usable protocols before binding, so a server
            // without one never starts.
            if( ( getSslMode() == 1 )
                || ( getSslMode() == 0 ) )
            {
                if( getPrivateCertificate() == null )
                    throw new ProviderException( 282,
                        "A valid certificate is required before the server can be activated." ) ;
                checkProtocols() ;
            }

            String host    = getLocalHost() ;
            int port       = getLocalPort() ;
            Exception ex   = null ;

            try
            {
                serverSocket     = new ServerSocket() ;
            }
            catch( Exception ex2 )
            {
                serverSocket    = null ;
                ex                = ex2 ;
            }
                // A second attempt is made only when the first failed, no host is set and
                // allowAnyAddress is on.
                if( serverSocket == null )
                    if( ( host == null ) || ( host.length() == 0 ) )
                        if( allowAnyAddress )
                        {
                            try
                            {
                                serverSocket    = new ServerSocket() ;
                            }
                            catch( Exception ex2 )
                            {
                                serverSocket    = null ;
                                ex                = ex2 ;
                            }
                        }
                if( serverSocket == null )
                {
                    String msg = "Could not create server socket" ;
                    if( ex != null )
                        msg += ": " + ProviderException.describe( ex ) ;
                    else
                        msg += "." ;
                    throw new ProviderException( 0, msg ) ;
                }
                else
                    try
                    {
                        // Address reuse must be set before bind to take effect; a timeout of 0
                        // makes accept block with no limit.
                        serverSocket.setReuseAddress( !bindExclusively ) ;
                        serverSocket.setSoTimeout( 0 ) ;
                    }
                    catch( Exception ex2 )
                    {
                        serverSocket    = null ;
                        String msg = "Could not configure server socket: "
                                   + ProviderException.describe( ex2 ) ;
                        throw new ProviderException( 0, msg ) ;
                    }

            // With a range, the start port comes from it and replaces the configured port;
            // "5000-5002" with boundPort -1 gives 5000, and a later call after binding 5000 gives
            // 5001.
            if( ( portRange != null ) && ( portRange.length() > 0 ) )
            {
                boundPort    = TcpServer.nextPortInRange(
                    portRange, boundPort ) ;
                port         = boundPort ;
            }

            // Kept so the retry loop stops once the walk wraps back to the first port it tried.
            int startPort    = boundPort ;

            while( true )
                try
                {
                    InetSocketAddress isa = null ;
                    // With no host, the socket binds the wildcard address, using "::" when IPv6 is
                    // enabled.
                    if( ( host == null ) || ( host.length() == 0 ) )
                    {
                        if( getUseIpv6() )
                            isa = new InetSocketAddress
                                ( InetAddress.getByName( "::" ), port ) ;
                        else
                            isa = new InetSocketAddress( port ) ;
                    }
                    else
                    {
                        if( getUseIpv6() )
                            isa = new InetSocketAddress
                                ( HashtableUtil.resolveAddress( host, true ),
                                port ) ;
                        else
                            isa = new InetSocketAddress( host, port ) ;
                    }

                    if( backlog > 0 )
                        serverSocket.bind( isa, backlog ) ;
                    else
                        serverSocket.bind( isa ) ;

                    boundPort          = port ;
                    break ;
                }
                catch( Exception ex3 )
                {
                    int err              = ProviderException.errorCodeOf( ex3 ) ;
                    String msg           = "Could not bind server socket: "
                                         + ProviderException.describe( ex3 ) ;

                    // Without a range, or once nextPortInRange returns -1, the bind error is
                    // thrown; otherwise the next port is tried. For example, with "5000-5001"
                    // starting at 5000, a failed bind tries 5001, and a second failure wraps back
                    // to 5000, which equals startPort, so the error is thrown.
                    if( ( portRange == null ) || ( portRange.length() == 0 )
                        || ( ( boundPort = TcpServer.nextPortInRange(
                            portRange, boundPort ) ) == -1 ) )
                    {
                        serverSocket     = null ;
                        throw new ProviderException( err, msg ) ;
                    }
                    else if( boundPort == startPort )
                    {
                        serverSocket     = null ;
                        throw new ProviderException( err, msg ) ;
                    }
                    port              = boundPort ;
                    // Each skipped port is logged with its bind error before the retry.
                    logMessage( err, msg ) ;
                }

            try
            {
                listenerThread = AbstractStore.newThread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        acceptLoop() ;
                    }
                } ) ;

                listenerThread.setDaemon( useDaemonThreads ) ;
                listenerThread.start() ;
                // Waits until acceptLoop sets listening, so the method returns only after the
                // thread is running.
                while( !this.listening )
                    waitFor( 1 ) ;
            }
            catch( ProviderException pe )
            {
                // Only ProviderException is caught here; the listener is shut down before the
                // exception is rethrown.
                sendSocksConnectNoAuth() ;
                throw pe ;
            }
        }
        else
            if( this.listening )
                sendSocksConnectNoAuth() ;
    }

    /**
     * Scans the ranges in order and returns the first range start above currentPort, or
     * currentPort + 1 when currentPort is below a range's end. Otherwise it wraps to the first
     * parsed start, or returns -1 if no start parses; an open end becomes 65535. Example:
     * "5000-5002,6000" gives 6000 from 5002 and 5000 from 6000.
     */
    public static int nextPortInRange( String rangeString, int currentPort )
    {
        String[] ranges = StringUtil2.split( rangeString, ",", true ) ;
        int newPort     = -1 ;

        for( int i = 0 ; i < ranges.length ; i++ )
            if( ranges[i].length() != 0 )
            {
                // an open range such as "5000-" runs up to the highest port
                if( ranges[i].trim().endsWith( "-" ) )
                    ranges[i] += "65535" ;

                String[] portPair = StringUtil2.split(
                    ranges[i], "-", true ) ;
                int startPort     = 0 ;
                int endPort       = 0 ;

                try
                {
                    if( portPair.length > 0 )
                    {
                        startPort = Integer.parseInt( portPair[0] ) ;
                        if( newPort < 0 )
                            newPort = startPort ;
                        if( startPort > currentPort )
                            return startPort ;
                    }
                    if( portPair.length > 1 )
                        if( currentPort < Integer.parseInt( portPair[1] ) )
                            return currentPort + 1 ;
                }
                catch( Exception ex )
                {
                    continue ;
                }
            }

        return newPort ;
    }

    protected void sendSocksConnectNoAuth()
    {
        shutdown( true ) ;
    }

    protected void shutdown( boolean markForSync )
    {
        synchronized( syncObject )
        {
            // With neither listening nor a listener thread, it returns at once, so repeated calls
            // do nothing.
            if( !listening && ( listenerThread == null ) )
                return ;
            listening = false ;
            if( serverSocket != null )
                try
                {
                    // Closing the socket makes a blocked accept throw, and with listening now
                    // false, acceptLoop then ends.
                    serverSocket.close() ;
                }
                catch( IOException ex )
                {
                }

            HashtableUtil.notifyLock( syncObject ) ;

            // With markForSync, the caller loops until acceptLoop has cleared listenerThread.
            if( markForSync )
            {
                while( listenerThread != null )
                    HashtableUtil.waitLock( syncObject, 20 ) ;
            }
        }
    }

    /**
     * Runs on listenerThread. Each accepted socket is handled under syncObject, and any socket that
     * is rejected or fails is closed here.
     */
    protected void acceptLoop()
    {
        // Setting this releases the wait at the end of setListening.
        listening = true ;
        while( listening )
        {
            synchronized( syncObject )
            {
                // Checked again under the lock, so a shutdown between iterations stops the loop
                // before another accept.
                if( !listening )
                    break ;
            }

            try
            {
                Socket clientSocket = serverSocket.accept() ;
                synchronized( syncObject )
                {
                    if( hasConnectionSlot() )
                        try
                        {
                            if( !handleConnection( clientSocket ) )
                                try
                                {
                                    clientSocket.close() ;
                                }
                                catch( Exception ex )
                                {
                                }
                            // If listening was turned off while the connection was handled, the
                            // loop clears the socket and thread itself, wakes waiters and returns.
                            if( !listening )
                            {
                                serverSocket = null ;
                                listenerThread = null ;
                                HashtableUtil.notifyLock( syncObject ) ;
                                return ;
                            }
                        }
                        catch( Exception ex )
                        {
                            try
                            {
                                clientSocket.close() ;
                            }
                            catch( Exception ex2 )
                            {
                            }
                            logMessage( 0, "Listening error: "
                                + ProviderException.describe( ex ) ) ;
                            reportError( ProviderException.errorCodeOf( ex ), ProviderException.describe( ex ) ) ;
                        }
                    else
                    {
                        logMessage( 0, "Out of connection slots." ) ;
                        try
                        {
                            clientSocket.close() ;
                        }
                        catch( Exception ex )
                        {
                        }
                    }
                }
            }
            catch( SocketTimeoutException timeout )
            {
            }
            catch( IOException ex )
            {
            }
            catch( Exception e )
            {
                logMessage( 0, ProviderException.describe( e ) ) ;
            }
        }
        // Normal exit: the socket is cleared under the lock and waiters are woken; listenerThread
        // is cleared last, which ends the wait in shutdown(true).
        synchronized( syncObject )
        {
            serverSocket = null ;
            HashtableUtil.notifyLock( syncObject ) ;
        }
        listenerThread = null ;
    }

    /**
     * hasConnectionSlot decides whether an accepted socket is handled; if handleConnection returns
     * false, the socket is closed.
     */
    protected abstract boolean hasConnectionSlot() ;
    protected abstract boolean handleConnection( Socket clientSocket ) ;

}
