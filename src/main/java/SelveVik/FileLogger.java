/*
 * Writes log text and byte buffers to files built from one base path, and also passes each write
 * to an optional TextHandler. openLogFile has to run before any file output: it expands the
 * directory and file-name patterns, creates the directory, and reserves a unique "base.log" or
 * "base-N.log". Later writes append to base path plus an extension. Until a file is open, only the
 * handler gets data. Failures raise ProviderException with code 701, unless ignoreErrors is set;
 * then the failing step just returns.
 */
package SelveVik;

import java.io.File;
import java.io.FileOutputStream;

class FileLogger implements LogSink
{
  /**
   * Supplies the text for %Timestamp%, which is also the default file-name pattern.
   */
  public static String timestamp(){ return DateUtil.formatNow( "yyyy-MM-dd-HH-mm-ss-SSS" ); }

  /**
   * Base path with no extension, set by a successful openLogFile. Each write adds its own
   * extension. The empty string means no file is open, and appendToFile then skips disk output.
   */
  private String currentFile = "";
  /**
   * Directory from the last openLogFile after pattern expansion. getActiveDirectory reports it
   * only while a file is open.
   */
  private String logDir      = "";
  /**
   * Raw directory pattern, still holding %...% variables. openLogFile expands it again on every
   * call.
   */
  private String directory   = "";
  private boolean enabled    = false;
  private String fileNameTemplate = "%Timestamp%";
  private boolean overwrite  = false;
  /**
   * Optional receiver for every write. When null, sendToSink does nothing and only the file gets
   * data.
   */
  private TextHandler sink;
  /**
   * When true, directory, file-creation and write failures return quietly instead of throwing
   * ProviderException 701.
   */
  private boolean ignoreErrors;

  private static String tag = "";
  private static int counter = 0;
  /**
   * Static, so reserving a file name in openLogFile runs one caller at a time across every
   * FileLogger instance in the process.
   */
  private static Object LOCK = new Object();

  public FileLogger( TextHandler targetHandler )
  {
    sink = null;
    ignoreErrors = false;
    sink = targetHandler;
  }

  public void clearCurrentFile(){ currentFile = ""; }

  public boolean hasCurrentFile()    { return !currentFile.equals( "" ); }
  public boolean isDirectoryEmpty()  { return ( directory.length() == 0 ); }
  public boolean getIgnoreErrors()   { return ignoreErrors; }
  public void setIgnoreErrors( boolean value ){ ignoreErrors = value; }
  public String getCurrentFile()     { return currentFile; }

  /**
   * Returns the expanded directory once a file is open; before that, the raw pattern.
   */
  public String getActiveDirectory()
  {
    return ( hasCurrentFile() ) ? logDir
                                : directory;
  }

  public String getDirectory() { return directory; }
  public void setDirectory( String aDirectory ) { directory = aDirectory; }

  public String getFileNameTemplate() { return fileNameTemplate; }
  public void setFileNameTemplate( String v ) { fileNameTemplate = v; }

  public boolean getOverwrite() { return overwrite; }
  public void setOverwrite( boolean v ) { overwrite = v; }


  /**
   * Null or empty text is dropped. Otherwise the encoded bytes go to the file and to the handler,
   * with CRLF trimming enabled for the handler only.
   */
  public void writeString( String ext, String text ) throws ProviderException
  {
    if( text == null || text.length() == 0 ) return;

    byte[] buffer = StringUtil.encodeString( text );

    appendToFile( ext, buffer, 0, buffer.length );
    sendToSink( ext, buffer, 0, buffer.length, true );
  }


  public void writeBytesNamed( String ext, byte[] buffer ) throws ProviderException
  {
    writeRange( ext, buffer, 0, buffer.length );
  }


  /**
   * Offsets past the end and non-positive lengths are ignored. The length is clamped so the write
   * never reads past the buffer.
   */
  public void writeRange( String ext, byte[] buffer, int offset, int length )
    throws ProviderException
  {
    if( buffer == null || offset >= buffer.length || length <= 0 ) return;

    // Example: buffer of 10 bytes, offset 6, length 8 gives count = min(4, 8) = 4.
    int count = Math.min( buffer.length - offset, length );

    if( count <= 0 ) return;

    appendToFile( ext, buffer, offset, count );
    sendToSink( ext, buffer, offset, count, false );
  }


  public void openLogFile() throws ProviderException
  {
    // Expansion happens at open time, so %Timestamp% and %Date% in the directory take the time of
    // this call.
    logDir = expandPattern( sink, directory );
    String dir = logDir;

    try
    {
      dir = new File( dir ).getCanonicalPath();

      // A trailing separator lets the expanded file name be joined directly below.
      if( !dir.endsWith( File.separatorChar + "" ) ) dir += File.separatorChar;

      File dirFile = new File( dir );
      dirFile.mkdirs();
    }
    catch( Exception ex )
    {
      if( ignoreErrors ) return;

      String msg = "Cannot create log directory \"" + dir + "\": " + ProviderException.describe( ex );
      throw new ProviderException( 701, msg );
    }

    String template = fileNameTemplate;

    // A null or empty template falls back to the timestamp name.
    if( template == null || template.length() <= 0 )
    {
      template = "%Timestamp%";
    }

    String basePath = dir + expandPattern( sink, template );

    synchronized( LOCK )
    {
      // Example: base "logs/run" tries "logs/run.log", then "logs/run-2.log" up to
      // "logs/run-2000.log". createNewFile creates the file only if it is absent, so a name
      // another writer has taken is skipped.
      File firstCandidate = new File( basePath + ".log" );

      try
      {
        if( firstCandidate.exists() || !firstCandidate.createNewFile() )
        {
          boolean created = false;
          int attempt;

          for( attempt = 2; attempt <= 2000; attempt++ )
          {
            File alt = new File( basePath + "-" + attempt + ".log" );

            if( !alt.exists() && alt.createNewFile() )
            {
              created = true;
              break;
            }
          }

          if( !created )
          {
            if( ignoreErrors ) return;

            String msg3 = "Cannot create log file in directory \"" + dir + "\": access denied or too many duplicate logs detected.";
            throw new ProviderException( 701, msg3 );
          }

          // The attempt number becomes part of the base path, so later writes with any extension
          // share the "-N" suffix.
          basePath = basePath + "-" + attempt;
        }
      }
      catch( Exception ex )
      {
        if( ignoreErrors ) return;

        String msg2 = "Cannot create log file in directory \"" + dir + "\": " + ProviderException.describe( ex );
        throw new ProviderException( 701, msg2 );
      }
    }

    // currentFile changes only after a name was reserved. Every failure path above returns or
    // throws before this point.
    currentFile = basePath;

    // With overwrite set, the .log file reserved above is deleted again. The next append recreates
    // it, and a failed delete is ignored.
    if( overwrite )
    {
      try
      {
        File existing = new File( currentFile + ".log" );
        existing.delete();
      }
      catch( Exception ex ) {}
    }
  }


  /**
   * Scans the pattern once. Text between two '%' signs is a variable name: Timestamp, Date and
   * "date:<format>" are filled from the clock, and other names are offered to the handler's
   * accept. Patterns that are null or one character long come back unchanged. Example:
   * "app-%Date%" gives "app-" followed by the formatted current date.
   */
  private String expandPattern( TextHandler targetHandler, String pattern )
  {
    if( pattern == null || pattern.length() <= 1 ) return pattern;

    StringBuffer result = new StringBuffer();
    StringBuffer varBuffer = new StringBuffer();
    boolean inVariable = false;

    char[] chars = pattern.toCharArray();

    for( int i = 0; i < chars.length; i++ )
    {
      char c = chars[i];

      if( inVariable )
      {
        if( c == '%' )
        {
          inVariable = false;
          String varName = varBuffer.toString();
          varBuffer.setLength( 0 );

          if( varName.equalsIgnoreCase( "Timestamp" ) )
          {
            result.append( timestamp() );
          }
          else if( varName.equalsIgnoreCase( "Date" ) )
          {
            result.append( DateUtil.formatNow( "yyyy-MM-dd" ) );
          }
          else if( varName.toLowerCase().startsWith( "date:" ) )
          {
            // substring(5) removes the "date:" prefix; the rest is used as the date format.
            result.append( DateUtil.formatNow( varName.substring( 5 ) ) );
          }
          else if( targetHandler == null || !targetHandler.accept( result, varName ) )
          {
            result.append( '%' + varName );
            inVariable = true;
          }
        }
        else
        {
          varBuffer.append( c );
        }
      }
      else if( c == '%' )
      {
        inVariable = true;
      }
      else
      {
        result.append( c );
      }
    }

    // An unclosed variable is emitted as written. Example: "log%x" ends with result "log" and
    // buffer "x", giving "log%x".
    if( inVariable ) result.append( '%' );

    if( varBuffer.length() > 0 ) result.append( varBuffer.toString() );

    return result.toString();
  }


  /**
   * Turns a file extension into the handler's key. Example: ".log" becomes "LOG" and ".dat1"
   * becomes "DAT1".
   */
  private String toUpperExtension( String ext )
  {
    if( ext.charAt( 0 ) == '.' ) return ext.substring( 1 ).toUpperCase();

    return ext.toUpperCase();
  }


  /**
   * Opens in append mode and closes on every call, so no file handle is held between writes.
   */
  private void appendToFile( String ext, byte[] buffer, int offset, int length )
  {
    if( currentFile.length() == 0 ) return;

    FileOutputStream out = null;

    try
    {
      out = new FileOutputStream( currentFile + ext, true );
      out.write( buffer, offset, length );
    }
    catch( Exception ex )
    {
      if( ignoreErrors ) return;

      String msg = "Unable to write log file " + currentFile + ": " + ProviderException.describe( ex );
      throw new ProviderException( 701, msg );
    }
    finally
    {
      if( out != null )
      {
        try { out.close(); } catch( Exception ex ) {}
      }
    }
  }


  /**
   * When stripCRLF is set, CRLF_BYTES pairs are peeled off the start first, then off the end.
   * Example: with P as the pair, the 7 bytes "P abc P" become "abc". Content made only of pairs
   * sends nothing.
   */
  private void sendToSink( String ext, byte[] buffer, int offset, int length, boolean stripCRLF )
  {
    if( sink == null ) return;

    if( stripCRLF )
    {
      int startOffset = offset;
      // endOffset is a length counted from startOffset, not an absolute index.
      int endOffset   = length;

      while( endOffset >= 2 )
      {
        if( buffer[startOffset] == CryptoConfigBase.CRLF_BYTES[0] && buffer[startOffset + 1] == CryptoConfigBase.CRLF_BYTES[1] )
        {
          startOffset += 2;
          endOffset   -= 2;
        }
        else if( buffer[startOffset + endOffset - 2] == CryptoConfigBase.CRLF_BYTES[0]
              && buffer[startOffset + endOffset - 1] == CryptoConfigBase.CRLF_BYTES[1] )
        {
          endOffset -= 2;
        }
        else
        {
          break;
        }
      }

      if( endOffset <= 0 ) return;

      offset = startOffset;
      length = endOffset;
    }

    // When the range is the whole buffer it is passed as is; otherwise the range is copied into a
    // new array.
    if( offset == 0 && length == buffer.length )
    {
      sink.store( toUpperExtension( ext ), buffer );
    }
    else
    {
      byte[] trimmed = new byte[length];
      System.arraycopy( buffer, offset, trimmed, 0, length );
      sink.store( toUpperExtension( ext ), trimmed );
    }
  }


  @Override
  public void writeBytes( String suffix, byte[] buffer, int offset, int length )
  {
    // Binary chunks go to an extension of ".dat" plus the suffix. Example: suffix "1" writes to
    // base path + ".dat1" under handler key "DAT1".
    writeRange( ".dat" + suffix, buffer, offset, length );
  }


  @Override
  public void appendBytes( String ext, byte[] buffer, int offset, int length )
  {
    writeRange( ext, buffer, offset, length );
  }


  @Override
  public boolean isEnabled() { return enabled; }

  public void setEnabled( boolean value ) { enabled = value; }

  /**
   * Reports 3 while enabled and 1 otherwise.
   */
  @Override
  public int getLevel() { return ( enabled ) ? 3 : 1; }


  /**
   * Ignores level and context. Text that does not end in "\n" gets "\r\n" appended, then goes to
   * the ".log" file through writeRange, so the handler sees it without CRLF trimming.
   */
  @Override
  public void log( int level, String text, String context )
  {
    if( enabled )
    {
      String msg = text;
      if( !msg.endsWith( "\n" ) ) msg += "\r\n";

      writeBytesNamed( ".log", StringUtil.getBytes( msg ) );
    }
  }
}
