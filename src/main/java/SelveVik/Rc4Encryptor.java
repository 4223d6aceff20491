/*
 * Processes 8-byte blocks by XORing each one with the Rc4Engine keystream, keyed once at
 * construction. The same XOR serves both encryption and decryption.
 */
package SelveVik;

class Rc4Encryptor extends DecryptingBlockCipher
{
    private Rc4Engine cipher;
    
    Rc4Encryptor(byte[] key, byte[] iv, int mode, int offset)
    {
        super(iv, 8, 8, mode, offset, 8);
        cipher = new Rc4Engine();
        cipher.init(key);
        
        // Key, IV and readiness are all marked as done here, because the engine is keyed above and
        // processBlock needs nothing more.
        keyInitialized = ivInitialized = ready = true;
    }
    
    @Override
    protected void processBlock() throws Exception
    {
        XorCipher.xorKeystream(block, cipher);
    }
}
