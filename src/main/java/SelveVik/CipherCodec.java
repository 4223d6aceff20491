package SelveVik;

/**
 * A symmetric cipher engine as CipherEngine drives it: set up once with writeRecord, then data is
 * encoded or decoded in pieces (done marks the last one); the AEAD ciphers take nonce and
 * associated data through initAead and add or check the tag in encodeWithTag and decodeWithTag.
 */
public interface CipherCodec {

    // name, key, iv, encrypting, cipher mode, padding mode, "Name=Value,..." extra parameters
    void writeRecord(String name, byte[] key, byte[] iv, boolean encrypt, int cipherMode, int paddingMode, String extra)
            throws CertificateParseException;

    byte[] encode(byte[] b, int off, int len, boolean done) throws Exception;

    byte[] decode(byte[] b, int off, int len, boolean done) throws Exception;

    void initAead(byte[] nonce, int tlen, byte[] ad, boolean done) throws CertificateParseException;

    byte[] encodeWithTag(byte[] key, int offset, int length, boolean last) throws Exception;

    byte[] decodeWithTag(byte[] wrapped, int offset, int length, boolean last) throws Exception;
}
