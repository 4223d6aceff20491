/*
 * Takes exactly one string argument, parses it as a double, passes it through MathUtils.toDegrees
 * and returns the result as a string. Any other argument count throws; parse failures go to
 * MathUtils.failNumberCast.
 */
package SelveVik;

public class DegreesFormatter
    extends ArrayJoiner implements StringArrayFunction
{
    @Override
    public String invoke(String[] params) throws CodedException2
    {
        if(!(params.length == 1))
        {
            throw FunctionErrorMessages.newException("DEGREES", "You must set one parameter.", new Object[0]);
        }

        double fResult = 0.0;
        double[] fVal = new double[1];

        if(!MathUtils.tryParseDouble(params[0], fVal))
        {
            MathUtils.failNumberCast("DEGREES", params[0]);
        }

        double fAnswer = fVal[0];
        fResult = MathUtils.toDegrees(fAnswer);

        return fResult + "";
    }
}
