/*
 * Evaluates POWER from two string arguments, parsing each one as a double and returning Math.pow
 * of the first raised to the second as text.
 */
package SelveVik;

public class PowerFormatter extends ArrayJoiner implements StringArrayFunction {
    @Override
    public String invoke(String[] args) throws CodedException2 {
        if (args.length != 2)
            throw FunctionErrorMessages.newException("POWER", "Two parameters are required.", new Object[0]);
        double[] doubleRequester = new double[1];
        if (!MathUtils.tryParseDouble(args[0], doubleRequester))
            MathUtils.failNumberCast("POWER", args[0]);
        double arg1 = doubleRequester[0];
        if (!MathUtils.tryParseDouble(args[1], doubleRequester))
            MathUtils.failNumberCast("POWER", args[1]);
        double arg2 = doubleRequester[0];
        // Appending an empty string gives Java's double text, so arguments "2" and "10" return
        // "1024.0".
        return Math.pow(arg1, arg2) + "";
    } // invoke
}
