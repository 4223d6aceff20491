package SelveVik;

/**
 * SHA1 Digest
 */
public class Sha1Digest extends HmacEngine
{
    public Sha1Digest() throws ProtocolException
    {
        this( null );
    }

    /**
     * A null key is passed on unchanged to the base engine.
     */
    public Sha1Digest( byte[] key ) throws ProtocolException
    {
        super( "SHA1", key );
    }
}
