package SelveVik;

/**
 * An HMAC engine built on SHA224.
 */
public class HmacSha224
    extends HmacEngine
{
    public HmacSha224()
        throws ProtocolException
    {
        // A null key gives an instance with no key.
        this(null);
    }

    /**
     * Create a new SHA224 digest object with an optional key.
     */
    public HmacSha224(byte[] key)
        throws ProtocolException
    {
        super("SHA224", key);
    }
}
