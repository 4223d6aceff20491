/*
 * Returns the square root of the first parameter as text and rejects a call with no parameters.
 */
package SelveVik;

public class StrictSqrtFormatter
extends ArrayJoiner
implements StringArrayFunction {
    @Override
    public String invoke(String[] parameters) throws CodedException2 {
        if (parameters.length < 1) {
            throw FunctionErrorMessages.newException("SQRT", "You must set one parameter.", new Object[0]);
        }
        double temp[] = new double[1];
        if (!MathUtils.tryParseDouble(parameters[0], temp)) {
            MathUtils.failNumberCast("SQRT", parameters[0]);
        }
        // Concatenation gives Java's double text, such as "2.0" for 4; a negative input gives
        // "NaN".
        return "" + Math.sqrt(temp[0]);
    }
}
