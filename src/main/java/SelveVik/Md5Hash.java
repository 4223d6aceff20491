package SelveVik;

/**
 * Java implementation of HMAC MD5.
 */
public class Md5Hash extends HmacEngine
{
    /**
     * Creates without key;
     * @throws ProtocolException 
     */
    public Md5Hash() throws ProtocolException
    {
        // Delegates with a null key, so the key must be handled by HmacEngine.
        this(null);
    }
    
    /**
     * 
     * @param key
     * @throws ProtocolException 
     */
    public Md5Hash(byte[] key) throws ProtocolException 
    {
        super("MD5", key);
    }
    
}
