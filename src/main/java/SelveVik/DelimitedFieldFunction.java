/*
 * Returns one field of the input split on a delimiter, picked by a 1-based index from the start or
 * a negative index from the end. It returns an empty string when the index is zero or out of range
 * or the input is empty, and an empty delimiter parameter means a space.
 */
package SelveVik;

public class DelimitedFieldFunction extends BaseFunction3 implements StringArrayFunction
{
    @Override
    public String evaluate(String input, String[] parameters) throws CodedException2
    {
        String delim;
        int index;

        if (parameters.length < 2)
            throw new FunctionException(StringUtil.getClassName(this), "You must set two parameters.");

        // An index that cannot be parsed falls back to 1, which is the first field.
        index = StringUtil.parseInt(parameters[1], 1);

        if (index == 0)
            return "";

        if (StringUtil.isEmpty(input))
            return "";

        delim = StringUtil.isEmpty(parameters[0]) ? " " : parameters[0];

        String[] values = StringUtil.split(input, false, delim);
        int numValues = values.length;

        // If the split gives the three fields a, b and c, index 2 gives b, -1 gives c, -3 gives a,
        // and 4 or -4 give an empty string.
        if (index >= 1 && index <= numValues)
        {
            // Get element at index, minus one for 0-based arrays.
            index--;
        }
        else if ((index < 0) && ((numValues + index) >= 0))
        {
            // Get element counting backwards from the end.
            index = numValues + index;
        }
        else
        {
            // invalid
            return "";
        }

        return values[index];
    }
}
