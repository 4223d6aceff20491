/*
 * Holds the state of one file transfer: the remote handle, offsets, byte counters, remote
 * timestamps and the local stream being read or written. A download target is attached with
 * openDownloadFile or setOutputStream, and an upload source with setUploadStream, which takes an
 * input such as the one openUploadFile returns. Each of these clears the closed flag, and
 * closeStreams sets it again. Several accessor pairs share one field, so the handle and buffer,
 * the requested offset and start byte, and the written and uploaded counts always move together.
 */
package SelveVik;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class FileTransfer
{
  private byte[] buffer = null;
  /**
   * Also backs getRequestedOffset and setRequestedOffset, so moving the requested offset changes
   * the start byte that openDownloadFile checks.
   */
  private long startByte = 0L;
  private long position = 0L;
  private long length = 0L;
  /**
   * Shared by addBytesWritten and addUploadedBytes; calling both for one chunk counts it twice.
   */
  private long bytesWritten = 0L;
  private long bytesRead = 0L;
  private long totalSize = 0L;
  private long sentBytes = 0L;
  private long receivedBytes = 0L;
  /**
   * Starts true, so a fresh transfer reports closed until a stream is attached.
   */
  private boolean closed = true;
  private OutputStream output = null;
  private InputStream input = null;
  /**
   * When false, closeStreams only flushes and detaches the streams and leaves closing them to
   * whoever supplied them.
   */
  private boolean ownsStreams = true;
  // When a real-time upload stops waiting for the file to grow.
  private DateUtil deadline = null;
  private String fileName = "";
  private String localFile = "";
  // Remote times in milliseconds, applied to the local file after a download.
  private long modifiedTime = 0L;
  private long accessTime = 0L;
  private long creationTime = 0L;

  // Outstanding request ids and the transfer state.
  public IntQueue stats = new IntQueue();

  public long offset = 0L;

  public void setBuffer(byte[] buffer)
  {
    this.buffer = buffer;
  }

  // The buffer holds the remote file handle (SSH_FXP_HANDLE).
  public byte[] getHandle()
  {
    return this.buffer;
  }

  public void setHandle(byte[] handle)
  {
    this.buffer = handle;
  }

  // The offset of the next read request; it starts at the start byte.
  public long getRequestedOffset()
  {
    return this.startByte;
  }

  public void setRequestedOffset(long offset)
  {
    this.startByte = offset;
  }

  public long getModifiedTime()
  {
    return this.modifiedTime;
  }

  public void setModifiedTime(long millis)
  {
    this.modifiedTime = millis;
  }

  public long getAccessTime()
  {
    return this.accessTime;
  }

  public void setAccessTime(long millis)
  {
    this.accessTime = millis;
  }

  public long getCreationTime()
  {
    return this.creationTime;
  }

  public void setCreationTime(long millis)
  {
    this.creationTime = millis;
  }

  public byte[] getBuffer()
  {
    return this.buffer;
  }

  public long getStartByte()
  {
    return this.startByte;
  }

  public void setStartByte(long startByte)
  {
    this.startByte = startByte;
  }

  public long getPosition()
  {
    return this.position;
  }

  public void setPosition(long position)
  {
    this.position = position;
  }

  public long getLength()
  {
    return this.length;
  }

  public void setLength(long length)
  {
    this.length = length;
  }

  public long getSentBytes()
  {
    return this.sentBytes;
  }

  public void setSentBytes(long sentBytes)
  {
    this.sentBytes = sentBytes;
  }

  public long getReceivedBytes()
  {
    return this.receivedBytes;
  }

  public void setReceivedBytes(long receivedBytes)
  {
    this.receivedBytes = receivedBytes;
  }

  public long getTotalSize()
  {
    return this.totalSize;
  }

  public void setTotalSize(long totalSize)
  {
    this.totalSize = totalSize;
  }

  public OutputStream getOutput()
  {
    return this.output;
  }

  public InputStream getInput()
  {
    return this.input;
  }

  public OutputStream getOutputStream()
  {
    return this.output;
  }

  public InputStream getInputStream()
  {
    return this.input;
  }

  public boolean isClosed()
  {
    return this.closed;
  }

  public DateUtil getDeadline()
  {
    return this.deadline;
  }

  public void setDeadline(DateUtil deadline)
  {
    this.deadline = deadline;
  }

  public long getBytesWritten()
  {
    return this.bytesWritten;
  }

  public void addBytesWritten(long count)
  {
    this.bytesWritten += count;
  }

  public long getUploadedBytes()
  {
    return this.bytesWritten;
  }

  public void addUploadedBytes(long count)
  {
    this.bytesWritten += count;
  }

  public void addReceivedBytes(long count)
  {
    this.receivedBytes += count;
  }

  public long getBytesRead()
  {
    return this.bytesRead;
  }

  public void addBytesRead(long count)
  {
    this.bytesRead += count;
  }

  public void setFileName(String fileName)
  {
    this.fileName = fileName;
  }

  public String getFileName()
  {
    return this.fileName;
  }

  public void setLocalFile(String localFile)
  {
    this.localFile = localFile;
  }

  public String getLocalFile()
  {
    return this.localFile;
  }

  FileTransfer(String fileName, byte[] buffer)
  {
    this.fileName = fileName;
    this.buffer = buffer;
  }

  public void close()
  {
    closeStreams();
  }

  /**
   * Flushes the output even when it is not owned, but closes either stream only when ownsStreams
   * is set, swallowing any I/O error. Both fields are nulled, so a second call does nothing beyond
   * setting closed again.
   */
  public void closeStreams()
  {
    if (this.output != null) {
      try
      {
        this.output.flush();
      }
      catch (IOException ignored) {}
      if (this.ownsStreams) {
        try
        {
          this.output.close();
        }
        catch (IOException ignored) {}
      }
      this.output = null;
    }
    if (this.input != null)
    {
      if (this.ownsStreams) {
        try
        {
          this.input.close();
        }
        catch (IOException ignored) {}
      }
      this.input = null;
    }
    this.closed = true;
  }

  /**
   * An empty localFile opens no stream yet still marks the transfer open with a null output. A
   * fresh download (startByte 0) fails if the file exists and overwrite is false; a resumed one
   * (startByte > 0) fails if the file is missing.
   */
  public void openDownloadFile(String localFile, boolean overwrite)
    throws ProtocolException
  {
    if (localFile.length() > 0) {
      File file = new File(localFile);
      if ((!overwrite) && (file.exists()) && (this.startByte == 0L))
      {
        throw new ProtocolException(1108, "Cannot download file: LocalFile exists and Overwrite is set to false.");
      }

      if ((this.startByte > 0L) && (!file.exists()))
      {
        throw new ProtocolException(1107, "Cannot download file: LocalFile does not exist and StartByte > 0");
      }

      // Example: overwrite true with startByte 0 truncates the file, while overwrite false with a
      // missing file opens in append mode, which creates it.
      try
      {
        // append unless overwriting from the beginning
        this.output = new BufferedOutputStream(new FileOutputStream(localFile, (!overwrite) || (this.startByte > 0L)));
      } catch (IOException e) {
        throw new ProtocolException(306, "Cannot create file: " + ProtocolException.describe(e));
      }
    }
    this.localFile = localFile;
    this.ownsStreams = true;
    this.closed = false;
  }

  /**
   * Returns a stream positioned by skipping startByte bytes; nothing here keeps a reference to it,
   * so closing it is up to the caller.
   */
  public static InputStream openUploadFile(String path, long[] sizeOut, long startByte)
    throws ProtocolException
  {
    Object stream = null;
    if (path.length() == 0) {
      throw new ProtocolException(1107, "You must set LocalFile or UploadStream before attempting to upload.");
    }

    File file = new File(path);
    if (!file.exists()) {
      throw new ProtocolException(1107, "Cannot upload file: LocalFile does not exist.");
    }
    // sizeOut needs at least one slot and receives the full file length, not the length left after
    // startByte.
    sizeOut[0] = file.length();
    try
    {
      stream = new FileInputStream(path);
    } catch (IOException e) {
      throw new ProtocolException(303, "Cannot open LocalFile: " + ProtocolException.describe(e));
    }
    if (startByte > 0L) {
      try {
        ((FileInputStream)stream).skip(startByte);
      } catch (IOException e) {
        throw new ProtocolException(303, "Cannot seek into LocalFile: " + ProtocolException.describe(e));
      }
    }

    return (InputStream)stream;
  }

  /**
   * Marks the transfer open without the local-file checks openDownloadFile makes.
   */
  public void setOutputStream(OutputStream output, boolean ownsStreams)
  {
    this.closed = false;
    this.output = output;
    this.ownsStreams = ownsStreams;
  }

  /**
   * Resets position to 0 for the new upload but leaves the byte counters untouched.
   */
  public void setUploadStream(String localFile, InputStream input, boolean ownsStreams)
  {
    this.localFile = localFile;
    this.closed = false;
    this.input = input;
    this.ownsStreams = ownsStreams;
    this.position = 0L;
  }
}
