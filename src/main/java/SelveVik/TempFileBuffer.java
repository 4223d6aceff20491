/*
 * Buffers written bytes in a ByteBuilder, or in a temp file created lazily in the given directory.
 * Writes append, count the bytes and update a CRC32. Reads consume from readPosition; in file mode
 * the first read seeks to offset 0 because reads and writes share one file pointer. reset closes
 * and deletes the temp file, empties memory and rewinds reading, but leaves the byte count and
 * checksum as they are. The input and output stream views wrap this object and are created once.
 */
package SelveVik;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Byte buffer kept in memory or in a temp file, depending on whether a directory path is given.
 */
class TempFileBuffer implements ByteSource, SeekableOutput
{
    /**
     * Updated with every byte written; reads and reset leave it unchanged.
     */
    private Crc32Checksum checksum = new Crc32Checksum();
    /**
     * Bytes written so far, returned by getLength. reset does not clear it.
     */
    private long written = 0;
    /**
     * Bytes consumed so far. While it is zero, the next file read first seeks to offset 0.
     */
    private long readPosition = 0;
    private ByteBuilder memoryBuffer = null;
    
    private RandomAccessFile tempStream = null;
    private File tempFile = null;
    /**
     * Zero or negative means unset, and getPosition then falls back to the written count.
     */
    private long declaredSize;
    
    private File directory = null;
    private boolean usesTempFile = false;
    
    private ByteSourceInputStream inputView = null;
    private WrappingOutputStream outputView = null;
    
    public TempFileBuffer(String directoryPath)
    {
        // A null or empty path selects memory mode. Any other path selects temp-file mode.
        if (directoryPath != null && directoryPath.length() > 0)
        {
            directory = new File(directoryPath);
            usesTempFile = true;
        }
        else
        {
            memoryBuffer = new ByteBuilder();
            usesTempFile = false;
        }
    }

    public RandomAccessFile getTempStream()
    {
        // Created on first access, so memory mode always gets null here. File mode creates the
        // file only when it is first read or written.
        if (usesTempFile && tempStream == null)
            tempStream = createTempStream(directory);
        return tempStream;
    }

    private RandomAccessFile createTempStream(File directory) throws ProviderException
    {
        try
        {
            // Created in the given directory with prefix "sevenzTemp" and suffix "tmpfile". An
            // IOException becomes a ProviderException.
            tempFile = File.createTempFile("sevenzTemp", "tmpfile", directory);
            return new RandomAccessFile(tempFile, "rw");
        }
        catch (IOException ex)
        {
            throw new ProviderException(ex);
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws ProviderException
    {
        long read = -1;
        if (usesTempFile)
        {
            try
            {
                // One file pointer serves both writing and reading. Seeking to 0 while nothing has
                // been read makes the first read start at the beginning, and later reads continue
                // from the pointer.
                if (readPosition <= 0)
                    getTempStream().seek(0);
                read = getTempStream().read(buffer, offset , length);
            }
            catch (IOException ex)
            {
                throw new ProviderException(ex);
            }
        }
        else
        {
            // In memory mode, with 10 stored bytes, readPosition 8 and length 5, this copies 2
            // bytes and returns 2. The next call finds nothing available and returns -1.
            long available = memoryBuffer.length() - readPosition; 
            if (available > 0)
            {
                read = Math.min(available, length);
                if (read > 0)
                {
                    byte[] content = memoryBuffer.copyRange((int) readPosition, (int) (readPosition + read));
                    for (int i = 0; i < read; i ++)
                        buffer[offset + i] = content[i];
                }
            }
        }

        // Only a positive count advances the position, so -1 at the end leaves it unchanged.
        if (read > 0)
            readPosition += read;
        return (int) read;
    }

    @Override
    public void write(byte[] content, int offset, int length)
    {
        if (usesTempFile)
        {
            try
            {
                getTempStream().write(content, offset, length);
            }
            catch (IOException ex)
            {
                throw new ProviderException(ex);
            }
        }
        else
        {
            try
            {
                // Called with the end index offset + length, not a length.
                memoryBuffer.append(content, offset, offset + length);
            }
            catch (Exception ex)
            {
                // Any exception from append becomes error 153, which asks for a TempPath setting.
                throw new ProviderException(153, "Out of memory, please set TempPath config.");
            }
        }
        // The count and checksum change only after the bytes were stored without an exception.
        this.written += length;
        checksum.update(content, offset, length);
    }

    int readByte() throws ProviderException
    {
        int read = -1;
        if (usesTempFile)
        {
            try
            {
                // Uses the same rule as read: the first read since a rewind starts from offset 0.
                if (readPosition <= 0)
                    getTempStream().seek(0);
                read = getTempStream().read();
            }
            catch (IOException ex)
            {
                throw new ProviderException(ex);
            }
        }
        else
        {
            // The byte is masked to 0..255, so 0xFF returns 255 and -1 stays reserved for end of
            // data.
            if (readPosition >= 0 && readPosition < memoryBuffer.length())
                read = 0xff & memoryBuffer.byteAt((int) readPosition);
            else
                read = -1;
        }
        
        if (read > -1)
            readPosition ++;
        return read;
    }

    void writeByte(int value) throws ProviderException
    {
        if (usesTempFile)
        {
            try
            {
                getTempStream().write(value);
            }
            catch (IOException ex)
            {
                throw new ProviderException(ex);
            }
        }
        else
            memoryBuffer.appendByte((byte)value);
        // The count and checksum advance only after a successful store, as in write.
        written ++;
        checksum.updateByte(value);
    }

    @Override
    public long getLength()
    {
        return written;
    }

    public void reset() throws ProviderException
    {
        // Closes and deletes the temp file. The next file access creates a new one through
        // getTempStream.
        if (tempStream != null)
        {
            try
            {
                tempStream.close();
                tempStream = null;
                tempFile.delete();
                tempFile = null;
            }
            catch (IOException ex)
            {
                throw new ProviderException(ex);
            }
        }
        
        if (memoryBuffer != null)
            memoryBuffer.reset();
        // Rewinds reading only. written, checksum and declaredSize keep their values.
        readPosition = 0;    
    }

    @Override
    public long getPosition()
    {
        // After setPosition(4096), this returns 4096 whatever was written. setPosition(0) restores
        // the written count.
        if (declaredSize > 0)
            return declaredSize;
        else
            return this.written;
    }

    @Override
    public void setPosition(long pos)
    {
        declaredSize = pos;
    }

    public byte[] getBuffer() throws ProviderException
    {
        // Only memory mode can return its bytes; file mode throws instead.
        if (usesTempFile)
            throw new ProviderException("Not to support get buffer when it uses temp file.");
        return memoryBuffer.toBytes();
    }

    @Override
    public InputStream openStream()
    {
        // Created once and reused, so every caller reads through the same position.
        if (inputView == null)
            inputView = new ByteSourceInputStream(this);
        return inputView;
    }

    @Override
    public OutputStream getStream()
    {
        if (outputView == null)
            outputView = new WrappingOutputStream(this);
        return outputView;
    }
}
