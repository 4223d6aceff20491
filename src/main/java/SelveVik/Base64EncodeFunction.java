/*
 * Implements a one-argument SQL function that turns a byte array or String into Base64 text. A
 * null argument gives an empty string, and any other argument type raises an SQL error.
 */
package SelveVik;

public class Base64EncodeFunction
    extends SqlFunction
{

    /**
     * Constructor for the Base64EncodeFunction.
     * @see SqlFunction
     */
    public Base64EncodeFunction()
    {
        super("BASE64_ENCODE", 12, 1, 1);
    }

    @Override
    public Object invoke(final FunctionCallContext context,
        final Object[] args)
        throws Exception
    {
        checkArgCount(args);
        // When isNullValue accepts the argument, the result is an empty string rather than null.
        if (isNullValue(args[0]))
        {
            return "";
        }
        String result = null;
        // Byte arrays use encodeBase64String, while Strings use encodeBase64UrlString below.
        if (args[0] instanceof byte[])
        {
            result = StringUtil.encodeBase64String((byte[])args[0]);
        }
        else
        if (args[0] instanceof String)
        {
            result = StringUtil.encodeBase64UrlString((String)args[0]);
        }
        else
        {
            throw SqlExceptions.toSqlException(new ErrorDetails.Builder()
                .setCode(327684)
                .setMessage("BASE64_ENCODE requires a byte array or String as input.")
                .build());
        }
        return result;
    }
    
    
} // class Base64EncodeFunction
