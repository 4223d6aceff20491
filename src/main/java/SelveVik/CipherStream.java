/*
 * Adapts a Salsa20Cipher to the DecryptingBlockCipher framework, working in stream mode, without
 * padding and in place. Each block is transformed by the cipher's update.
 */
package SelveVik;

class CipherStream extends DecryptingBlockCipher
{
    private Salsa20Cipher cipher;

    CipherStream(byte[] key, byte[] nonce, int headerLength, int requestedLength, long position, int mode, int rounds)
        throws ProtocolException
    {
        super(nonce, 64, 64, headerLength, requestedLength, 64);

        this.cipher = new Salsa20Cipher();
        this.cipher.setup(key, nonce, position, mode, rounds);

        this.streamMode = true;
        this.noPadding = true;
        this.inPlace = true;
    }

    @Override
    protected void processBlock()
        throws Exception
    {
        this.cipher.update(this.block);
    }
}
