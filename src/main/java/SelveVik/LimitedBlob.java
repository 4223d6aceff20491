/*
 * Caps reads from a source blob. length reports the smaller of the source length and the limit.
 * getBytes keeps a running count in bytesRead across calls, so all calls together return no more
 * than limit bytes. The stream readers wrap the source stream in LimitedInputStream with the same
 * limit, the search and write methods throw, and truncate only changes the limit.
 */
package SelveVik;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

// Read-only Blob wrapper that exposes at most 'limit' bytes of the source blob.
public class LimitedBlob implements Blob
{
  private int limit;
  private int bytesRead;
  private Blob sourceBlob;

  public LimitedBlob(Blob sourceBlob, int limit)
  {
    this.sourceBlob = sourceBlob;
    this.limit = limit;
    bytesRead = 0;
  }

  public long length() throws SQLException
  {
    return sourceBlob.length() > limit ? (long)limit : sourceBlob.length();
  }

  public byte[] getBytes(long loc, int length) throws SQLException
  {
    byte[] ret = null;
    // Example: with limit 100 and bytesRead 80, a request for 30 bytes takes the else branch,
    // fetches 20 and sets bytesRead to 100, so later calls ask the source for 0 bytes.
    if(bytesRead + length <= limit)
    {
      ret = sourceBlob.getBytes(loc, length);
      bytesRead += length;
    }
    else
    {
      ret = sourceBlob.getBytes(loc, limit - bytesRead);
      bytesRead = limit;
    }
    return ret;
  }

  public InputStream getBinaryStream() throws SQLException
  {
    // The cast requires the source stream to be a ByteArrayInputStream; any other stream type
    // throws ClassCastException.
    return new LimitedInputStream((ByteArrayInputStream)sourceBlob.getBinaryStream(), limit);
  }

  public long position(byte[] pattern, long start) throws SQLException
  {
    throw SqlExceptions.fromMessage("position() is not supported.");
  }

  public long position(Blob pattern, long start) throws SQLException
  {
    throw SqlExceptions.fromMessage("position() is not supported.");
  }

  public int setBytes(long pos, byte[] bytes) throws SQLException
  {
    throw SqlExceptions.fromMessage("setBytes() is not supported.");
  }

  public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException
  {
    throw SqlExceptions.fromMessage("setBytes() is not supported.");
  }

  public OutputStream setBinaryStream(long pos) throws SQLException
  {
    throw SqlExceptions.fromMessage("setBinaryStream() is not supported.");
  }

  public void truncate(long len) throws SQLException
  {
    // Only the cap changes; bytesRead and the source blob stay as they are, and the int cast wraps
    // values above the int range.
    limit = (int)len;
  }

  public void free() throws SQLException
  {
  }

  public InputStream getBinaryStream(long pos, long length) throws SQLException
  {
    return new LimitedInputStream((ByteArrayInputStream)sourceBlob.getBinaryStream(pos, length), limit);
  }
}
