/*
 * An HMAC engine fixed to SHA256; the no-argument constructor passes a null key to HmacEngine.
 */
package SelveVik;

public class HmacSha256 extends HmacEngine
{
    public HmacSha256() throws ProtocolException
    {
        this( null);
    }

    public HmacSha256( byte[] key ) throws ProtocolException
    {
        super("SHA256", key);
    }
}
