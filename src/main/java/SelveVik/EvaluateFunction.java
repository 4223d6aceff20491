/*
 * Exposes a shared TrimFunction as a one-argument string function, evaluating that single argument
 * with no extra arguments.
 */
package SelveVik;

public class EvaluateFunction
    extends ArrayJoiner
    implements StringArrayFunction
{
    private static final TrimFunction PARSER;

    static
    {
        PARSER = new TrimFunction();
    }

    public EvaluateFunction()
    {
    }


    @Override
    public String invoke(String[] args)
        throws CodedException2
    {
        // Any count but one fails here; an empty array throws before args[0] is read.
        if (args.length != 1)
        {
            throw FunctionErrorMessages.newException(StringUtil.getClassName(this),
                                      "You must set one parameter.");
        }

        return PARSER.evaluate(args[0], new String[0]);
    }

}
