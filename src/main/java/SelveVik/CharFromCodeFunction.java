/*
 * Turns its one parameter, a decimal character code, into a one-character string; null gives the
 * NUL character, and unparsable or out-of-range codes give null.
 */
package SelveVik;

public class CharFromCodeFunction extends ArrayJoiner implements StringArrayFunction
{

    @Override
    public String invoke(String[] parameters) throws CodedException2
    {
        if (parameters.length != 1)
            throw FunctionErrorMessages.newException(StringUtil.getClassName(this),
                    "You must set one parameter.", new Object[0]);

        if (parameters[0] == null)
            return "\0";

        // A failed parse leaves -1, so input such as "abc" ends at the range check and returns
        // null.
        int index = -1;

        try {
            index = Integer.parseInt(parameters[0]);
        }
        catch (Exception e) {}

        if (index < 0 || index > 65535)
            return null;

        return String.valueOf((char)index);
    }
}
