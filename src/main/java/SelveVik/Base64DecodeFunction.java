package SelveVik;

/**
 * BASE64_DECODE: the bytes that a Base64 string or byte array encodes.
 */
public class Base64DecodeFunction
    extends SqlFunction
{

    public Base64DecodeFunction()
    {
        super("BASE64_DECODE", -3, 1, 1);
    }

    @Override
    public Object invoke(final FunctionCallContext context,
        final Object[] args)
        throws Exception
    {
        checkArgCount(args);
        if (isNullValue(args[0]))
        {
            return null;
        }
        if (args[0] instanceof byte[])
        {
            return StringUtil.decodeBase64((byte[])args[0]);
        }
        if (args[0] instanceof String)
        {
            return StringUtil.decodeBase64((String)args[0]);
        }
        throw SqlExceptions.toSqlException(new ErrorDetails.Builder()
            .setCode(327684)
            .setMessage("BASE64_DECODE requires a byte array or String as input.")
            .build());
    }
}
