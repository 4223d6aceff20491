package SelveVik;

/**
 * Tweaked block cipher mode built on AesEngine. Each 16-byte block is XORed with an offset before
 * and after the block cipher. The offset is the counter encrypted under the tweak key, and it is
 * doubled after every block.
 */
class BlockCipherMode implements ChunkCodec {
    private int[] keyEncSchedule = new int[64];

    private int[] keyDecSchedule = new int[64];

    /**
     * number of rounds, as returned by the key expansion
     */
    private int rounds = 10;

    private int[] tweakKeySchedule = null;

    private byte[] offset = null;

    long counter;

    private boolean decrypt;

    protected byte[] workBlock = null;

    /**
     * The number of bytes processed with one nonce value, minimum being 1 block
     */
    public int updateBits = 512;

    /**
     * @param _Key
     *            data key followed by the tweak key of the same length
     */
    BlockCipherMode(final byte[] _Key) {

        // first half is the data key, second half the tweak key
        int keyBlkSize = _Key.length / 2;

        // Only the encrypting schedule of the tweak key is kept, because offsets are only ever
        // encrypted.
        this.tweakKeySchedule = new int[64];
        int[] tweakDecryptSchedule = new int[64];

        this.workBlock = new byte[16];

        this.rounds = AesEngine.expandKey(_Key, 0, keyBlkSize, this.keyEncSchedule, this.keyDecSchedule);
        AesEngine.expandKey(_Key, keyBlkSize, keyBlkSize, this.tweakKeySchedule, tweakDecryptSchedule);
    }

    BlockCipherMode(final byte[] key, final boolean flag) {
        this(key);
        decrypt = flag;
    }

    @Override
    public boolean isFinished() {
        return true;
    }

    @Override
    public int getOutputSize() {
        return 16;
    }

    @Override
    public int getBlockSize() {
        return 16;
    }

    @Override
    public int process(final byte[] inbuf, final int inOfs, final int inLen, final byte[] outBuf, final int outOfs) throws Exception {
        // Only whole blocks are processed here, for example inLen 40 processes 32 bytes and
        // returns 32. The caller must pass the rest to doFinal.
        int blocks = inLen / 16 * 16;
        crypt(inbuf, inOfs, blocks, outBuf, outOfs, false);
        return blocks;
    }

    @Override
    public byte[] finish(final byte[] inbuf, final int inOfs, final int inLen) throws Exception {
        byte[] outBuf = new byte[inLen];
        crypt(inbuf, inOfs, inLen, outBuf, 0, true);
        return outBuf;
    }

    /**
     * Resets the offset from the new counter. Block positions within crypt still start from zero
     * on each call.
     */
    public void setNonce(final long nonce) {
        this.counter = nonce;
        this.offset = new byte[16];
        updateOffset();
    }

    public void setUpdateBits(final int updateBits) {
        this.updateBits = updateBits;
    }

    private void updateOffset() {
        // Writes the counter into the 16-byte offset, which is then encrypted in place to become
        // the tweak.
        StringUtil2.putLong(counter, offset, 0, 16);
        AesEngine.encryptBlock(offset, tweakKeySchedule, rounds);
    }

    /**
     * Doubles the 128-bit offset, with byte 0 as the least significant byte. A carry out of the
     * top bit is folded back by XOR with 0x87 into byte 0.
     */
    private void doubleOffset() {
        byte carry = 0, new_carry = 0;

        for (int i = 0; i < 16; i++) {
            new_carry = (byte) ((offset[i] >> 7) & 1);
            offset[i] = (byte) (((offset[i] << 1) + carry) & 0xff);
            carry = new_carry;
        }
        if (new_carry != 0) {
            offset[0] ^= 0x87;
        }
    }

    /**
     * The cipher direction is picked from the decrypt flag, and the two branches use the matching
     * key schedules.
     */
    private void applyCipher() {
        // encrypt or decrypt the work block, each with its own key schedule
        if (this.decrypt) {
            AesEngine.encryptBlock(this.workBlock, this.keyEncSchedule, this.rounds);
        } else {
            AesEngine.decryptBlock(this.workBlock, this.keyDecSchedule, this.rounds);
        }
    }

    private void crypt(final byte[] inbuf, int inOfs, final int inLen, final byte[] outBuf, int outOfs, final boolean _final) throws ProtocolException {
        // exit early if there is nothing to do
        if (inLen == 0) {
            return;
        }

        // the input must hold at least one full block
        if (inLen < 16) {
            throw new ProtocolException("Invalid Input.");
        }

        // calc how many blocks in this data as well as the leftover number of bytes
        int blocks = inLen / 16;
        int leftover = inLen % 16;

        // leftover bytes are only allowed in the final call
        if (!_final && leftover > 0) {
            throw new ProtocolException("Invalid Input.");
        }

        // leftover is both a flag and the count; set the number of entire blocks available for processing
        int loop_blocks = ((leftover == 0)) ? blocks : (blocks - 1);

        // on first use the counter is expected to be set, but the offset still has to be created
        if (null == this.offset) {
            this.offset = new byte[16];
            updateOffset();
        }

        int this_block;

        // process the full blocks
        for (this_block = 0; this_block < loop_blocks; ++this_block) {
            if (inLen <= 0) {
                break;
            }

            System.arraycopy(inbuf, inOfs, this.workBlock, 0, 16);
            inOfs += 16;

            // Every updateBits/16 blocks the counter is advanced and the offset is rebuilt. With
            // 512 this happens every 32 blocks. updateBits below 16 makes this a division by zero.
            if ((this_block % (this.updateBits / 16) == 0) && (this_block != 0)) {
                ++counter;
                updateOffset();
            }

            // pre-cipher xor with the offset
            for (int i = 0; i < 16; i++) {
                this.workBlock[i] ^= offset[i];
            }

            // apply either encrypt_block or decrypt-block with the appropriate key
            applyCipher();

            // now do the post cipher xor
            for (int i = 0; i < 16; i++) {
                this.workBlock[i] ^= offset[i];
            }

            // setup for the next round
            doubleOffset();

            System.arraycopy(this.workBlock, 0, outBuf, outOfs, 16);
            outOfs += 16;
        }

        // advance the nonce if the processed block count reached an update boundary
        if ((this_block % (this.updateBits / 16) == 0) && (this_block != 0)) {
            ++counter;
            updateOffset();
        }

        if (leftover > 0) {
            byte[] almost_last_block = new byte[16];

            // The order of the two offsets differs by direction. Encryption uses the doubled
            // offset first and restores the saved one for the final block. Decryption uses the
            // current offset first and the doubled one afterwards.
            if (!this.decrypt) {
                System.arraycopy(offset, 0, almost_last_block, 0, 16);
                doubleOffset();
            }

            // already know that we'll be using 16 byte blocks
            System.arraycopy(inbuf, inOfs, this.workBlock, 0, 16);
            inOfs += 16;

            // pre-cipher xor with the offset
            for (int i = 0; i < 16; i++) {
                this.workBlock[i] ^= offset[i];
            }

            // apply either encrypt_block or decrypt-block with the appropriate key
            applyCipher();

            // now do the post cipher xor
            for (int i = 0; i < 16; i++) {
                this.workBlock[i] ^= offset[i];
            }

            if (this.decrypt) {
                doubleOffset();
            }

            // The first leftover bytes of the processed block become the short final output, and
            // its remaining bytes are reused to fill up the last block.
            byte[] end_block = new byte[leftover];
            System.arraycopy(this.workBlock, 0, end_block, 0, leftover);

            // and now tack on what was left over to create a full block
            System.arraycopy(inbuf, inOfs, this.workBlock, 0, leftover);

            if (!this.decrypt) {
                System.arraycopy(almost_last_block, 0, offset, 0, 16);
            }

            for (int i = 0; i < 16; i++) {
                this.workBlock[i] ^= offset[i];
            }

            // apply either encrypt_block or decrypt-block with the appropriate key
            applyCipher();

            // now do the post cipher xor
            for (int i = 0; i < 16; i++) {
                this.workBlock[i] ^= offset[i];
            }

            // Output is the full stolen block followed by the short tail, so the total length
            // equals inLen.
            System.arraycopy(this.workBlock, 0, outBuf, outOfs, 16);
            outOfs += 16;
            System.arraycopy(end_block, 0, outBuf, outOfs, leftover);
        }
    }
}
