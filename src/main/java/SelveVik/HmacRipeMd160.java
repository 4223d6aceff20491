package SelveVik;

/**
 * HMAC-RIPEMD160; the no-argument form passes a null key.
 */
public class HmacRipeMd160 extends HmacEngine
{
    public HmacRipeMd160() throws ProtocolException
    {
        this( null );
    }

    public HmacRipeMd160( byte[] key ) throws ProtocolException
    {
        super( "RIPEMD160", key );
    }
}
