package SelveVik;

/**
 * Java implementation of HMAC MD5.
 */
public class HmacMd5 extends HmacEngine
{
    /**
     * Creates without key;
     * @throws ProtocolException 
     */
    public HmacMd5() throws ProtocolException
    {
        // Delegates with a null key, so the key must be handled by HmacEngine.
        this(null);
    }
    
    /**
     * 
     * @param key
     * @throws ProtocolException 
     */
    public HmacMd5(byte[] key) throws ProtocolException 
    {
        super("MD5", key);
    }
    
}
