/*
 * Configures an RC4 session: key and IV size limits, random key and IV generation, and encryptor
 * and decryptor creation, both refused with ProtocolException unless CryptoConfigBase allows weak
 * algorithms.
 */
package SelveVik;

public class Rc4Cipher extends BaseSession {
    private int provider;
    public Rc4Cipher() {
        keySizes =
                new KeySizeRange[] {
                        new KeySizeRange(CryptoConfigBase.allowWeakKeyLengths ? 8 : 112, 2048, 8) };
        ivSizes = new KeySizeRange[] { new KeySizeRange(8, 2048, 8) };
        ivBits = 64;
        blockBits = 64;
        keyBits = 128;
        mode = 1;
    }

    @Override
    public void generateKey() throws ProtocolException {
        setKey(RandomBytes.randomBytes(keyBits / 8));
    }

    @Override
    public void generateIv() throws ProtocolException {
        setIv(RandomBytes.randomBytes(ivBits / 8));
    }

    @Override
    public ChunkCodec createEncryptor(byte[] key, byte[] iv) throws ProtocolException {
        if (!CryptoConfigBase.allowWeakAlgorithms) {
            throw new ProtocolException("RC4 is deprecated.");
        }
        return new Rc4Encryptor(key, iv, provider, mode);
    }

    @Override
    public ChunkCodec createDecryptor(byte[] key, byte[] iv) throws ProtocolException {
        if (!CryptoConfigBase.allowWeakAlgorithms) {
            throw new ProtocolException("RC4 is deprecated.");
        }
        return new Rc4BlockMode(key, iv, provider, mode);
    }
}
