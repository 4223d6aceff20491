/*
 * Contract for an RSA engine configured through RsaKeyData, which encrypts, decrypts, signs and
 * verifies, reporting failures as CertificateParseException.
 */
package SelveVik;

public interface RsaCryptoEngine {

    public void setConfig(RsaKeyData config) throws CertificateParseException;

    public void reset();

    public RsaKeyData getConfig();

    public byte[] encrypt(byte[] content, boolean encHmac, byte[] key, String keyLabel, String hashType)
            throws CertificateParseException;

    public byte[] decrypt(byte[] content, boolean decHmac, byte[] key, String keyLabel, String hashType)
            throws CertificateParseException;

    public byte[] sign(byte[] data, String keyLabel, boolean forceRebuild, String keyType, int hashType, boolean generateMask)
            throws CertificateParseException;

    /**
     * Takes the same key and hash options as sign, plus the signature to check against the data.
     */
    public boolean verify(byte[] data, byte[] signature, String keyLabel, boolean forceRebuild, String keyType, int hashType,
            boolean generateMask) throws CertificateParseException;
}
