package SelveVik;

/**
 * HMAC-RIPEMD160; the no-argument form passes a null key.
 */
public class RipeMd160Digest extends HmacEngine
{
    public RipeMd160Digest() throws ProtocolException
    {
        this( null );
    }

    public RipeMd160Digest( byte[] key ) throws ProtocolException
    {
        super( "RIPEMD160", key );
    }
}
