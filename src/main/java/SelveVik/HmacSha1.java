/*
 * HMAC engine set to the SHA1 digest name; the no-argument constructor passes a null key.
 */
package SelveVik;

/**
 * SHA1 Digest
 */
public class HmacSha1 extends HmacEngine
{
    public HmacSha1() throws ProtocolException
    {
        this( null );
    }

    public HmacSha1( byte[] key ) throws ProtocolException
    {
        super( "SHA1", key );
    }
}
