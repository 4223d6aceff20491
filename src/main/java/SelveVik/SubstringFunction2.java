package SelveVik;

/**
 * conversion function that cuts characters from the end of a string:
 * the first parameter is the number of trailing characters to drop,
 * the optional second one the number of characters to keep before them
 */
public class SubstringFunction2 extends BaseFunction3 implements  StringArrayFunction
{
   public String evaluate(String text, String[] params) throws CodedException2
   {
        if(params.length < 1)
        {
                throw new CodedException2( StringUtil.getClassName( this ), "You must set one parameter.");
        }

        // A parameter that cannot be parsed counts as 0, in which case nothing is dropped from the
        // end.
        int startIndex = StringUtil.parseInt(params[0], 0);

        int size = -1;
        if(params.length > 1)
                size = StringUtil.parseInt(params[1], -1);

        // Returns the text unchanged if the drop count is negative or not less than the length.
        // Example: "abcdef" with params 2,3 gives "bcd".
        if(startIndex >= 0 && text.length() > startIndex)
        {
                if(size < 0)
                {
                        text = text.substring(0, text.length() - startIndex);
                }
                else
                {
                        // The start is clamped to 0 when keep plus drop is longer than the text.
                        size = Math.min(text.length(), startIndex + size);
                        text = text.substring(text.length() - size, text.length() - startIndex);
                }
        }

        return(text);

   }
}
