/*
 * Declares logging callbacks on top of TlsEventListener: plain leveled messages, warnings and
 * errors by code, entries that add a code, size, flags or byte buffer, and query entries carrying
 * several strings. Only the signatures are given here.
 */
package SelveVik;

public interface Logger2 extends TlsEventListener
{
  public void logMessage( int level, String text );
  public void logWithCode( String code, int severity, String text );
  public void logWarning( int code, String text );
  public void logError( int code, String text );
  public void logSized( int severity, String code, int size, String text );
  public void logSizedWarning( int severity, String code, int size, String text );
  public void logEvent( int severity, String code, String text );
  public void logFlagged( int severity, String code, int size, String text, boolean[] flags );
  public void logInfo( int severity, String text );
  public void logDebug( int severity, String text );
  /**
   * The richest entry: severity, code, size and text together with a string tag and a raw byte
   * buffer.
   */
  public void logBytes( int severity, String code, int size, String text, String tag, byte[] buf );
  public void logTriple( String code, String level, String text );
  public void logQuery( String code, String text, String detail, String source, String target );
  public void logQueryTyped( String code, String first, String second, int flag, String third );
}
