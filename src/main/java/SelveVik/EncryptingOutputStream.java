package SelveVik;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A stream that performs encryption before writing data to an 
 * underlying stream.
 */
class EncryptingOutputStream extends OutputStream {
    private OutputStream out = null;
    private ChunkCodec codec = null;
    private byte[] buffer = null;
    private int bufferPos = 0;

    /**
     * Creates an encrypting out stream given a codec.
     */
    public EncryptingOutputStream(
            OutputStream out,
            ChunkCodec codec) {
        this.out=out;
        this.codec=codec;
        // The buffer holds 10000 codec input blocks, so every full buffer is a whole number of
        // blocks and can go through update.
        buffer = new byte[RandomBytes.getInputBlockSize(codec)*
            10000];
    }
    
    /**
     * Flushes the underlying stream; buffered data waits for a full buffer or close, because only
     * close finishes the cipher.
     */
    @Override
    public void flush() throws IOException {
        // push to output stream
        out.flush();
    }

    /**
     * Buffers a single byte, encrypting the buffer when it is full.
     */
    @Override
    public void write(int oneByte) throws ProviderException {
        // buffer to encrypt
        if (bufferPos >= buffer.length) {
            // A full buffer is emptied before the next byte is stored, so bufferPos never goes
            // past buffer.length.
            encryptAndWrite(false);
        }
        
        buffer[bufferPos++] = (byte)oneByte;
    }
    
    /**
     * Encrypts and writes the bytes to the stream.
     * 
     * @param b The bytes to encrypt and write.
     * @throws ProviderException If there is an encryption failure.
     */
    @Override
    public void write(byte[] b) throws ProviderException {
        // conduct a bulk write
        write(b, 0, b.length);
    }
    
    /**
     * Writes part of the array of bytes to stream.
     * 
     * @param b The byte array to write to the stream.
     * @param off The start offset in the array.
     * @param len The number of bytes to write.
     */
    @Override
    public void write(byte[] b, int off, int len) {
        // copy bytes into buffer and encrypt when buffer full
        int amountCopied = 0;
        while (amountCopied < len) {
            if (bufferPos >= buffer.length) {
                encryptAndWrite(false);
            }
            // Each pass copies at most the free space left. For example, 25 bytes into 10 free
            // bytes copies 10, encrypts, then copies 15.
            int amountToCopy = Math.min(len - amountCopied,
                    buffer.length - bufferPos);
            System.arraycopy(b, off + amountCopied, buffer, bufferPos,
                    amountToCopy);
            amountCopied += amountToCopy;
            bufferPos += amountToCopy;
        }
    }
    
    /**
     * Encrypts the buffered bytes and writes them to the underlying
     * stream; a full buffer that is not being flushed is encrypted
     * as an intermediate block.
     */
    public void encryptAndWrite(boolean flush) {
        // any data to encrypt?
        if (bufferPos == 0) {
            return;
        }

        // encrypt
        byte[] output = null;
        try {
            // Only a full buffer that is not being flushed goes through update. Every other case
            // finishes the codec with doFinal, so only close ends the encrypted stream.
            if (bufferPos == buffer.length && !flush) {
                output = new byte[RandomBytes.getOutputBlockSize(codec) * 
                    10000];
                int outputSize = codec.update(buffer, 0,
                        bufferPos, output, 0);
                this.out.write(output, 0, outputSize);
            }
            else {
                output = codec.doFinal(buffer, 0,
                        bufferPos);                
                this.out.write(output);
            }

        }
        catch (Exception e) {
            // encryption error
            throw new ProviderException(
                    2801,
                    "Error Encrypting data: "+
                    ProviderException.describe(e));
        }
        // The position resets only after a successful write. On failure the buffered data stays
        // and an exception is thrown.
        bufferPos = 0;
    }

    /**
     * Writes any buffered data and closes the underlying stream.
     */
    @Override
    public void close() throws IOException {
        // send the remaining data to the codec
        encryptAndWrite(true);
        flush();
        
        // close underlying stream
        out.close();
    }
}
