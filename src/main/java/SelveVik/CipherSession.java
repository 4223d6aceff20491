package SelveVik;

/**
 * Forwards setup and property calls to a CertificateProvider and relays its callbacks to an
 * optional listener.
 */
public class CipherSession
 implements ProcessCallback
{
	
	private CertificateProvider engine = null;
	private CipherResultListener listener = null;
	
	public CipherSession()
	{
		this( null );
	}
	
  public CipherSession( CipherResultListener a_Listener )
  {
    this( a_Listener, null );
  }

  /**
   * The engine's owner defaults to this wrapper when none is given.
   */
  public CipherSession( CipherResultListener a_Listener, Object a_Owner )
	{
    listener = a_Listener;
		try
		{
      engine = new CertificateProvider(
          this,
          (a_Owner != null) ? a_Owner : this );
      // Defaults are applied inside the initializing flag, with events off.
      engine.initializing = true;
      engine.setEventsEnabled( false );
      engine.setStoreData( "MY".getBytes() );
      engine.setStorePassword( "" );
      engine.setStoreType( 0 );
      engine.setExportFormat( "PFX" );
      engine.setExportPending(true);
		} catch ( ProviderException ex )
		{
		}
    // Runs after the try, so the flag is cleared even when a setter above threw.
    engine.initializing = false;
	}
  
  public void setListener( CipherResultListener a_Listener )
  {
    listener = a_Listener;
  }
	
  /**
   * The material is cloned, so later changes by the caller do not reach the engine; null passes
   * through.
   */
  public void setKeyMaterial( byte[] a_Material )
  {
    try
    {
      engine.setCertificate(
          new CertStoreConfig( ( a_Material != null ) ? (a_Material.clone()) : null ) );
    } catch ( ProviderException ex )
    {
      // Checked provider errors are rethrown unchecked here and in the other setters and getters
      // below.
      throw new ErrorCodeException( ex );
    }
  }

  public String getAlgorithm()
	{
    // Each getter returns a field of the current certificate, as named by the engine call rather
    // than by the method name.
    return engine.getCertificate().getNotAfter();
	}

  public String getProvider()
  {
    return engine.getCertificate().getIssuerName();
  }

  public String getVersion()
  {
    return engine.getCertificate().getSubjectAltNames();
  }
  
  public String getCipherSuite()
  {
    return engine.getCertificate().getSerialNumber();
  }
  
  public String getCurve()
  {
    return engine.getCertificate().getIssuerHash();
  }
  
  public String getMode()
  {
    return engine.getCertificate().getSubjectName();
  }
  
	
  public void update( byte[] a_Message )
  {
    try
    {
      engine.setStoreData( (a_Message != null) ? (a_Message.clone()) : null );
    } catch ( ProviderException ex )
    {
      throw new ErrorCodeException( ex );
    }
  }
  
	
  public void setPassword( String a_DST )
  {
    try
    {
      // The string is converted with the engine's charset and stored as data.
      engine.setStoreData( StringUtil.toBytes( a_DST, engine.getCharset() ) );
    } catch ( ProviderException ex )
    {
      throw new ErrorCodeException( ex );
    }
  }

  public void setIterations( int a_Predefined )
  {
    try
    {
      engine.setStoreType( a_Predefined );
    } catch ( ProviderException ex )
    {
      throw new ErrorCodeException( ex );
    }
  }

  public String convert( String a_Value )
	{
    try
    {
      return engine.getConfigValueByName( a_Value );
    } catch ( ProviderException ex )
    {
      throw new ErrorCodeException( ex );
    }
	}
	
  public String finish()
	{
    try
    {
      return engine.readCertificates();
    } catch ( ProviderException ex )
    {
      throw new ErrorCodeException( ex );
    }
	}
	
	public void reset()
  {
    try
    {
      engine.reset();
    } catch ( ProviderException ex )
    {
      throw new ErrorCodeException( ex );
    }
	}
	
  @Override
  public void onSignatureResult(
      byte[] a_Data,
      String a_Type,
      String a_UID,
      String a_Mode,
      int a_ProcessedBytes,
      int a_Result )
  {
    // Callbacks are dropped when no listener is set, here and in the other callbacks.
    if ( listener != null )
      listener.onEntry( a_Data, a_Type, a_UID, a_Mode, a_ProcessedBytes, a_Result );
  }
  
  @Override
  public void onVerifyResult(
      byte[] a_Data,
      String a_Mode,
      String a_Type,
      String a_UID,
      boolean a_IsValid )
  {
    if ( listener != null )
      listener.onEntry( a_Data, a_Mode, a_Type, a_UID, a_IsValid );
  }
  
  @Override
  public void onCallbackError(
      int a_ErrorCode,
      String a_Error,
      String a_OriginUID )
  {
    if ( listener != null )
      listener.onEntry( a_ErrorCode, a_Error, a_OriginUID );
  }
}
