package SelveVik;

import java.nio.charset.Charset;

/**
 * Text decode function.
 */
public class TextDecodeFunction extends SqlFunction {

    public TextDecodeFunction() {
        // This takes exactly two arguments.
        super("TEXT_DECODE", 12, 2, 2);
    }

    @Override
    public Object invoke(final FunctionCallContext context, final Object[] args) throws Exception {
        checkArgCount(args);

        // Return null when either of the two inputs is a null value.
        if (isNullValue(args[0]) || isNullValue(args[1])) {
            // A null input gives a null result.
            return null;
        }

        // Check types of arguments.
        if (!(args[0] instanceof byte[])) {
            // Raise error for invalid first input argument.
            throw SqlExceptions.toSqlException(new ErrorDetails.Builder().setCode(327684).setMessage("TEXT_DECODE requires a binary array as the first input.").buildWithDefaultCategory());
        }
        if (!(args[1] instanceof String)) {
            // Raise error for invalid second input argument.
            throw SqlExceptions.toSqlException(new ErrorDetails.Builder().setCode(327684).setMessage("TEXT_DECODE requires a Charset name as the second input.").buildWithDefaultCategory());
        }

        // Decode binary array with specified Charset.
        Charset charset = Charset.forName((String) args[1]);
        return new String((byte[]) args[0], charset);
    }
}
