/*
 * Computes the two-argument arctangent of two numeric string parameters and returns the angle in
 * radians as a string, after rejecting a wrong parameter count, unparseable values and negative
 * values.
 */
package SelveVik;

public class Atan2Formatter extends ArrayJoiner
         implements StringArrayFunction
{
    @Override
    public String invoke(String[] params) throws CodedException2
    {
        if (params.length != 2) throw FunctionErrorMessages.newException("ATN2", "Two parameters are required.", new Object[0]);

        // One-element out-parameter that tryParseDouble fills; it is reused for both parameters,
        // so y is copied out before the second parse overwrites it.
        double[] arr = new double[1];

        if (!MathUtils.tryParseDouble(params[0], arr))
            MathUtils.failNumberCast("ATN2", params[0]);

        if (arr[0] < 0)
            MathUtils.failNegative("ATN2", params[0]);

        double y = arr[0];

        if (!MathUtils.tryParseDouble(params[1], arr))
            MathUtils.failNumberCast("ATN2", params[1]);

        if (arr[0] < 0)
            MathUtils.failNegative("ATN2", params[1]);

        double x = arr[0];

        return "" + Math.atan2(y, x);
    }
}
