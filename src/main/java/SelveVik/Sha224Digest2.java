package SelveVik;

/**
 * An HMAC engine built on SHA224.
 */
public class Sha224Digest2
    extends HmacEngine
{
    public Sha224Digest2()
        throws ProtocolException
    {
        // A null key gives an instance with no key.
        this(null);
    }

    /**
     * Create a new SHA224 digest object with an optional key.
     */
    public Sha224Digest2(byte[] key)
        throws ProtocolException
    {
        super("SHA224", key);
    }
}
