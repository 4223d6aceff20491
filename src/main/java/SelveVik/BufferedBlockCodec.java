/*
 * Runs data through a cipher in fixed-size blocks and returns only the final output, as a digest
 * codec. Input collects in a one-block buffer. Each full block is passed to the codec, and its
 * output is written back over that same buffer and discarded. finish hands the last partial or
 * full block to doFinal, takes that output as the result, and then resets, so the instance can be
 * reused. reset must run before the first write, which the constructor does.
 */
package SelveVik;

public class BufferedBlockCodec extends DigestCodec {
    private AbstractCipherConfig cipherConfig;
    private ChunkCodec codec;
    private byte[] key;
    private byte[] iv;
    private byte[] buffer;
    private int bufferPos;

    private BufferedBlockCodec() {
    }

    public BufferedBlockCodec(AbstractCipherConfig cipherConfig, byte[] key) throws ProtocolException {
        // Defaults: a 16-byte zero IV, a count of half the block size, and padding mode 3.
        this(cipherConfig, key, new byte[16], cipherConfig.getBlockSize() / 2, 3);
    }

    public BufferedBlockCodec(AbstractCipherConfig cipherConfig, byte[] key, byte[] iv, int count, int paddingMode) throws ProtocolException {
        this.count = count;
        this.cipherConfig = cipherConfig;
        this.cipherConfig.setMode(1);
        this.cipherConfig.setPadding(paddingMode);
        this.key = key;
        this.iv = iv;
        // getBlockSize() is divided by 8 everywhere, so it is in bits. A 128-bit block gives a
        // 16-byte buffer.
        this.buffer = new byte[cipherConfig.getBlockSize() / 8];
        this.reset();
    }

    @Override
    public void reset() throws ProtocolException {
        this.bufferPos = 0;

        for(int i = 0; i < this.buffer.length; ++i) {
            this.buffer[i] = 0;
        }

        // A new encryptor is made only when none exists or the current one reports it is not
        // finished. A finished codec is kept.
        if (this.codec == null || !this.codec.isFinished()) {
            this.codec = this.cipherConfig.createEncryptor(this.key, this.iv);
        }

    }

    public void writeByte(byte value) throws ProtocolException {
        // The full buffer is flushed only when another byte arrives, so a final full block is
        // still buffered when finish runs.
        if (this.bufferPos == this.buffer.length) {
            try {
                this.codec.update(this.buffer, 0, this.buffer.length, this.buffer, 0);
            } catch (Exception e) {
                throw new ProtocolException(e.toString());
            }

            this.bufferPos = 0;
        }

        this.buffer[this.bufferPos++] = value;
    }

    @Override
    protected void update(byte[] data, int offset, int length) throws ProtocolException {
        // Example with a 16-byte block, bufferPos 10 and length 30: 6 bytes fill the buffer and
        // are flushed, leaving 24. One 16-byte block goes to the codec, and the last 8 are
        // buffered, so bufferPos becomes 8.
        int blockLength = this.buffer.length;
        int free = blockLength - this.bufferPos;
        if (length > free) {
            System.arraycopy(data, offset, this.buffer, this.bufferPos, free);

            try {
                this.codec.update(this.buffer, 0, blockLength, this.buffer, 0);
            } catch (Exception e) {
                throw new ProtocolException(e.toString());
            }

            this.bufferPos = 0;
            length -= free;

            // Full blocks go straight to the codec; the remainder stays buffered
            for(offset += free; length > blockLength; length -= blockLength) {
                try {
                    this.codec.update(data, offset, blockLength, this.buffer, 0);
                    offset += blockLength;
                } catch (Exception e) {
                    throw new ProtocolException(e.toString());
                }
            }
        }

        // When length is at most free, this is the only step, and it may fill the buffer
        // completely without flushing it.
        System.arraycopy(data, offset, this.buffer, this.bufferPos, length);
        this.bufferPos += length;
    }

    @Override
    protected byte[] finish() throws ProtocolException {
        byte[] result;

        try {
            // Codec failures of any kind are rethrown as ProtocolException carrying only the
            // exception text.
            result = this.codec.doFinal(this.buffer, 0, this.bufferPos);
        } catch (Exception e) {
            throw new ProtocolException(e.toString());
        }

        // When the last input filled a whole block, the result is cut to one block length;
        // otherwise it is returned at the length doFinal produced.
        if (this.bufferPos == this.cipherConfig.getBlockSize() / 8) {
            byte[] truncated = new byte[this.cipherConfig.getBlockSize() / 8];
            System.arraycopy(result, 0, truncated, 0, truncated.length);
            result = truncated;
        }

        // Clearing the buffer and position here lets the next message start from empty.
        this.reset();
        return result;
    }
}
