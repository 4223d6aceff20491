package SelveVik;

import java.util.Vector;

/**
 * Collects JOSE header fields and renders them as a JSON object; subclasses add their own headers
 * first.
 */
abstract class JoseHeaderBase
  extends CloneableBase
{
  private TextBuffer contentType = new TextBuffer();
  private TextBuffer critical = new TextBuffer();
  private TextBuffer jwk = new TextBuffer();
  private TextBuffer jku = new TextBuffer();
  private TextBuffer keyId = new TextBuffer();
  private TextBuffer type = new TextBuffer();
  private TextBuffer x5c = new TextBuffer();
  private TextBuffer x5t = new TextBuffer();
  private TextBuffer x5tS256 = new TextBuffer();
  private TextBuffer x5u = new TextBuffer();
  private TextBuffer iv = new TextBuffer();
  private TextBuffer tag = new TextBuffer();
  private TextBuffer payload = new TextBuffer();
  private Vector customParams = new Vector();
  private StringList prolog = new StringList();
  private StringList epilog = new StringList();
  private StringList certificates = new StringList();
  private Vector additionalParts = new Vector();
  
  protected CertStoreConfig message = null;

  public JoseHeaderBase()
  {
    clearAll();
  }

  public void setKeyId( String a_KeyID )
  {
    keyId.set( a_KeyID );
  }

  public void addX5c( String a_Value )
  {
    // This replaces any earlier value rather than adding to a list.
    x5c.set( a_Value );
  }

  public void setX5t( String a_Value )
  {
    // The value is read as hex and rewritten into the target through writeDeflated.
    encodeBase64Into( a_Value, x5t );
  }


  public void setX5tS256( String a_Value )
  {
    encodeBase64Into( a_Value, x5tS256 );
  }

  public StringList getCertificates()
  {
    return certificates;
  }

  public void addCertificate( String a_Cert )
  {
    certificates.add( a_Cert );
  }

  public void clearCertificates()
  {
    certificates.clear();
  }

  public void addPart( String a_MimeBody )
  {        
    CertStoreConfig _part = new CertStoreConfig( 9, a_MimeBody, "", "*" );
    additionalParts.add( _part );
  }

  public void reset()
  {
    clearAll();
  }

  protected abstract void addHeaders( Vector a_Headers );

  @Override
  public String toString()
  {
    TextBuffer _sb = new TextBuffer();
    // A set payload is emitted by itself and every header field is ignored.
    if ( payload.length() > 0 )
    {
      CodecUtil.writeEncodedString( payload.getText(), _sb );
      return _sb.getText();
    }
    
    Vector _headers = new Vector();
    // Subclass headers come first, then the common ones in fixed order, then custom parameters.
    addHeaders( _headers );
    
    if ( type.length() > 0 )
      addHeader( _headers, "typ", type.getText(), 2 );
    if ( contentType.length() > 0 )
      addHeader( _headers, "cty", contentType.getText(), 2 );
    if ( critical.length() > 0 )
      addHeader( _headers, "crit", critical.getText(), 1 );
    if ( keyId.length() > 0 )
      addHeader( _headers, "kid", keyId.getText(), 2 );
    if ( jku.length() > 0 )
      addHeader( _headers, "jku", jku.getText(), 2 );
    if ( jwk.length() > 0 )
      addHeader( _headers, "jwk", jwk.getText(), 2 );
    if ( x5u.length() > 0 )
      addHeader( _headers, "x5u", x5u.getText(), 2 );
    if ( x5t.length() > 0 )
      addHeader( _headers, "x5t", x5t.getText(), 2 );
    if ( x5tS256.length() > 0 )
      addHeader( _headers, "x5t#S256", x5tS256.getText(), 2 );
    if ( x5c.length() > 0 )
      addHeader( _headers, "x5c", x5c.getText(), 1 );
    // iv and tag are stored raw and encoded only when written.
    if ( iv.length() > 0 )
    {
      TextBuffer _enc_value = new TextBuffer();
      CodecUtil.writeDeflated( iv.getBytes(), 0, iv.length(), _enc_value );
      addHeader( _headers, "iv", _enc_value.getText(), 2 );
    }
    if ( tag.length() > 0 )
    {
      TextBuffer _enc_value = new TextBuffer();
      CodecUtil.writeDeflated( tag.getBytes(), 0, tag.length(), _enc_value );
      addHeader( _headers, "tag", _enc_value.getText(), 2 );
    }

    for ( int i = 0; i < customParams.size(); i++ )
    {
      PairValue _p = (PairValue)customParams.get( i );
      addHeader( _headers, _p.getPrimary(), _p.getSecondary(), _p.getLevel() );
    }

    JsonStreamWriter _json = new JsonStreamWriter( this, this );
    _json.writeStartObject();
    for ( int i = 0; i < _headers.size(); i++ )
    {
      PairValue _header = (PairValue)_headers.get( i );
      _json.writeNamedValue( _header.getPrimary(), _header.getSecondary(), _header.getLevel() );
    }
    _json.writeEndObject();

    _sb.set( _json.getOutput() );
    return _sb.getText();
  }

  public static void addHeader( Vector a_Headers, String a_Primary, String a_Secondary, int a_Type )
  {
    PairValue _pair = new PairValue();
    _pair.setPrimary( a_Primary );
    _pair.setSecondary( a_Secondary );
    _pair.setLevel( a_Type );
    a_Headers.add( _pair );
  }

  /**
   * Writes certificates as a JSON array of PEM bodies with the marker lines and line breaks removed;
   * with none, nothing is written, not even brackets.
   */
  public static void writeCertificates( StringList a_Certificates, TextBuffer a_Target )
  {
    if ( a_Certificates.size() == 0 )
      return;
    TextBuffer _buf = new TextBuffer();
    a_Target.appendChar( '[' );
    for ( int i = 0; i < a_Certificates.size(); i++ )
    {
      if ( i > 0 )
        a_Target.appendChar( ',' );
      a_Target.appendChar( '\"' );
      _buf.set( a_Certificates.get( i ) );
      _buf.replace( "-----BEGIN CERTIFICATE-----", "" );
      _buf.replace( "-----END CERTIFICATE-----", "" );
      _buf.replace( "\r\n", "" );
      _buf.replace( "\n", "" );
      _buf.trim();
      a_Target.append( _buf.getText() );
      a_Target.appendChar( '\"' );
    }
    a_Target.appendChar( ']' );
  }

  /**
   * additionalParts is not cleared here, so parts added before reset remain.
   */
  private void clearAll()
  {
    contentType.clear();
    critical.clear();
    jwk.clear();
    jku.clear();
    keyId.clear();
    type.clear();
    x5c.clear();
    x5t.clear();
    x5tS256.clear();
    x5u.clear();
    iv.clear();
    tag.clear();
    payload.clear();
    customParams.clear();
    certificates.clear();
    prolog.clear();
    epilog.clear();
    
    message = null;
  }

  private void encodeBase64Into( String a_Hash, TextBuffer a_SB )
  {
    TextBuffer _base64 = new TextBuffer();
    // The target is cleared first, so an empty input leaves the field empty and omits its header.
    a_SB.clear();
    CodecUtil.writeHexDecoded( a_Hash, _base64 );
    CodecUtil.writeDeflated( _base64.getBytes(), 0, _base64.length(), a_SB );
  }
  

}
