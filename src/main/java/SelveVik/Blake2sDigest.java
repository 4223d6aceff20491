package SelveVik;

/**
 * BLAKE2s through the HMAC engine; the no-argument form passes a null key.
 */
public class Blake2sDigest extends HmacEngine
{
    public Blake2sDigest() throws CertificateParseException {
        this(null);
    }
    
    public Blake2sDigest(final byte[] array) throws CertificateParseException {
        super("BLAKE2S", array);
    }
}
