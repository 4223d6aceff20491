package SelveVik;

/**
 * Implementation of the COS scalar function.
 *
 * <p>Syntax: <code>COS(number)</code></p>
 * <p>This function returns the cosine of the given number.</p>
 */
public class CosFunction
        extends ArrayJoiner
        implements StringArrayFunction
{

    @Override
    public String invoke(String[] parameters) throws CodedException2
    {
        final String FUNCTION_NAME = "COS";

        String val = null;

        // Extra parameters beyond the first are ignored.
        if( parameters.length < 1)
            throw FunctionErrorMessages.newException(FUNCTION_NAME, "You must set one parameter.", new Object[0]);

        double paramValue[] = new double[1];

        // On a parse failure the result is left to failNumberCast; if it returns, the cosine of
        // 0.0 (1.0) is returned.
        if( !MathUtils.tryParseDouble(parameters[0], paramValue))
        {
            MathUtils.failNumberCast(FUNCTION_NAME, parameters[0]);
        }

        // The argument is taken in radians, as Math.cos expects.
        val = Math.cos(paramValue[0]) + "";

        return val;
    }

}
