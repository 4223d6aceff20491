/*
 * Returns an empty string for empty input, and otherwise the result of StringUtil.getRootPath on
 * the input.
 */
package SelveVik;

public class EmptyIfNullFunction extends BaseFunction3 implements StringArrayFunction
{
    @Override
    public String evaluate(String input, String[] parameters) throws CodedException2
    {
        if (StringUtil.isEmpty(input) == true)
            return "";
        else 
            return StringUtil.getRootPath(input);
    }
}
