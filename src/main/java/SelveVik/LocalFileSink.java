package SelveVik;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds the input and output streams of a transfer and counts the bytes moved through them.
 */

class LocalFileSink extends ProgressTracker
  {
    String path = "";
    String directory = "";
    OutputStream output = null;
    boolean ownsOutput = false;
    InputStream input = null;
    boolean ownsInput = false;
    long bytesTransferred = 0;
    String fileName = "";
    String suffix = "";
    int bufferSize = 0;
    int mode = 0;
    boolean overwrite = false;

    LocalFileSink(int options)
      {
        mode = options;
      }

    /**
     * Selects the output: the given stream, or else a new local file in the given directory.
     * 
     * @param filePath
     *          directory in which the local file is created
     * @param aStream
     *          stream to write to instead of a local file
     * @param overWrite
     *          whether an existing local file may be replaced
     */
    public void open(String filePath, OutputStream aStream, boolean overWrite)
      throws ProviderException
      {
        // A given stream takes priority and is not owned, so close(false) leaves it open.
        if (aStream != null)
          {
            ownsOutput = false;
            output = aStream;
          }
        else if (filePath != null && filePath.length() > 0 && fileName != null
                        && fileName.length() > 0)
          {
            ownsOutput = true;
            // Adds a trailing slash so the file name is joined as a child, for example "out" plus
            // "a.txt" gives "out/a.txt".
            if (!filePath.endsWith("/"))
              filePath = filePath + "/";
            // Refuses with error 613 when the file exists and overwrite is off.
            if (!overWrite && new File(filePath + fileName).exists())
              throw new ProviderException(613,
                                                  "LocalFile exists and Overwrite is set to False.");
            try
              {
                output = new BufferedOutputStream(new FileOutputStream(filePath + fileName));
              }
            catch (IOException error)
              {
                throw new ProviderException(error);
              }
          }
      }

    public void write(byte[] data) throws IOException
      {
        if (data != null && data.length > 0)
          {
            // Bytes are counted even when there is no output, so progress still advances.
            bytesTransferred += data.length;
            if (output != null)
              output.write(data);
          }
      }

    public int read(byte[] buffer) throws IOException
      {
        // input must be set first; end of stream (-1) is not counted.
        int available = input.read(buffer);
        if (available > 0)
          bytesTransferred += available;
        return available;
      }

    /**
     * Closes the streams this object owns, or all streams when forced.
     */
    public void close(boolean force) throws IOException
      {
        // Only owned streams are closed unless force is set; if closing output fails, input is
        // left open.
        if (output != null && (ownsOutput || force))
          output.close();
        if (input != null && (ownsInput || force))
          input.close();
      }

    /**
     * Ignores any IOException raised while closing.
     */
    public void closeQuietly(boolean force)
      {
        try
          {
            close(force);
          }
        catch (IOException e)
          {
          }
      }

    public int getLength()
      {
        // Returns a percentage from computePercent, not a byte count.
        return computePercent(bytesTransferred);
      }
  }
