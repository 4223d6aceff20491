/*
 * Generates a keystream by running the counter block through the engine's encryptor and XORs it
 * into the data in place, one counter value per 16-byte block, so the same call with the same key
 * and counter state also undoes it. The counter starts at 1 and advances after each block.
 */
package SelveVik;

import java.io.IOException;

class AesCounterCipher {
    SymmetricAlgorithm engine = null;
    ChunkCodec keyStream = null;
    byte[] counter = new byte[16];
    int blockSize = 16;

    public AesCounterCipher(byte[] key) throws ProtocolException {

        this.engine = new AesEngine();
        this.engine.setMode(2);
        this.keyStream = this.engine.newEncryptor(new byte[this.blockSize], key);
        for (int index = 1; index < this.counter.length; index++) {
            this.counter[index] = 0;
        }
        this.counter[0] = 1;
    }

    public int getBlockSize() {
        return this.blockSize;
    }

    /**
     * Treats counter[0] as the least significant byte: bytes 0xFF, 0x00 become 0x00, 0x01, and the
     * carry moves on only while a byte wraps to zero.
     */
    private void incrementCounter() {
        for (int index = 0; index < this.counter.length; index++) {
            this.counter[index] = (byte) (this.counter[index] + 1 & 0xFF);
            if (this.counter[index] != 0)
                return;
        }
    }

    public byte[] nextKeyBlock() throws Exception {
        byte[] block = new byte[this.counter.length];
        this.keyStream.process(this.counter, 0, 16, block, 0);
        incrementCounter();
        return block;
    }

    public void encrypt(byte[] data, int offset, int length) throws IOException {
        // The length must be a whole number of blocks; any failure while producing keystream is
        // rethrown as an IOException.
        if (length % this.blockSize != 0)
            throw new IOException(
                    "EncryptData: Block size mismatch.");
        try {
            for (; length > 0; length -= this.blockSize) {
                byte[] keyBlock = nextKeyBlock();
                for (int j = 0; j < keyBlock.length; j++)
                    data[offset + j] = (byte)(data[offset + j] ^ keyBlock[j]);
                offset += this.blockSize;
            }
        } catch (Exception e) {
            throw new IOException(
                    "EncryptData: Unable to encrypt data.");
        }
    }
}
