package SelveVik;

/**
 * Implementation of the SQUARE function.
 */
public class SquareFormatter extends ArrayJoiner implements StringArrayFunction
{
    /**
     * Calculates the square of the number.
     * @return The square of the number passed in.
     */
    @Override
    public String invoke(String[] args) throws CodedException2
    {
        // Only the first argument is used; extra arguments are ignored.
        if (args.length < 1)
        {
            throw FunctionErrorMessages.newException("SQUARE", "You must set one parameter.", new Object[0]);
        }

        double[] dValue = new double[1];
        if (!MathUtils.tryParseDouble(args[0], dValue))
        {
            // When the text does not parse, the failure is reported here before any result is
            // built.
            MathUtils.failNumberCast("SQUARE", args[0]);
        }

        // The result is returned as text, e.g. "3" gives "9.0".
        return "" + dValue[0] * dValue[0];
    }
}
