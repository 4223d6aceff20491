/*
 * Evaluates LOG10: it needs at least one argument, parses the first as a double, ignores any
 * others and returns the base-10 logarithm as a string.
 */
package SelveVik;

public class Log10Function extends ArrayJoiner implements StringArrayFunction {

    @Override
    public String invoke(String[] args) throws CodedException2 {
        if (0 == args.length) {
            throw FunctionErrorMessages.newException("LOG10", "You must set one parameter.", new Object[0]);
        }

        // One-element array that receives the parsed value from tryParseDouble.
        double[] d = new double[1];
        if (!MathUtils.tryParseDouble(args[0], d)) {
            MathUtils.failNumberCast("LOG10", args[0]);
        }
        return "" + Math.log10(d[0]);
    }
}
