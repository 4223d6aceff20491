package SelveVik;

public class Sha256Digest2 extends HmacEngine
{
    public Sha256Digest2() throws ProtocolException
    {
        // With no key given, the key passed to HmacEngine is null.
        this( null);
    }

    public Sha256Digest2( byte[] key ) throws ProtocolException
    {
        super("SHA256", key);
    }
}
