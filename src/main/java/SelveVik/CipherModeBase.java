package SelveVik;

/**
 * The transform base under the names the encrypting side uses: buffer is the work block (the
 * same array as block), ctsBuffer the input held back for CTS, and the mode loops are
 * processEcb, processCbc and so on.
 */
abstract class CipherModeBase extends AbstractBlockCipher {
    protected byte[] buffer;
    protected byte[] ctsBuffer;

    protected CipherModeBase(byte[] iv, int inputBlockSize, int outputBlockSize, int mode, int padding, int feedbackBits) {
        super(iv, inputBlockSize, outputBlockSize, mode, padding, feedbackBits);
        this.ctsBuffer = super.buffer;
        this.buffer = this.block;
    }

    protected abstract void processEcb(byte[] input, int index, int viewLen, byte[] output, int outIndex) throws Exception;

    protected abstract void processCbc(byte[] input, int index, int viewLen, byte[] output, int outIndex) throws Exception;

    protected abstract void processOfb(byte[] input, int index, int viewLen, byte[] output, int outIndex) throws Exception;

    protected abstract void processCfbEncrypt(byte[] input, int index, int viewLen, byte[] output, int outIndex) throws Exception;

    protected abstract void processCfb8Encrypt(byte[] input, int index, int viewLen, byte[] output, int outIndex) throws Exception;

    protected abstract void processCfb8Decrypt(byte[] input, int index, int viewLen, byte[] output, int outIndex) throws Exception;

    protected abstract void processSingleBlock(byte[] input, int index, int viewLen, byte[] output, int outIndex) throws Exception;

    protected abstract void processCtr(byte[] input, int index, int viewLen, byte[] output, int outIndex) throws Exception;

    public abstract byte[] encrypt(byte[] input, int index, int viewLen) throws Exception;

    @Override
    protected void ecbBlocks(byte[] input, int inStart, int inLength, byte[] output, int outStart) throws Exception {
        processEcb(input, inStart, inLength, output, outStart);
    }

    @Override
    protected void cbcBlocks(byte[] input, int inStart, int inLength, byte[] output, int outStart) throws Exception {
        processCbc(input, inStart, inLength, output, outStart);
    }

    @Override
    protected void ofbProcess(byte[] input, int inputOffset, int inputLen, byte[] output, int outOffset) throws Exception {
        processOfb(input, inputOffset, inputLen, output, outOffset);
    }

    // On this side the cipher-byte feedback is processCfb8Encrypt and the keystream feedback
    // processCfb8Decrypt.
    @Override
    protected void ofb8Process(byte[] input, int inputOffset, int inputLen, byte[] output, int outOffset) throws Exception {
        processCfb8Decrypt(input, inputOffset, inputLen, output, outOffset);
    }

    @Override
    protected void cfb8Process(byte[] input, int inputOffset, int inputLen, byte[] output, int outOffset) throws Exception {
        processCfb8Encrypt(input, inputOffset, inputLen, output, outOffset);
    }

    @Override
    protected void cfbProcess(byte[] input, int inputOffset, int inputLen, byte[] output, int outOffset) throws Exception {
        processCfbEncrypt(input, inputOffset, inputLen, output, outOffset);
    }

    @Override
    protected void ecbProcess(byte[] input, int inputOffset, int inputLen, byte[] output, int outOffset) throws Exception {
        processSingleBlock(input, inputOffset, inputLen, output, outOffset);
    }

    @Override
    protected void ctrProcess(byte[] input, int inputOffset, int inputLen, byte[] output, int outOffset) throws Exception {
        processCtr(input, inputOffset, inputLen, output, outOffset);
    }

    @Override
    public byte[] doFinal(byte[] input, int offset, int inputLength) throws Exception {
        return encrypt(input, offset, inputLength);
    }
}
