package SelveVik;

/**
 * Base of the block cipher transforms: one direction of one cipher in one mode (1 CBC, 2 ECB,
 * 3 OFB, 4 CFB, 5 CTS, 6 CTR) with one padding (1 none, 2 PKCS #7, 3 zeros, 4 ANSI X9.23,
 * 5 ISO 10126). A subclass transforms the work block in place in processBlock; the direction's
 * class (DecryptingBlockCipher decrypts, EncryptingBlockCipher encrypts) fills in the mode loops.
 */
abstract class AbstractBlockCipher implements ChunkCodec {
    /** Chaining value: the IV at first, then what the mode leaves for the next call. */
    protected byte[] iv;

    /** Input block size in bytes. */
    protected int blockSize;

    protected int outputBlockSize;

    // The mode under the names the subclasses read it by.
    protected int mode;
    protected int cipherMode;
    protected int directionality;

    protected int padding;

    /** Feedback size in bits for OFB and CFB; 8 selects the byte-wise variants. */
    protected int feedbackBits;

    /** The work block processBlock transforms; work is the same array. */
    protected byte[] block;
    protected byte[] work;

    /** Input held back for the final call (CTS keeps the last one to two blocks here). */
    protected byte[] buffer;
    protected int tailLength;
    protected int ctsLength;

    /** Set when processBlock takes the whole input at once (stream engines). */
    protected boolean streamMode;
    protected boolean singleBlock;

    /** CTR: bytes of the current keystream block already used. */
    protected int blockOffset;

    /** Left to subclasses; 2 marks a stream cipher in the JCE-backed transforms. */
    protected int count;

    // The transform flags (reusable, several blocks per call), and the other state flags the
    // subclasses set when they are built. Only canReuseTransform and bufferInput are read here.
    protected boolean canReuseTransform = true;
    protected boolean canTransformMultipleBlocks = true;
    protected boolean bufferInput;
    protected boolean outputOnFinal;
    protected boolean resetAad;
    protected boolean initialized;
    protected boolean initialised;
    protected boolean ready;
    protected boolean keyed;
    protected boolean keyReady;
    protected boolean ivReady;
    protected boolean modeReady;
    protected boolean keySet;
    protected boolean keyScheduled;
    protected boolean keyInitialized;
    protected boolean engineInitialized;
    protected boolean cipherStarted;
    protected boolean blockModeEnabled;
    protected boolean requiresKey;
    protected boolean requiresIv;
    protected boolean usesKey;
    protected boolean usesIv;
    protected boolean hasKey;
    protected boolean hasIv;
    protected boolean authenticated;
    protected boolean encrypting;
    protected boolean encrypted;
    protected boolean forEncryption;
    protected boolean canEncrypt;
    protected boolean canDecrypt;
    protected boolean processedText;
    protected boolean cipherText;
    protected boolean continuous;
    protected boolean chainingEnabled;
    protected boolean paddingEnabled;
    protected boolean noPadding;
    protected boolean inPlace;
    protected boolean ctrMode;
    protected boolean finished;
    protected boolean needsWriteInitialEncryptionBlock;
    protected boolean needsWriteInitialDecryptionBlock;
    protected boolean keyRequired;
    protected boolean ivInitialized;
    protected boolean ivRequired;
    protected boolean tagRequired;
    protected boolean allowCipherBlock;
    protected boolean allowIv;
    protected boolean allowHeader;

    /** The work block under the name the GCM transforms give it. */
    protected byte[] outputBuffer;

    /** Input collected by bufferBlock while bufferInput is set; finish puts it in front. */
    protected byte[] pending = new byte[0];

    protected AbstractBlockCipher(byte[] iv, int inputBlockSize, int outputBlockSize, int mode, int padding, int feedbackBits) {
        this.blockSize = inputBlockSize;
        this.outputBlockSize = outputBlockSize;
        this.mode = mode;
        this.cipherMode = mode;
        this.directionality = mode;
        this.padding = padding;
        this.feedbackBits = feedbackBits;
        // A shorter IV (a GCM nonce) is kept zero-padded to a block; a longer one is kept whole.
        if (iv == null) {
            this.iv = new byte[inputBlockSize];
        } else if (iv.length >= inputBlockSize) {
            this.iv = iv.clone();
        } else {
            this.iv = new byte[inputBlockSize];
            System.arraycopy(iv, 0, this.iv, 0, iv.length);
        }
        this.block = new byte[inputBlockSize];
        this.work = this.block;
        this.outputBuffer = this.block;
        this.buffer = new byte[2 * inputBlockSize];
    }

    protected abstract void processBlock() throws Exception;

    /** ECB: each block through processBlock. */
    protected abstract void ecbBlocks(byte[] input, int inStart, int inLength, byte[] output, int outStart) throws Exception;

    /** CBC (and the whole blocks of CTS). */
    protected abstract void cbcBlocks(byte[] input, int inStart, int inLength, byte[] output, int outStart) throws Exception;

    protected abstract void ofbProcess(byte[] input, int inputOffset, int inputLen, byte[] output, int outOffset) throws Exception;

    /** Byte-wise feedback of the keystream byte (OFB with 8-bit feedback). */
    protected abstract void ofb8Process(byte[] input, int inputOffset, int inputLen, byte[] output, int outOffset) throws Exception;

    /** Byte-wise feedback of the cipher byte (CFB with 8-bit feedback). */
    protected abstract void cfb8Process(byte[] input, int inputOffset, int inputLen, byte[] output, int outOffset) throws Exception;

    /** CFB with whole-block feedback. */
    protected abstract void cfbProcess(byte[] input, int inputOffset, int inputLen, byte[] output, int outOffset) throws Exception;

    /** The whole input as one block (stream mode). */
    protected abstract void ecbProcess(byte[] input, int inputOffset, int inputLen, byte[] output, int outOffset) throws Exception;

    protected abstract byte[] processCts(byte[] input, int inputOffset, int inputLen) throws Exception;

    protected abstract void ctrProcess(byte[] input, int inputOffset, int inputLen, byte[] output, int outOffset) throws Exception;

    /** The final call: the rest of the input, padded or unpadded as the direction needs. */
    public abstract byte[] doFinal(byte[] input, int offset, int inputLength) throws Exception;

    /** Runs the mode's loop over len bytes. */
    protected void dispatch(byte[] input, int offset, int len, byte[] output, int outOffset) throws Exception {
        switch (mode) {
            case 2:
                ecbBlocks(input, offset, len, output, outOffset);
                break;
            case 3:
                if (feedbackBits == 8) {
                    ofb8Process(input, offset, len, output, outOffset);
                } else {
                    ofbProcess(input, offset, len, output, outOffset);
                }
                break;
            case 4:
                if (feedbackBits == 8) {
                    cfb8Process(input, offset, len, output, outOffset);
                } else {
                    cfbProcess(input, offset, len, output, outOffset);
                }
                break;
            case 6:
                ctrProcess(input, offset, len, output, outOffset);
                break;
            default:
                cbcBlocks(input, offset, len, output, outOffset);
                break;
        }
    }

    /**
     * CTS: processes all but the last one to two blocks (those held from earlier calls first) and
     * keeps the rest in buffer for processCts; returns the bytes written.
     */
    protected int bufferedProcess(byte[] input, int offset, int len, byte[] output, int outOffset) throws Exception {
        int total = tailLength + len;
        int hold = total;
        if (total > 2 * blockSize) {
            hold = total - ((total - blockSize - 1) / blockSize) * blockSize;
        }
        byte[] joined = new byte[total];
        System.arraycopy(buffer, 0, joined, 0, tailLength);
        System.arraycopy(input, offset, joined, tailLength, len);
        int done = total - hold;
        if (done > 0) {
            dispatch(joined, 0, done, output, outOffset);
        }
        System.arraycopy(joined, done, buffer, 0, hold);
        tailLength = hold;
        ctsLength = hold;
        return done;
    }

    /** The per-call work of process: the mode's loop over the input. */
    protected void transformBlocks(byte[] input, int offset, int len, byte[] output, int outOffset) throws Exception {
        if (streamMode || singleBlock) {
            ecbProcess(input, offset, len, output, outOffset);
            return;
        }
        if ((mode == 1 || mode == 2) && len % blockSize != 0) {
            throw new Exception("Length must be a multiple of InputBlockSize.");
        }
        dispatch(input, offset, len, output, outOffset);
    }

    /** Whether process keeps the last block back for the final call (decrypting with padding). */
    protected boolean holdsBackLastBlock() {
        return false;
    }

    /** Keeps input for the final call while bufferInput is set. */
    protected void bufferBlock(byte[] input, int offset, int len, byte[] output, int outOffset) throws Exception {
        byte[] joined = new byte[pending.length + len];
        System.arraycopy(pending, 0, joined, 0, pending.length);
        System.arraycopy(input, offset, joined, pending.length, len);
        pending = joined;
    }

    /** Restarts the chain from a new IV (the first argument); the other arguments are the subclass's. */
    public void init(byte[] newIv, byte[] key, byte[] tag, int recordNumber) throws ProtocolException {
        if (newIv != null) {
            iv = new byte[Math.max(blockSize, newIv.length)];
            System.arraycopy(newIv, 0, iv, 0, newIv.length);
        }
        tailLength = 0;
        ctsLength = 0;
        blockOffset = 0;
        pending = new byte[0];
    }

    /** Adds one to a big-endian counter block. */
    protected void incrementCounter(byte[] counter) {
        for (int i = counter.length - 1; i >= 0; i--) {
            if (++counter[i] != 0) {
                break;
            }
        }
    }

    @Override
    public int process(byte[] input, int offset, int len, byte[] output, int outOffset) throws Exception {
        if (bufferInput) {
            bufferBlock(input, offset, len, output, outOffset);
            return 0;
        }
        if (mode == 5) {
            return bufferedProcess(input, offset, len, output, outOffset);
        }
        if (holdsBackLastBlock()) {
            // The last whole block (and any partial tail) waits in pending; finish puts it in
            // front of the final input.
            byte[] joined = new byte[pending.length + len];
            System.arraycopy(pending, 0, joined, 0, pending.length);
            System.arraycopy(input, offset, joined, pending.length, len);
            int keep = Math.min(joined.length, blockSize + joined.length % blockSize);
            int done = joined.length - keep;
            if (done > 0) {
                transformBlocks(joined, 0, done, output, outOffset);
            }
            pending = java.util.Arrays.copyOfRange(joined, done, joined.length);
            return done;
        }
        transformBlocks(input, offset, len, output, outOffset);
        return len;
    }

    @Override
    public byte[] finish(byte[] input, int offset, int len) throws Exception {
        if (pending.length > 0) {
            byte[] joined = new byte[pending.length + len];
            System.arraycopy(pending, 0, joined, 0, pending.length);
            System.arraycopy(input, offset, joined, pending.length, len);
            pending = new byte[0];
            return doFinal(joined, 0, joined.length);
        }
        return doFinal(input, offset, len);
    }

    @Override
    public boolean isFinished() {
        return canReuseTransform;
    }

    @Override
    public int getOutputSize() {
        return outputBlockSize;
    }

    @Override
    public int getBlockSize() {
        return blockSize;
    }
}
