/*
 * Wraps the input in an anchor element named by the first argument: input "Top" with argument "s1"
 * gives <a name="s1">Top</a>. Fewer than one argument throws.
 */
package SelveVik;

public class AnchorFunction extends BaseFunction3 implements StringArrayFunction
{
    @Override
    public String evaluate(String input, String[] args) throws CodedException2
    {
        if (args.length < 1)
            throw new CodedException2(StringUtil.getClassName(this), "You must set one parameter.");
        return "<a name=\"" + args[0] + "\">" + input + "</a>";
    }
}
