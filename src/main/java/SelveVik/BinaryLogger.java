/*
 * Declares logging callbacks on top of TlsEventListener: leveled lines, warnings, errors, labeled
 * text, and raw or labeled binary payloads.
 */
package SelveVik;

public interface BinaryLogger extends TlsEventListener
{
  public void logLine( int level, String message );
  public void logWarn( int level, String message );
  public void logErr( int level, String message );
  public void logNamed( String label, String payload );
  public void logBinary( int flag, long payload, int length, byte[] extra );
  public void logBytesNamed( String label, byte[] payload );
}
