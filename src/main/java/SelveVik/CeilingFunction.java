/*
 * Evaluates CEILING on string arguments: the first is parsed as a double and its ceiling returned
 * as text, erroring when missing and passing unparsable text to MathUtils.failNumberCast.
 */
package SelveVik;

public class CeilingFunction
extends ArrayJoiner
implements StringArrayFunction {
    @Override
    public String invoke(String[] args) throws CodedException2 {
        if (args.length < 1) {
            throw FunctionErrorMessages.newException("CEILING", "At least one parameter is required.", new Object[0]);
        }
        double[] parsed = new double[1];
        if (!MathUtils.tryParseDouble(args[0], parsed)) {
            MathUtils.failNumberCast("CEILING", args[0]);
        }
        return "" + MathUtils.ceiling(parsed[0]);
    }
}
