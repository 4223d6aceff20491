/*
 * Returns the arc sine of exactly one numeric string argument as text; any other argument count
 * raises a coded error.
 */
package SelveVik;

public class AsinFunction extends ArrayJoiner implements StringArrayFunction {
    @Override
    public String invoke(String[] str) throws CodedException2 {
        if (str.length != 1) {
            throw FunctionErrorMessages.newException("ASIN", "You must set one parameter.", new Object[0]);
        }
        // One-element array used as an out-parameter filled by tryParseDouble.
        double[] d = new double[1];
        if (!MathUtils.tryParseDouble(str[0], d)) {
            MathUtils.failNumberCast("ASIN", str[0]);
        }
        return "" + Math.asin(d[0]);
    }
}
