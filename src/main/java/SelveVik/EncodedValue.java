package SelveVik;

/**
 * A value whose text is held in a charset: the platform's unless a subclass knows better (an LDAP
 * attribute of protocol version 3 is UTF-8). Values are copied with clone().
 */
public class EncodedValue implements Cloneable
{
    public String getEncoding()
    {
        return java.nio.charset.Charset.defaultCharset().name();
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
}
