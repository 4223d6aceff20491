package SelveVik;

/**
 * The decrypting transform (DecryptingBlockCipher) for the subclasses that name the final call decrypt
 * or encrypt: finish reaches whichever of doFinal, encrypt and decrypt a subclass overrides, and
 * DecryptingBlockCipher's doFinal when it overrides none.
 */
abstract class CtrBaseCipher extends DecryptingBlockCipher {
    protected CtrBaseCipher(byte[] iv, int inputBlockSize, int outputBlockSize, int mode, int padding, int feedbackBits) {
        super(iv, inputBlockSize, outputBlockSize, mode, padding, feedbackBits);
    }

    @Override
    public byte[] doFinal(byte[] input, int offset, int inputLength) throws Exception {
        return encrypt(input, offset, inputLength);
    }

    public byte[] encrypt(byte[] input, int offset, int inputLength) throws Exception {
        return decrypt(input, offset, inputLength);
    }

    public byte[] decrypt(byte[] input, int offset, int inputLength) throws Exception {
        return super.doFinal(input, offset, inputLength);
    }
}
