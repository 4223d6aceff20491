package SelveVik;

public class Sha256Digest extends HmacEngine
{
    public Sha256Digest() throws ProtocolException
    {
        // With no key given, the key passed to HmacEngine is null.
        this( null);
    }

    public Sha256Digest( byte[] key ) throws ProtocolException
    {
        super("SHA256", key);
    }
}
