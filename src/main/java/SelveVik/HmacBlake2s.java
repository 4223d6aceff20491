package SelveVik;

/**
 * BLAKE2s through the HMAC engine; the no-argument form passes a null key.
 */
public class HmacBlake2s extends HmacEngine
{
    public HmacBlake2s() throws CertificateParseException {
        this(null);
    }
    
    public HmacBlake2s(final byte[] array) throws CertificateParseException {
        super("BLAKE2S", array);
    }
}
