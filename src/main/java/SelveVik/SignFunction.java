/*
 * Implements SIGN: takes exactly one parameter, parses it as a double and returns "-1", "0" or "1"
 * as text.
 */
package SelveVik;

public class SignFunction extends ArrayJoiner implements StringArrayFunction {
    @Override
    public String invoke(String[] parms) throws CodedException2 {
        if (parms.length != 1)
            throw FunctionErrorMessages.newException("SIGN", "You must set one parameter.");

        double[] ValueE = new double[1];
        if (!MathUtils.tryParseDouble(parms[0], ValueE)) MathUtils.failNumberCast("SIGN", parms[0]);

        // Both 0.0 and -0.0 compare equal to 0D, so both give "0".
        if (ValueE[0] == 0D) return "0";
        else if (ValueE[0] < 0D) return "-1";
        return "1";
    }
}
