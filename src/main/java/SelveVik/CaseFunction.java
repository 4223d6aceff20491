package SelveVik;

/**
 * Implements 'CASE' SQL function.
 */
public class CaseFunction extends SqlFunction
{
    /**
     * Shared comparator to evaluate values for equality.
     */
    private static ComparisonEvaluator valueComparer = new ComparisonEvaluator();
    private boolean serverSide;

    /**
     * Creates a new CaseFunction instance.
     */
    public CaseFunction()
    {
        this(false);
    }

    /**
     * Creates a new CaseFunction instance.
     * 
     * @param serverSide The flag returned by isServerSide()
     */
    public CaseFunction(boolean serverSide)
    {
        // The CASE name is registered with argument bounds of 1 to 255.
        super("CASE", -99, 1, 255);
        this.serverSide = serverSide;
    }

    /**
     * Returns the result of the function invocation
     * 
     * @param context A object that represents the current context.
     * @param args The array of arguments passed to the function.
     */
    public Object invoke(FunctionCallContext context, Object[] args) throws Exception
    {
        if (args.length <= 0)
            return null;

        // An even count means the last argument is a default. For example, with 6 arguments the
        // pairs sit at indices 1 to 4 and index 5 is the default.
        boolean hasDefaultValue = args.length % 2 == 0;

        int lastConditionArg = (hasDefaultValue) ?
            args.length - 2 : args.length - 1;

        // A null first argument switches to condition mode. Each condition is read as a boolean
        // string, and a failed parse counts as false.
        if (args[0] == null)
        {
            // no test value: return the result of the first true condition
            for (int i = 1; i <= lastConditionArg; i += 2)
            {
                boolean condition = false;

                try
                {
                    // parse the condition as a boolean string
                    condition = StringUtil.parseBooleanStrict(args[i].toString(), false);
                }
                catch (Exception e)
                {
                    condition = false;
                }

                if (condition)
                    return args[i + 1];
            }
        }
        else
        {
            // expression test value mode	
            Object v = args[0];

            // Matching is by equality through the shared comparer, and the first matching pair
            // wins.
            for (int i = 1; i <= lastConditionArg; i += 2)
                if (valueComparer.evaluate(v, args[i], CompareOp.EQUAL))
                    return args[i + 1];
        }

        if (hasDefaultValue)
            return args[args.length - 1];

        return null;
    }

    /**
     * True for the server-side CASE (value read from the result column).
     */
    public boolean isServerSide()
    {
        return serverSide;
    }
}
