package SelveVik;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>
 *   Input stream filter that encrypts an underlying stream.
 * </p>
 *
 * <p>
 *   <b>Not threadsafe</b>
 * </p>
 */
class EncryptingInputStream extends BaseInputStream
{
    /**
     * Underlying cipher performing the encryption.
     */
    protected SymmetricCipher cipher;

    /**
     * Underlying <code>InputStream</code>.
     */
    private InputStream in;

    /**
     * End of file on the input stream has been reached.
     */
    private boolean eof;

    /**
     *  Work buffer used as input to the cipher.
     */
    private byte[] buffer;

    /**
     *  Output written by the cipher.
     */
    private byte[] output;

    /**
     *  Number of bytes filled in the work buffer.
     */
    private int bufferLength;

    /**
     *  Current position in the output buffer.
     */
    private int position;

    /**
     * Creates a new instance of this class.
     */
    public EncryptingInputStream(InputStream in, byte[] salt)
    {
        this.in = in;
        this.cipher = new SymmetricCipher();

        // set default cipher settings
        cipher.setModeByName("CBC");
        cipher.setPaddingByName("PKCS7");
        cipher.setSalt(salt);
        // The IV is included in the output so that the receiver can decrypt without sharing it
        // separately.
        cipher.transformString("IncludeIV=true");

        // create a buffer
        this.buffer = new byte[8192];
    }

    /**
     * Fill the buffer with data from the input stream.
     *
     * @throws IOException
     */
    private void fillBuffer() throws IOException
    {
        bufferLength = 0;
        while (bufferLength < buffer.length)
        {
            int read = in.read(buffer, bufferLength, buffer.length - bufferLength);
            // A read returning 0 is also treated as the end of the input.
            if (read <= 0)
            {
                // there is no more data to read; stop
                this.eof = true;
                return;
            }
            bufferLength += read;
        }
    }

    /**
     * Process the buffer using the cipher.
     */
    private void processBuffer()
    {
        if (bufferLength < buffer.length)
        {
            // only encrypt part of the buffer
            byte[] buf = new byte[bufferLength];
            System.arraycopy(buffer, 0, buf, 0, bufferLength);
            // The eof flag tells the cipher to finish and pad only on the last block.
            output = cipher.encrypt(buf, eof);
        }
        else
        {
            // entire buffer
            output = cipher.encrypt(buffer, eof);
        }

        // reset new position
        position = 0;
    }

    /**
     * Reads a sequence of <code>byte</code> values from the
     * data stream.
     */
    @Override
    public int read(byte[] buf, int ofs, int len) throws IOException
    {
        if (len == 0)
        {
            return 0;
        }

        // This check runs before the first fill only when eof is set, and output is always set by
        // then.
        if (this.eof && this.position == output.length)
        {
            return -1;
        }

        int totalRead = 0;
        if (output != null && position < output.length)
        {
            // take any available bytes from the output buffer
            int toRead = Math.min(output.length - position, len - totalRead);
            System.arraycopy(output, position, buf, ofs, toRead);
            position = position + toRead;
            totalRead = totalRead + toRead;
        }

        while (totalRead < len && !this.eof)
        {
            fillBuffer();
            processBuffer();
            // Bytes that do not fit in the caller's buffer stay in output and position marks where
            // the next read starts.
            int toRead = Math.min(output.length, len - totalRead);

            // take bytes from the output buffer
            System.arraycopy(output, 0, buf, ofs + totalRead, toRead);
            position = toRead;

            totalRead = totalRead + toRead;
        }

        return totalRead;
    }

    /**
     * Read a single byte.
     *
     * @return
     *  The byte read, or -1 if there is no more data.
     */
    @Override
    public int read() throws IOException
    {
        byte[] buf = new byte[1];
        int read = read(buf);
        if (read == -1)
        {
            return -1;
        }
        // The mask maps the signed byte to 0 to 255, so that -1 stays reserved for the end of the
        // stream.
        return buf[0] & 0xFF;
    }

    /**
     * Closes this stream and the underlying stream.
     */
    @Override
    public void close() throws IOException
    {
        in.close();
    }
}
