package SelveVik;

/**
 * MD2 (RFC 1319), handed on to the JDK's MD2 message digest.
 */
public class Md2Digest extends DigestHash
{
    public Md2Digest() throws ProtocolException
    {
        super("MD2", null);
    }
}
