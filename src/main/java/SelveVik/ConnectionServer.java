/*
 * Accepts TCP, optionally TLS, connections for an owner object: each socket is checked against the
 * blocked and allowed client lists, wrapped in a SecureTcpClient given a copy of this server's
 * settings, stored in connections under a generated id and driven on its own thread. Callbacks
 * come back through handleDisconnect, onData, handleClose and handleError and go to the owner when
 * it is a ResponseWriter; sendText, sendRequest and sendExtended go to it when it is a
 * MetadataListener. connections and closedIds are shared with those threads, mostly under
 * syncObject, and finishConnect uses them to wait until every connection has gone.
 */
package SelveVik;

import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

public class ConnectionServer extends TcpServer
{
  /**
   * Limit tested by hasConnectionSlot against the number of registered connections; set through
   * setMaxConnections or the MaxConnections setting.
   */
  protected int maxConnections = 100000;
  /**
   * True while finishConnect runs; a second call made meanwhile returns at once instead of
   * starting another shutdown.
   */
  private boolean shuttingDown = false;
  protected boolean active = false;
  /**
   * Set only when the owner is a MetadataListener; while it is null, sendText, sendRequest and
   * sendExtended do nothing.
   */
  protected MetadataListener handler = null;
  protected ConnectionStats stats = new ConnectionStats();
  /**
   * Read and written through the PreferredDHGroupBits setting and copied into each accepted
   * client's maxTransferBufferSize field.
   */
  private int dhGroupBits = 2048;
  /**
   * Maps connection id to SecureTcpClient; handleConnection adds entries, and handleClose, or
   * handleDisconnect with a non-zero code, removes them.
   */
  public Hashtable connections = new Hashtable();
  /**
   * Ids whose disconnect arrived with code 0; handleClose removes them again, and finishConnect
   * compares their count with the connection count before it closes anything.
   */
  public Vector closedIds = new Vector();
  /**
   * Passed to each new connection through setSendBytes; scheduleReady returns it and
   * handleSocksBindAddress replaces it.
   */
  private byte[] keyBytes = EMPTY_BYTES;
  private boolean requireAuth = false;
  /**
   * Exposed as getDefaultTimeout and passed to each new connection's setKeepAliveCount.
   */
  private int keepAliveCount = 0;
  private int defaultConnectionTimeout = 0;
  /**
   * Becomes each new connection's buffer size through setBufferSize.
   */
  private int maxLineLength = 2048;
  /**
   * Exposed through sendNegotiateConnect, waitForConnect and the DefaultIdleTimeout setting, and
   * given to each new connection as its idle timeout.
   */
  private int idleTimeout = 0;
  /**
   * A null, "*" or blank value allows every address; otherwise a comma-separated list checked by
   * isClientAllowed.
   */
  private String allowedClients = "*";
  private String blockedClients = "";
  /**
   * The owner as a ResponseWriter, or null; each fire method checks it and drops the event when it
   * is null.
   */
  private ResponseWriter listener5 = null;

  /**
   * A MetadataListener owner also gets server-side SSL with mode 3; if setSslMode throws, the
   * error is dropped and construction continues.
   */
  public ConnectionServer( Object owner, Object config )
  {
    super( owner, config );
    if ( owner instanceof ResponseWriter )
    {
      listener5 = (ResponseWriter) owner;
    }
    resetDefaults();
    if ( owner instanceof MetadataListener )
    {
      handler = (MetadataListener) owner;
      setSslClientMode( false );
      try
      {
        setSslMode( 3 );
      }
      catch ( ProviderException ignored )
      {
      }
    }
  }

  @Override
  public void reset()
  {
    resetDefaults();
  }

  /**
   * Stops listening and replaces connections and closedIds with empty tables, so entries held
   * before are no longer tracked; idleTimeout, allowedClients, blockedClients and the owner
   * references are left as they are.
   */
  private void resetDefaults()
  {
    this.maxConnections = 100000;
    this.shuttingDown = false;
    this.active = false;
    this.stats = new ConnectionStats();
    setListening( false );
    setSslEnabledProtocols( 3072 );
    this.dhGroupBits = 2048;
    this.connections = new Hashtable();
    this.closedIds = new Vector();
    this.keyBytes = EMPTY_BYTES;
    this.requireAuth = false;
    this.keepAliveCount = 0;
    this.defaultConnectionTimeout = 0;
    this.maxLineLength = 2048;
    setBacklog( 0 );
    setInBufferSize( 65536 );
    setOutBufferSize( 16384 );
    this.useDefaultHost = false;
    this.allowAnyAddress = true;
  }

  /**
   * When closing is switched on and the server is not closed yet, all connections are shut down
   * through finishConnect before the base class reacts.
   */
  @Override
  public void onCloseChanged( boolean enabled )
  {
    if ( ( enabled ) && ( !this.closed ) )
    {
      finishConnect();
    }
    super.onCloseChanged( enabled );
  }

  /**
   * This and the following send and close methods look the id up with findConnection, so an
   * unknown id throws error 126 before anything is sent.
   */
  public void sendData( Object connectionId, byte[] inBuff )
      throws ProviderException
  {
    findConnection( connectionId ).sendData( inBuff );
  }

  public void sendDataRange( Object connectionId, byte[] inBuff, int offset,
      int length ) throws ProviderException
  {
    findConnection( connectionId ).sendRange( inBuff, offset, length );
  }

  public void closeConnection( Object connectionId ) throws ProviderException
  {
    findConnection( connectionId ).connect( false );
  }

  public void stop() throws ProviderException
  {
    finishConnect();
  }

  public void listen() throws ProviderException
  {
    setListening( true );
  }

  /**
   * Shuts down in order: stop listening, wait for the disconnects, close each connection, wait
   * until all are removed, then clear closedIds. Only the flag test and the listener stop hold
   * syncObject, so callbacks from connection threads can take the lock while this method waits.
   */
  public void finishConnect()
  {
    synchronized ( this.syncObject )
    {
      if ( this.shuttingDown )
      {
        return;
      }
      this.shuttingDown = true;
      try
      {
        setListening( false );
      }
      catch ( ProviderException ignored )
      {
      }
    }
    try
    {
      // Calls waitRemaining until at least as many code-0 disconnects are recorded as connections
      // exist; with no connections the loop is skipped.
      while ( this.closedIds.size() < HashtableUtil
          .size( this.connections ) )
      {
        waitRemaining();
      }
      // Enumerates a clone so handleClose can remove entries during the loop; each id is read
      // again from the live table and skipped if already gone.
      Enumerator ids = HashtableUtil
          .keys( (Hashtable) this.connections.clone() );
      while ( ids.fetchNextItem() )
      {
        Object id = ids.getValue();

        Object connection = null;
        synchronized ( this.syncObject )
        {
          connection = HashtableUtil.getValue( this.connections, id );
        }
        if ( ( connection != null )
            && ( connection instanceof SecureTcpClient ) )
        {
          ( (SecureTcpClient) connection ).doConnect( false, false );
        }
      }
      // handleClose removes each closed connection, so this waits for the table to empty.
      while ( HashtableUtil.size( this.connections ) > 0 )
      {

        waitRemaining();
      }
      this.closedIds.clear();
    }
    finally
    {
      // Reset in finally so a later call can shut down again even if a wait throws.
      this.shuttingDown = false;
    }
  }

  /**
   * Runs doConnect( connect, useTimeout ) on every connection, as finishConnect does to close
   * them, without stopping the listener or waiting.
   */
  public void closeConnections( boolean connect, boolean useTimeout )
  {
    // Walks a clone and rereads each entry, so connections that close meanwhile are skipped;
    // instanceof is false for a null entry.
    Enumerator ids = HashtableUtil.keys( (Hashtable) this.connections.clone() );
    while ( ids.fetchNextItem() )
    {
      Object connection = null;
      synchronized ( this.syncObject )
      {
        connection = HashtableUtil.getValue( this.connections, ids.getValue() );
      }
      if ( connection instanceof SecureTcpClient )
      {
        ( (SecureTcpClient) connection ).doConnect( connect, useTimeout );
      }
    }
  }

  // True once handleClose has removed every connection.
  public boolean isStopped()
  {
    return HashtableUtil.size( this.connections ) == 0;
  }

  public void setActive( boolean active )
  {
    this.active = active;
  }

  public boolean isActive()
  {
    return this.active;
  }

  /**
   * Acts as a getter when the setting is bare, returning the value as text, and as a setter
   * otherwise, after which it returns "". Settings that carry a connection id in getName act on
   * that one connection through findConnection, which throws error 126 for an unknown id;
   * unrecognised names go to the base class.
   */
  @Override
  protected String getConfigValue( ConfigSetting attribute )
      throws ProviderException
  {
    if ( attribute.matchesName( "MaxConnections" ) )
    {
      if ( attribute.isBare() )
      {
        return getMaxConnections() + "";
      }
      setMaxConnections( attribute.getInt() );

    }
    else if ( ( attribute.matchesName( "MaxLineLength" ) )
        || ( attribute.matchesName( "DefaultMaxLineLength" ) ) )
    {
      if ( attribute.isBare() )
      {
        return getMaxLineLength() + "";
      }
      setMaxLineLength( attribute.getInt() );

    }
    else if ( attribute.matchesName( "PreferredDHGroupBits" ) )
    {
      if ( attribute.isBare() )
      {
        return this.dhGroupBits + "";
      }
      this.dhGroupBits = attribute.getInt();

    }
    else if ( attribute.matchesName( "SSLProvider" ) )
    {
      if ( attribute.isBare() )
      {
        return getSslProviderType() + "";
      }
      setSslProviderName( attribute.getValue() );

    }
    else if ( attribute.matchesName( "SSLCipherStrength" ) )
    {
      if ( attribute.isBare() )
      {
        return getSslCipherStrength() + "";
      }
      setSslCipherStrength( attribute.getInt() );

    }
    else if ( attribute.matchesName( "SSLEnabledProtocols" ) )
    {
      if ( attribute.isBare() )
      {
        return getSslEnabledProtocols() + "";
      }
      setSslEnabledProtocols( attribute.getInt() );

    }
    else if ( ( attribute.matchesName( "SSLEnabledCipherSuites" ) )
        || ( attribute.matchesName( "DefaultSSLEnabledCipherSuites" ) ) )
    {
      // With a connection id the entry is cast to ClientConnection and read with getCurrentUser or
      // written with toSocksAddress; without one the server-wide cipher suite list is used.
      if ( !StringUtil.isEmpty( attribute.getName() ) )
      {
        ClientConnection connection = (ClientConnection) findConnection( attribute
            .getName() );
        if ( attribute.isBare() )
        {
          return connection.getCurrentUser();
        }
        connection.toSocksAddress( attribute.getValue() );

      }
      else
      {
        if ( attribute.isBare() )
        {
          return getSslEnabledCipherSuites();
        }
        setSslEnabledCipherSuites( attribute.getValueString() );
      }
    }
    else if ( attribute.matchesName( "SSLSecurityFlags" ) )
    {
      if ( attribute.isBare() )
      {
        return getSslProtocolFlags() + "";
      }
      setSslProtocolFlags( attribute.getInt() );

    }
    else if ( attribute.matchesName( "SSLClientMode" ) )
    {
      if ( attribute.isBare() )
      {
        return getSslClientMode() + "";
      }
      setSslClientMode( attribute.getBoolean() );
    }
    else if ( attribute.matchesName( "KeepAlive" ) )
    {
      if ( attribute.isBare() )
      {
        return getTcpKeepAlive() + "";
      }
      setTcpKeepAlive( attribute.getBoolean() );

    }
    else if ( attribute.matchesName( "Linger" ) )
    {
      if ( attribute.isBare() )
      {
        return getLinger() + "";
      }
      setLinger( attribute.getBoolean() );

    }
    else if ( attribute.matchesName( "DefaultConnectionTimeout" ) )
    {
      if ( attribute.isBare() )
      {
        return getDefaultConnectionTimeout() + "";
      }
      setDefaultConnectionTimeout( attribute.getInt() );

    }
    else if ( attribute.matchesName( "AllowedClients" ) )
    {
      if ( attribute.isBare() )
      {
        return getAllowedClients();
      }
      setAllowedClients( attribute.getValue() );

    }
    else if ( attribute.matchesName( "BlockedClients" ) )
    {
      if ( attribute.isBare() )
      {
        return getBlockedClients();
      }
      setBlockedClients( attribute.getValue() );

    }
    else if ( attribute.matchesName( "DefaultIdleTimeout" ) )
    {
      if ( attribute.isBare() )
      {
        return sendNegotiateConnect() + "";
      }
      waitForConnect( attribute.getInt() );
    }
    else if ( attribute.matchesName( "IdleTimeout" ) )
    {
      // Only the per-connection form is handled; IdleTimeout without a connection id reads or
      // writes nothing and returns "".
      if ( !StringUtil.isEmpty( attribute.getName() ) )
      {
        SecureTcpClient client = findConnection( attribute
            .getName() );
        if ( attribute.isBare() )
        {
          return client.getIdleTimeout() + "";
        }
        client.setIdleTimeout( attribute.getInt() );
      }

    }
    else if ( ( ( attribute.matchesName( "SSLNegotiatedVersion" ) )
        || ( attribute.matchesName( "SSLNegotiatedCipherEncAlg" ) )
        || ( attribute.matchesName( "SSLNegotiatedCipher" ) )
        || ( attribute.matchesName( "SSLNegotiatedCipherSuite" ) )
        || ( attribute.matchesName( "SSLNegotiatedKeySize" ) )
        || ( attribute.matchesName( "SSLNegotiatedKeyExchange" ) ) || ( attribute
        .matchesName( "SSLNegotiatedKeyExchangeSize" ) ) )
        && ( attribute.isBare() ) )
    {
      // These names are only read and need a connection id: the set form falls through to the base
      // class, and a bare read without an id returns "".
      if ( !StringUtil.isEmpty( attribute.getName() ) )
      {
        SecureTcpClient client = findConnection( attribute
            .getName() );
        return client.getConfigValueByName( attribute
            .getPropertyName() );
      }
    }
    else
    {
      return super.getConfigValue( attribute );
    }
    return "";
  }

  public byte[] scheduleReady()
  {
    return this.keyBytes;
  }

  public void handleSocksBindAddress( byte[] keyBytes )
  {
    this.keyBytes = keyBytes;
  }

  public boolean isRequireAuth()
  {
    return this.requireAuth;
  }

  public void setRequireAuth( boolean requireAuth )
  {
    this.requireAuth = requireAuth;
  }

  public String getAllowedClients()
  {
    return this.allowedClients;
  }

  public void setAllowedClients( String allowedClients )
  {
    this.allowedClients = allowedClients;
  }

  public String getBlockedClients()
  {
    String value;
    synchronized ( this.syncObject )
    {
      value = this.blockedClients;
    }
    return value;
  }

  public void setBlockedClients( String blockedClients )
  {
    synchronized ( this.syncObject )
    {
      this.blockedClients = blockedClients;
    }
  }

  public int getDefaultTimeout()
  {
    return this.keepAliveCount;
  }

  public void setDefaultTimeout( int keepAliveCount )
  {
    this.keepAliveCount = keepAliveCount;
  }

  public int getDefaultConnectionTimeout()
  {
    return this.defaultConnectionTimeout;
  }

  public void setDefaultConnectionTimeout( int defaultConnectionTimeout )
  {
    this.defaultConnectionTimeout = defaultConnectionTimeout;
  }

  public int sendNegotiateConnect()
  {
    return this.idleTimeout;
  }

  public void waitForConnect( int idleTimeout )
  {
    this.idleTimeout = idleTimeout;
  }

  public int getMaxLineLength()
  {
    return this.maxLineLength;
  }

  public void setMaxLineLength( int maxLineLength )
  {
    this.maxLineLength = maxLineLength;
  }

  /**
   * True while fewer connections are registered than maxConnections, e.g. 99999 of the default
   * 100000.
   */
  @Override
  protected boolean hasConnectionSlot()
  {
    return this.connections.size() < this.maxConnections;
  }

  /**
   * The checks run only when listening is switched on, and before the base class acts, so a
   * failing check throws and the listener is not started: SSL needs a certificate (error 282), and
   * with sslProvider 1, both 0x3000 bits set in the enabled protocols and
   * SslSocketConnection.enabledCiphers() false, error 202 is thrown.
   */
  @Override
  public void setListening( boolean listening ) throws ProviderException
  {
    if ( ( listening ) && ( !needsSecurityCheck() )
        && ( getSslMode() != 3 ) )
    {
      ensureEngine();
    }
    if ( ( listening ) && ( isSslEnabled() ) )
    {
      if ( getPrivateCertificate() == null )
      {
        throw new ProviderException( 282,
            "A valid certificate is required before the server can be activated." );
      }
      if ( ( this.sslProvider == 1 )
          && ( ( getSslEnabledProtocols() & 0x3000 ) == 12288 )
          && ( !SslSocketConnection.enabledCiphers() ) )
      {
        throw new ProviderException( 202,
            "TLS 1.3 is not supported with the platform SSL provider." );
      }
      validateCipherSuites( needsSecurityCheck(), getSslEnabledCipherSuites() );
    }
    super.setListening( listening );
  }

  @Override
  protected boolean handleConnection( Socket socket )
      throws ProviderException
  {
    boolean[] accept = { this.connections.size() < this.maxConnections };
    // The socket passes when no blocked entry matches and an allowed entry does; this result
    // replaces the first value, and fireAcceptEvent hands the array to the owner, which may change
    // accept[0] in place before it is read.
    accept[0] = ( ( !isClientBlocked( HashtableUtil
        .remoteHostOf( socket ) ) ) && ( isClientAllowed( HashtableUtil
        .remoteHostOf( socket ) ) ) );
    fireAcceptEvent( HashtableUtil.remoteHostOf( socket ),
        HashtableUtil.remotePortOf( socket ), accept );
    if ( accept[0] )
    {
      // The id is the socket hash code followed by the current time in milliseconds as digits;
      // hash 42 at time 1000 gives "421000".
      String connectionId = "" + socket.hashCode() + System.currentTimeMillis();
      SecureTcpClient client = createConnection( socket,
          connectionId );
      // the accepted connection inherits this server's settings
      client.setAutoReconnect( false );
      client.setKeepAliveCount( getDefaultTimeout() );
      client.setConnectionTimeout( getDefaultConnectionTimeout() );
      client.setSendBytes( scheduleReady() );
      client.setSingleLineMode( isRequireAuth() );
      client.setBufferSize( getMaxLineLength() );
      client.setLinger( getLinger() );
      client.setTcpNoDelay( getTcpNoDelay() );
      client.setKeepAliveTime( getKeepAliveTime() );
      client.setTcpKeepAlive( getTcpKeepAlive() );
      client.setOutBufferSize( getOutBufferSize() );
      client.setInBufferSize( getInBufferSize() );
      client
          .setCloseStreamAfterTransfer( getCloseStreamAfterTransfer() );

      client.setConnectionTimeout( getConnectionTimeout() );
      client.setSendBytes( getSendBytes() );
      // Subclasses may hand out any SecureTcpClient (an SSH connection, say); the charset and the
      // active flag belong to ClientConnection.
      if ( client instanceof ClientConnection )
      {
        ( (ClientConnection) client ).setCharset( getCharset() );
      }
      client.setAcceptAnyServerCert( getAcceptAnyServerCert() );

      client
          .setUseDefaultCredentials( getUseDefaultCredentials() );
      client.setProtocol( getSslProtocolName() );
      client.setAcceptAnyServerCert( getAcceptAnyServerCert() );
      client.setSslProviderValue( getSslProviderName() );
      client.setSslCipherStrength( getSslCipherStrength() );
      client
          .setSslEnabledCipherSuites( getSslEnabledCipherSuites() );
      client.setSslEnabledProtocols( getSslEnabledProtocols() );
      client.setTls12SupportedGroups( getTls12SupportedGroups() );
      client.setTls13SupportedGroups( getTls13SupportedGroups() );
      client.setTls13KeyShareGroups( getTls13KeyShareGroups() );
      client
          .setTls13SignatureAlgorithms( getTls13SignatureAlgorithms() );
      client.setSslProtocolFlags( getSslProtocolFlags() );
      client.setReuseSslSession( getReuseSslSession() );
      client.setSslMode( getSslMode() );
      client.setSslProviderValue( getSslProviderName() );
      client.setSslClientMode( false );
      client.setPrivateCertificate( getPrivateCertificate() );
      client
          .setAllowedSignatureAlgorithms( getAllowedSignatureAlgorithms() );
      client.setSslCipherAlgorithms( getSslCipherAlgorithms() );
      if ( client instanceof ClientConnection )
      {
        ( (ClientConnection) client ).setActive( isActive() );
      }
      client.setOwner( this );
      client.setSslRenegotiation( getSslRenegotiation() );
      client.maxTransferBufferSize = this.dhGroupBits;
      client.setIdleTimeout( sendNegotiateConnect() );
      client.setAllowPlatformAes( getAllowPlatformAes() );
      client.setBcfipsFlag( getBcfipsFlag() );
      client.setAllowWeakDhKeys( getAllowWeakDhKeys() );
      client.setSslKeyLogFile( getSslKeyLogFile() );
      client.setSslOptions( getSslOptions() );

      // Registered before the thread starts so callbacks from that thread, which test containsKey,
      // find the id.
      HashtableUtil.putValue( this.connections, connectionId, client );

      new ConnectionThread( client, this.useDaemonThreads ).start();
    }
    return accept[0];
  }

  /**
   * Runs on the connection's own thread; the cast handles only ClientConnection entries, and the
   * client's lock is held for the whole doConnect(true, false).
   */
  protected void processConnection( Object connection )
  {
    ClientConnection client = (ClientConnection) connection;
    synchronized ( client.getSyncObject() )
    {
      client.doConnect( true, false );
    }
  }

  /**
   * Each client is given this server's syncObject and stats object, the same two for every
   * connection.
   */
  protected SecureTcpClient createConnection( Socket socket,
      String connectionId )
  {
    ClientConnection client = new ClientConnection( this,
        socket, this.syncObject, connectionId );

    client.setStats( this.stats );
    return client;
  }

  public void setMaxConnections( int maxConnections ) throws ProviderException
  {
    synchronized ( this.syncObject )
    {
      this.maxConnections = maxConnections;
    }
  }

  public int getMaxConnections()
  {
    int value;
    synchronized ( this.syncObject )
    {
      value = this.maxConnections;
    }
    return value;
  }

  public Hashtable getConnections()
  {
    return this.connections;
  }

  /**
   * The lookup runs under syncObject; a missing id raises ProviderException 126.
   */
  protected SecureTcpClient findConnection( Object connectionId )
      throws ProviderException
  {
    Object connection = null;
    synchronized ( this.syncObject )
    {
      connection = HashtableUtil.getValue( this.connections, connectionId );
    }

    if ( connection == null )
    {
      throw new ProviderException( 126, "Invalid connectionID." );
    }
    return (SecureTcpClient) connection;
  }

  public boolean isHostname( String value )
  {
    if ( value.contains( ":" ) )
    {
      return false;
    }
    for ( int i = 0; i < value.length(); i++ )
    {
      if ( ( ( value.charAt( i ) >= 'a' )
          && ( value.charAt( i ) <= 'z' ) )
          || ( ( value.charAt( i ) >= 'A' )
              && ( value.charAt( i ) <= 'Z' ) ) || ( value
          .charAt( i ) == '-' ) )
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Each comma-separated entry is trimmed and tried first as a wildcard pattern against the
   * address, then, if it looks like a host name, by comparing the address with each address it
   * resolves to; no match means refusal.
   */
  public boolean isClientAllowed( String address )
  {
    if ( ( this.allowedClients == null )
        || ( this.allowedClients.equals( "*" ) )
        || ( this.allowedClients.trim().equals( "" ) ) )
    {
      return true;
    }
    String[] entries = StringUtil.split( this.allowedClients, "," );
    for ( int i = 0; i < entries.length; i++ )
    {
      String entry = entries[i].trim();

      if ( WildcardMatcher.matches( address, entry ) )
      {
        return true;
      }
      // resolveAllAddresses is called for every host-name entry on each check, so every incoming
      // connection repeats these lookups.
      if ( isHostname( entry ) )
      {
        String[] resolved = HashtableUtil.resolveAllAddresses( entry );
        for ( int j = 0; j < resolved.length; j++ )
        {
          if ( resolved[j].toString().equals( address ) )
          {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Same matching as isClientAllowed, but an empty list blocks nobody and the list is read under
   * syncObject through getBlockedClients.
   */
  public boolean isClientBlocked( String address )
  {
    String blocked = getBlockedClients();
    if ( StringUtil.isEmpty( blocked ) )
    {
      return false;
    }
    String[] entries = StringUtil.split( blocked, "," );
    for ( int i = 0; i < entries.length; i++ )
    {
      String entry = entries[i].trim();

      if ( WildcardMatcher.matches( address, entry ) )
      {
        return true;
      }
      if ( isHostname( entry ) )
      {
        String[] resolved = HashtableUtil.resolveAllAddresses( entry );
        for ( int j = 0; j < resolved.length; j++ )
        {
          if ( resolved[j].toString().equals( address ) )
          {
            return true;
          }
        }
      }
    }
    return false;
  }

  protected void fireAcceptEvent( String address, int port,
      boolean[] accept )
  {
    if ( this.listener5 != null )
    {
      this.listener5.writeEntryFlags( address, port,
          accept );
    }
  }

  /**
   * Only ids still registered are handled. Code 0 records the id in closedIds for finishConnect;
   * any other code fires the event and then removes the connection, testing the key again because
   * the owner ran in between.
   */
  public void handleDisconnect( Object connectionId, int code,
      String description )
  {
    if ( this.connections.containsKey( connectionId ) )
    {
      if ( code == 0 )
      {
        synchronized ( this.syncObject )
        {
          this.closedIds.add( connectionId );
        }
      }
      fireEvent( (String) connectionId, code, description );
      if ( ( code != 0 ) && ( this.connections.containsKey( connectionId ) ) )
      {
        this.connections.remove( connectionId );
      }
    }
  }

  protected void fireEvent( String connectionId, int code,
      String description )
  {
    if ( this.listener5 != null )
    {
      this.listener5.writeEntry( connectionId, code, description );
    }
  }

  public void onData( Object connectionId, byte[] inBuff, boolean flag )
  {
    fireData( (String) connectionId, inBuff, flag );
  }

  protected void fireData( String connectionId, byte[] inBuff,
      boolean flag )
  {
    if ( this.listener5 != null )
    {
      this.listener5.writeBytes( connectionId, inBuff, flag );
    }
  }

  /**
   * The close event fires while the connection is still registered, so the owner can still look it
   * up; the id then leaves closedIds and connections together under syncObject, keeping
   * finishConnect's counts in step.
   */
  public void handleClose( Object connectionId, int code,
      String description )
  {
    if ( this.connections.containsKey( connectionId ) )
    {
      fireClose( (String) connectionId, code, description );

      synchronized ( this.syncObject )
      {
        if ( this.closedIds.contains( connectionId ) )
        {
          this.closedIds.removeElement( connectionId );
        }
        this.connections.remove( connectionId );
      }
    }
  }

  protected void fireClose( String connectionId, int code,
      String description )
  {
    if ( this.listener5 != null )
    {
      this.listener5.writeRecord( connectionId, code, description );
    }
  }

  public void reportClosed( Object connectionId )
  {
    reportClosedById( (String) connectionId );
  }

  public void reportClosedById( String connectionId )
  {
    if ( this.listener5 != null )
    {
      this.listener5.flushResponse( connectionId );
    }
  }

  public void handleError( Object connectionId, int code,
      String description )
  {
    fireError( (String) connectionId, code, description );
  }

  /**
   * The text passed on is prefixed with the id; id "421000" and description "timeout" give
   * "421000: timeout".
   */
  protected void fireError( String connectionId, int code,
      String description )
  {
    if ( this.listener5 != null )
    {
      this.listener5.writeTrailer( connectionId, code, connectionId + ": "
          + description );
    }
  }

  /**
   * Server-level messages use "0" as the connection id.
   */
  @Override
  public void logMessage( int code, String message )
  {
    fireError( "0", code, message );
  }

  /**
   * Forwarded only to a MetadataListener owner; the id must be a String or the cast throws.
   */
  public void sendText( Object connectionId, String text )
  {
    if ( this.handler != null )
    {
      this.handler.onValue( (String) connectionId, text );
    }
  }

  public void sendRequest( Object connectionId, byte[] inBuff,
      String first, String second, String third,
      boolean[] flags )
  {
    if ( this.handler != null )
    {
      this.handler.onBlob( (String) connectionId, inBuff, first,
          second, third, flags );
    }
  }

  public void sendExtended( Object connectionId, String first,
      String second, int[] intValues, String[] firstValues,
      String[] secondValues, String[] thirdValues )
  {
    if ( this.handler != null )
    {
      this.handler.onTable( (String) connectionId, first, second,
          intValues, firstValues, secondValues,
          thirdValues );
    }
  }

  /**
   * After the base wait, passes the interval to each connection with a positive idle timeout,
   * working on a clone so connections removed meanwhile do not disturb the loop.
   */
  @Override
  void waitFor( int interval ) throws ProviderException
  {
    super.waitFor( interval );
    Hashtable snapshot = (Hashtable) this.connections.clone();
    Enumerator ids = HashtableUtil.keys( snapshot );
    while ( ids.fetchNextItem() )
    {
      SecureTcpClient client = (SecureTcpClient) HashtableUtil
          .getValue( snapshot, ids.getValue() );
      if ( ( client != null )
          && ( client.getIdleTimeout() > 0 ) )
      {
        client.waitFor( interval );
      }
    }
  }

  /**
   * Runs processConnection for one connection on a thread made by CryptoConfigBase.newThread; the
   * thread is a daemon when useDaemonThreads is set and runs only after start is called.
   */
  class ConnectionThread implements Runnable
  {
    private SecureTcpClient connection = null;
    private Thread thread = null;

    public ConnectionThread( SecureTcpClient connection,
        boolean daemon )
    {
      this.connection = connection;
      this.thread = CryptoConfigBase.newThread( this );
      this.thread.setDaemon( daemon );
    }

    public void start()
    {
      this.thread.start();
    }

    @Override
    public void run()
    {
      ConnectionServer.this.processConnection( this.connection );
    }
  }
}
