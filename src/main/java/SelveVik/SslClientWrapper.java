package SelveVik;

import javax.net.ssl.SSLSocket;

/**
 * Forwards setup calls to a SecureTcpClient and relays its notifications to an optional listener.
 */
public class SslClientWrapper
  implements GisbSenderListener
{

  private SecureTcpClient engine = null;

  private SslClientListener listener = null;

  public SslClientWrapper()
  {
    this( null );
  }

  public SslClientWrapper( SslClientListener a_Listener )
  {
    this( a_Listener, null );
  }

  public SslClientWrapper( SslClientListener a_Listener, Object a_Owner )
  {
    listener = a_Listener;
    try
    {
      // The owner defaults to this wrapper when none is given.
      engine = new SecureTcpClient(
          this,
          (a_Owner != null) ? a_Owner : this );
      // Defaults are applied with events off inside the initializing flag.
      engine.initializing = true;
      engine.setEventsEnabled( false );
      engine.setSendBytes( new byte[0] );
      engine.setKeepAlive( false );
      engine.setLinger( true );
      engine.setLocalPort( 0 );
      engine.setRemoteHost( "" );
      engine.setRemotePort( 0 );
      engine.setSslProviderMode( 0 );
      engine.setSslMode( 3 );
      // Idle timeout of 60 seconds times one.
      engine.setIdleTimeout( 60 * 1 );
    } catch ( ProviderException ex )
    {
    }
    // Runs after the try, so the flag is cleared even when a setter above threw.
    engine.initializing = false;
  }

  public void send( String a_Path )
  {
    try
    {
      // Provider errors are rethrown unchecked here and in the other methods below.
      engine.setSslAcceptServerCert( new CertStoreConfig( a_Path ) );
    } catch ( ProviderException ex )
    {
      throw new ErrorCodeException( ex );
    }
  }

  public void sendEntry( int a_StoredType, String a_StorePath, String a_StorePassword, String a_StoreAlias )
  {
    try
    {
      engine.setSslAcceptServerCert( new CertStoreConfig( a_StoredType, a_StorePath, a_StorePassword, a_StoreAlias ) );
    } catch ( ProviderException ex )
    {
      throw new ErrorCodeException( ex );
    }
  }

  public void setTimeout( int a_Time )
  {
    try
    {
      // The given value is passed to the engine as the SSL provider mode.
      engine.setSslProviderMode( a_Time );
    } catch ( ProviderException ex )
    {
      throw new ErrorCodeException( ex );
    }
  }

  public SSLSocket getSocket()
  {
    return engine.getSslSocket();
  }

  public String getValue( String a_CommandID )
  {
    try
    {
      return engine.getConfigValueByName( a_CommandID );
    } catch ( ProviderException ex )
    {
      throw new ErrorCodeException( ex );
    }
  }


  @Override
  public void notifyError( int a_Code, String a_Message )
  {
    // Notifications are dropped while no listener is set, here and in the other callbacks.
    if ( listener != null )
      listener.onError( a_Code, a_Message );
  }

  @Override
  public void notifyHeader( String a_Message, int a_Code, String a_Predefined )
  {
    if ( listener != null )
      listener.onStatus( a_Message, a_Code, a_Predefined );
  }

  @Override
  public void notifyData( byte[] a_Data, boolean a_Checked )
  {
    if ( listener != null )
      listener.onData( a_Data, a_Checked );
  }

  @Override
  public void notifyWarning( int a_WarningCode, String a_Message )
  {
    if ( listener != null )
      listener.onWarning( a_WarningCode, a_Message );
  }

  @Override
  public void notifyInfo( int a_InfoCode, String a_Message )
  {
    if ( listener != null )
      listener.onFailure( a_InfoCode, a_Message );
  }

  @Override
  public void notifyDone()
  {
    if ( listener != null )
      listener.onEnd();
  }

  @Override
  public void onCertificate(
          byte[] a_Data,
          String a_Folder,
          String a_Files,
          String a_Passwords,
          boolean[] a_Statuses )
  {
    if ( listener != null )
      listener.onEntry( a_Data, a_Folder, a_Files, a_Passwords, a_Statuses );
  }

  @Override
  public void onTlsStatus( String a_Message )
  {
    if ( listener != null )
      listener.onText( a_Message );
  }

  // The names SslConfigHelper calls.
  public String config(String setting) { return getValue(setting); }
  public void loadServerCertFile(String path) { send(path); }
  public void setServerCert(int storeType, String store, String password, String subject) { sendEntry(storeType, store, password, subject); }
}
