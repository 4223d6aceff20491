/*
 * Implements RADIANS: parses the first of one or more parameters as a double and returns
 * MathUtils.toRadians of it as text; extra parameters are ignored.
 */
package SelveVik;

public class RadiansFormatter extends ArrayJoiner implements StringArrayFunction {
    @Override
    public String invoke(String[] parms) throws CodedException2 {
        if (parms.length < 1)
            throw FunctionErrorMessages.newException("RADIANS", "You must set one parameter.");

        double[] ValueE = new double[1];
        if (!MathUtils.tryParseDouble(parms[0], ValueE)) MathUtils.failNumberCast("RADIANS", parms[0]);
        return MathUtils.toRadians(ValueE[0]) + "";
    }
}
