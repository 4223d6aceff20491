/*
 * Passes every read through to the wrapped stream and copies each byte read to the logger under
 * the role label. The contentLength text given to the constructor is logged first. Nothing is
 * logged when the logger is null or disabled.
 */
package SelveVik;

import java.io.IOException;
import java.io.InputStream;

/*
InputStream wrapper that copies the given text and everything read to a logger.
*/
class LoggingInputStream extends InputStream
{
    private String label = "";
    private LogSink log = null;
    private InputStream stream = null;

  public LoggingInputStream(InputStream source, LogSink logger, String role, String contentLength)
  {
      this.stream = source;
      this.log = logger;

      if(role == null)
      {
        role = "";
      }

      this.label = role;

      // A null or empty text writes nothing.
      logText(contentLength);

  }

  public int available() throws IOException
  {
          return( stream.available() );
  }

  public int read() throws IOException
  {
        int retVal = stream.read();

        // End of stream (-1) is returned without logging.
        if( retVal != -1 )
        {
           byte[] bytes = new byte[1];

           bytes[0] = (byte)( retVal & 0xFF );

           logBytes(bytes,0,1);
        }

        return retVal;

  }

  public int read(byte[] b, int off, int len) throws IOException
  {
        int bytesRead = stream.read(b,off,len);

        // Only positive counts are logged, so results of 0 and -1 leave the log untouched.
        if( bytesRead > 0 )
        {
           logBytes(b,off,bytesRead);
        }

        return bytesRead;
  }

  public void close() throws IOException
  {
        stream.close();
  }

  private void logText(String text)
  {
     String data = text;

     if( log != null && log.isEnabled() )
     {
          if( data == null || data.length() == 0 )
          {
            return;
          }

          // The text is padded to end with a blank line: "abc" gains "\r\n\r\n", "abc\r\n" gains
          // one "\r\n", and text already ending in "\r\n\r\n" stays as it is.
          if(!data.endsWith("\r\n\r\n") )
          {
            if(data.endsWith("\r\n") )
            {
               data = data + "\r\n";
            }
            else
            {
               data = data + "\r\n\r\n";
            }
          }

          byte[] bytes = StringUtil2.getBytes(data);

          log.writeBytes(label,bytes,0,bytes.length);
     }

  }

  private void logBytes(byte[] data, int offset, int length)
  {
     if( log != null && log.isEnabled() )
     {

        log.writeBytes(label,data,offset,length);

     }
  }

}
