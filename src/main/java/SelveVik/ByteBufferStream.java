package SelveVik;

import java.io.IOException;
import java.io.InputStream;

/**Implements an InputStream for a byte array, expandable.
 */
class ByteBufferStream extends InputStream
{
    /**
     * Index of the next byte to return. It goes back to 0 when the read data is compacted.
     */
    int position = 0;
    byte[] buffer = null;
    
    public ByteBufferStream(byte[] buffer)
    {
        this.buffer = buffer;
    }

    public void append(byte[] data, int offset, int len)
    {
        // Grows the array to exactly buffer.length + len bytes, keeping the existing contents in place.
        int end = buffer.length;
        if (len > 0)
        {
            byte[] buf0 = new byte[buffer.length];
            System.arraycopy(buffer, 0, buf0, 0, buffer.length);
            buffer = new byte[end + len];
            System.arraycopy(buf0, 0, buffer, 0, buf0.length);
        }
        
        // New data is written at the end of the array, after any unread bytes.
        System.arraycopy(data, offset, buffer, end, len);
    }

    @Override
    public int read()
    {
        //Shift data if passed 64 KB.
        if (position > 65536)
        {
            // Once more than 64 KB has been read, the bytes already consumed are dropped so the
            // array does not keep growing. For example, at position 70000 of 100000, 30000 bytes
            // are kept.
            byte[] buf0 = new byte[buffer.length - position];
            System.arraycopy(buffer, position, buf0, 0, buffer.length - position);
            buffer = buf0;
            position = 0;
        }
        
        if (position < buffer.length)
        {
            return buffer[position++] & 0xff;
        }
        
        return -1;
    }

    @Override
    public int read(byte[] b) throws IOException
    {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        int i = 0;
        int ch = -1;
        
        // A null array still consumes bytes and counts them, so read(null, 0, n) skips up to n
        // bytes. The result is 0, not -1, at end of data.
        while (i < len && (ch = read()) != -1)
        {
            if (b != null)
            {
                b[off + i] = (byte)ch;
            }

            i++;
        }
        
        return i;
    }
}
