package SelveVik;

/**
 * Class to view an ISNULL expression that returns the first argument if the
 * argument value is neither null nor empty, otherwise return the second argument.
 */
public class IsNullFunction
    extends SqlFunction
{
    private boolean serverSide;

    /**
     * Create an ISNULL function object.
     */
    public IsNullFunction()
    {
        this(false);
    }

    /**
     * Create an ISNULL function object.
     * @param serverSide the value returned by isServerSide().
     */
    public IsNullFunction(boolean serverSide)
    {
        // -99 marks the result type as depending on the arguments; exactly 2 arguments are
        // required.
        super("ISNULL", -99, 2, 2);
        this.serverSide = serverSide;
    }

    /**
     * Invokes the function to evaluate to the result value.
     *
     * @param context The language context for this operation.
     * @param args    The function's argument list.
     */
    @Override
    public Object invoke(FunctionCallContext context, Object[] args)
        throws Exception
    {
        checkArgCount(args);

        Object result;
        // An empty string counts as missing, so a blank first argument falls back to the second.
        if ((args[0] != null) &&
            (calendar.asString(args[0], (String)null).length() > 0))
        {
            result = args[0];
        }
        else
        {
            result = args[1];
        }

        // The caller's expected result location, if set, converts the chosen value to that type
        // and scale.
        Location result2 = context.getContext();
        if (result2 != null)
        {
            return calendar.readIndexed(result, result2.dataType,
                    result2.scale, null);
        }
        else
        {
            return result;
        }
    }

    /**
     * Checks whether this function should be handled specially
     * when there is a corresponding column.
     * @return True if this function should be handled specially.
     */
    @Override
    public boolean isServerSide()
    {
        // When true, FunctionExpression reads the matching column directly and does not call
        // invoke.
        return this.serverSide;
    }
}
