/*
 * Decryption side of AbstractBlockCipher. Subclasses supply processBlock, which transforms the
 * shared work buffer in place, and these methods drive it for each chaining mode, reading and
 * updating the inherited iv so that consecutive calls continue one stream. doFinal picks the path
 * in a fixed order: a held-back pending block first, then stream mode, then mode 5 (CTS), and
 * otherwise dispatch followed by padding removal.
 */
package SelveVik;

abstract class DecryptingBlockCipher extends AbstractBlockCipher {
    protected DecryptingBlockCipher(byte keyArray[], int keySize, int blockSize, int initIndex, int copyIndex, int nonceSize) {
        super(keyArray, keySize, blockSize, initIndex, copyIndex, nonceSize);
    }

    @Override
    protected void ecbBlocks(byte input[], int inStart, int inLength, byte[] output, int outStart) throws Exception {
        // Each block is decrypted independently; inLength is expected to be a whole number of
        // blocks, since every pass copies exactly blockSize bytes.
        for (; inLength > 0; inLength -= this.blockSize) {
            System.arraycopy(input, inStart, work, 0, this.blockSize);
            inStart += this.blockSize;
            this.processBlock();
            System.arraycopy(work, 0, output, outStart, this.blockSize);
            outStart += this.blockSize;
        }
    }

    @Override
    protected void cbcBlocks(byte input[], int inStart, int inLength, byte[] output, int outStart) throws Exception {
        // Decrypts one ciphertext block, XORs it with the previous ciphertext held in iv, and then
        // stores this ciphertext block as the next iv.
        for (; inLength > 0; inLength -= this.blockSize) {
            System.arraycopy(input, inStart, work, 0, this.blockSize);
            this.processBlock();
            for (int i = 0; i < this.blockSize; i++) {
                work[i] ^= iv[i];
                // The old iv byte has already been XORed in at this point, so a single loop both
                // unchains this block and prepares the next one.
                iv[i] = input[inStart++];
            }
            System.arraycopy(work, 0, output, outStart, this.blockSize);
            outStart += this.blockSize;
        }
    }

    protected abstract void processBlock() throws Exception;

    // With padding the last block has to reach doFinal, which takes the padding off.
    @Override
    protected boolean holdsBackLastBlock() {
        // Padding value 1 turns hold-back off, as do stream mode and every mode other than 1 and
        // 2.
        return this.padding != 1 && (this.mode == 1 || this.mode == 2) && !this.streamMode;
    }

    @Override
    protected void ofbProcess(byte input[], int inputOffset, int inputLen, byte[] output, int outOffset) throws Exception {
        // The keystream comes from re-encrypting work alone and never depends on the input, so the
        // final keystream block becomes the next iv even when only part of it was used.
        System.arraycopy(iv, 0, work, 0, this.blockSize);
        while (inputLen > 0) {
            this.processBlock();
            // For example, 20 bytes with 16-byte blocks take one pass of 16 bytes, then a second
            // pass that uses 4 bytes of a fresh keystream block.
            int ix = Math.min(inputLen, this.blockSize);
            for (int i = 0; i < ix; i++) {
                output[outOffset++] = (byte) (work[i] ^ input[inputOffset++]);
                inputLen--;
            }
        }
        System.arraycopy(work, 0, iv, 0, this.blockSize);
    }

    @Override
    protected void ofb8Process(byte input[], int inputOffset, int inputLen, byte[] output, int outOffset) throws Exception {
        System.arraycopy(iv, 0, work, 0, this.blockSize);

        byte[] temp = new byte[this.blockSize];

        // Produces one byte per processBlock call; temp keeps the register as it was before the
        // call.
        while (inputLen > 0) {
            System.arraycopy(work, 0, temp, 0, this.blockSize);

            this.processBlock();

            output[outOffset++] = (byte) (work[0] ^ input[inputOffset++]);

            inputLen--;

            // The new register is the old register shifted left by one byte, with the first
            // keystream byte fed into the last slot.
            work[this.blockSize - 1] = work[0];
            System.arraycopy(temp, 1, work, 0, this.blockSize - 1);
        }

        System.arraycopy(work, 0, iv, 0, this.blockSize);
    }

    @Override
    protected void cfb8Process(byte input[], int inputOffset, int inputLen, byte[] output, int outOffset) throws Exception {
        System.arraycopy(iv, 0, work, 0, this.blockSize);

        byte[] temp = new byte[this.blockSize];

        while (inputLen > 0) {
            System.arraycopy(work, 0, temp, 0, this.blockSize);

            this.processBlock();

            byte out = (byte) (work[0] ^ input[inputOffset]);

            // The fed-back byte is the ciphertext input rather than the keystream byte, which is
            // what separates this loop from the 8-bit OFB loop above.
            work[this.blockSize - 1] = input[inputOffset++];

            output[outOffset++] = out;

            inputLen--;

            System.arraycopy(temp, 1, work, 0, this.blockSize - 1);
        }

        System.arraycopy(work, 0, iv, 0, this.blockSize);
    }

    @Override
    protected void cfbProcess(byte input[], int inputOffset, int inputLen, byte[] output, int outOffset) throws Exception {
        System.arraycopy(iv, 0, work, 0, this.blockSize);

        while (inputLen > 0) {
            this.processBlock();

            int ix = Math.min(inputLen, this.blockSize);

            for (int i = 0; i < ix; i++) {
                byte tempVal = (byte) (work[i] ^ input[inputOffset]);

                // Each keystream byte is replaced by the ciphertext byte it decrypted, so after a
                // full block work holds the ciphertext that seeds the next round.
                work[i] = input[inputOffset++];

                output[outOffset++] = tempVal;

                inputLen--;
            }
        }

        System.arraycopy(work, 0, iv, 0, this.blockSize);
    }

    @Override
    protected void ecbProcess(byte input[], int inputOffset, int inputLen, byte[] output, int outOffset) throws Exception {
        // The buffer is resized to the whole input so that processBlock handles inputLen bytes in
        // one call; work and block are both set to the new array.
        if (work == null || work.length != inputLen) {
            work = block = new byte[inputLen];
        }
        System.arraycopy(input, inputOffset, work, 0, inputLen);
        this.processBlock();
        System.arraycopy(work, 0, output, outOffset, inputLen);
    }

    @Override
    protected byte[] processCts(byte input[], int inputOffset, int inputLen) throws Exception {
        // bufferedProcess decrypts everything except a buffered tail of tailLength bytes, and that
        // tail must be longer than one block.
        byte[] output = new byte[inputLen + this.tailLength];
        int length = this.bufferedProcess(input, inputOffset, inputLen, output, 0);

        if (this.tailLength <= this.blockSize) {
            throw new Exception("CTS require the cipher text to be longer than one block.");
        }

        // Decrypt the last 2 blocks.
        //
        byte[] oldIv = new byte[this.blockSize];
        // Traced with 16-byte blocks and a tail of 20: iv becomes the last 4 ciphertext bytes
        // padded with zeros, and decrypting the first 16 buffered bytes yields temp1.
        System.arraycopy(iv, 0, oldIv, 0, this.blockSize);
        System.arraycopy(buffer, this.blockSize, iv, 0, this.tailLength - this.blockSize);
        for (int i = this.tailLength - this.blockSize; i < this.blockSize; i++) {
            iv[i] = 0;
        }

        byte[] temp1 = new byte[this.blockSize];
        this.cbcBlocks(buffer, 0, this.blockSize, temp1, 0);

        // cbcBlocks has overwritten iv, so the iv from before this call is put back before the
        // second block is decrypted.
        System.arraycopy(oldIv, 0, iv, 0, this.blockSize);

        byte[] temp2 = new byte[this.blockSize];
        // temp2 is the last 4 ciphertext bytes followed by temp1's bytes 4 to 15; decrypting it
        // under the restored iv gives temp3, and the output ends with temp3 and then temp1's first
        // 4 bytes.
        System.arraycopy(buffer, this.blockSize, temp2, 0, this.tailLength - this.blockSize);
        System.arraycopy(temp1, this.tailLength - this.blockSize, temp2, this.tailLength - this.blockSize,
                2 * this.blockSize - this.tailLength);

        byte[] temp3 = new byte[this.blockSize];
        this.cbcBlocks(temp2, 0, this.blockSize, temp3, 0);

        byte[] output2 = new byte[length + this.tailLength];

        System.arraycopy(output, 0, output2, 0, length);
        System.arraycopy(temp3, 0, output2, length, temp3.length);
        System.arraycopy(temp1, 0, output2, length + temp3.length, this.tailLength - this.blockSize);

        return output2;

    }

    @Override
    protected void ctrProcess(byte input[], int inputOffset, int inputLen, byte[] output, int outOffset) throws Exception {
        // Each round encrypts a copy of the counter held in iv, XORs up to one block of input, and
        // then advances the counter; a partial last block uses only inputLen keystream bytes but
        // still advances the counter.
        while (inputLen > 0) {
            System.arraycopy(iv, 0, work, 0, this.blockSize);

            this.processBlock();

            int ix = this.blockSize;

            if (inputLen < this.blockSize) {
                ix = inputLen;
            }

            for (int i = 0; i < ix; i++) {
                output[outOffset++] = (byte) (work[i] ^ input[inputOffset++]);
            }

            inputLen -= ix;

            this.incrementCounter(iv);
        }
    }

    public void init(byte keyArray[], byte readArray[], byte copyArray[], int nonceSize) throws ProtocolException {
    }

    @Override
    public byte[] doFinal(byte input[], int offset, int inputLength) throws Exception {
        // Reached as ChunkCodec.doFinal after update(): the block process held back goes first.
        if (pending.length > 0) {
            // The combined result from finish is returned directly, skipping every check below.
            return finish(input, offset, inputLength);
        }

        if (offset + inputLength > input.length) {
            throw new Exception("Offset and length combination goes beyond bounds of array.");
        }

        // Stream mode decrypts the whole input in one ecbProcess call, with no length check and no
        // padding removal.
        if (this.streamMode) {
            byte[] temp = new byte[inputLength];
            this.ecbProcess(input, offset, inputLength, temp, 0);
            return temp;
        }

        if (this.mode == 5) {
            return this.processCts(input, offset, inputLength);
        }

        // The block-multiple check is skipped in mode 3, and in modes 4 and 6 when padding is 1.
        // For example, 20 bytes with 16-byte blocks throw in mode 1 but pass in mode 3.
        boolean validate = true;
        if (this.mode == 3) {
            validate = false;
        } else if (this.mode == 4) {
            if (this.padding == 1) {
                validate = false;
            }
        } else if (this.mode == 6) {
            if (this.padding == 1) {
                validate = false;
            }
        }

        if (validate && (inputLength % this.blockSize) != 0) {
            throw new Exception("Length must be a multiple of InputBlockSize.");
        }

        byte[] output = new byte[inputLength];
        this.dispatch(input, offset, inputLength, output, 0);

        // Mode 3 output keeps its padding. In other modes, padding 2, 4 and 5 take the length from
        // the last byte and padding 3 counts trailing zero bytes; for example, padding 2 on 32
        // bytes ending in 4 yields 28 bytes. Any other padding value removes nothing.
        if (this.mode != 3) {
            int paddingLength = 0;

            switch (this.padding) {
                case 2:
                    paddingLength = output[output.length - 1];
                    break;
                case 3:
                    for (paddingLength = 0; output.length > paddingLength; paddingLength++) {
                        if (output[output.length - (1 + paddingLength)] != 0) {
                            break;
                        }
                    }
                    break;
                case 4:
                    paddingLength = output[output.length - 1];
                    break;
                case 5:
                    paddingLength = output[output.length - 1];
                    break;
            }

            // A last byte above 127 reads as negative and is rejected here, as is a length longer
            // than the output.
            if (paddingLength < 0 || paddingLength > output.length) {
                throw new ProtocolException("Invalid padding. This may be an indication that the key is incorrect.");
            }

            if (paddingLength > 0) {
                byte[] shortOutput = new byte[output.length - paddingLength];
                System.arraycopy(output, 0, shortOutput, 0, shortOutput.length);
                output = shortOutput;
            }
        }

        return output;
    }

}
