package SelveVik;

/**
 * Abstract base class for aggregate functions like AVG, MEDIAN, SUM, etc.
 * 
 */
public abstract class AggregateFunctionBase extends SqlFunction {
    
    // Static Constants
    public static String AGG_AVG_FUNCTION          = "AVG";
    public static String AGG_STDEV_FUNCTION        = "STDEV";
    public static String AGG_STDEVP_FUNCTION       = "STDEVP";
    public static String AGG_VAR_FUNCTION          = "VAR";
    public static String AGG_VARP_FUNCTION         = "VARP";
    public static String AGG_MEDIAN_FUNCTION       = "MEDIAN";
    public static String AGG_SUM_FUNCTION          = "SUM";
    public static String AGG_MAX_FUNCTION          = "MAX";
    public static String AGG_MIN_FUNCTION          = "MIN";
    public static String AGG_COUNT_FUNCTION        = "COUNT";
    public static String AGG_COUNT_BIG_FUNCTION    = "COUNT_BIG";
    public static String AGG_STRING_AGG_FUNCTION   = "STRING_AGG";
    
    // Window Function Constants
    public static String WIN_RANK_FUNCTION         = "RANK";
    public static String WIN_DENSE_RANK_FUNCTION   = "DENSE_RANK";
    public static String WIN_ROW_NUMBER_FUNCTION   = "ROW_NUMBER";
    public static String WIN_NTILE_FUNCTION        = "NTILE";
    public static String WIN_PERCENT_RANK_FUNCTION = "PERCENT_RANK";
    public static String WIN_LAG_FUNCTION          = "LAG";

    /**
     * Protected constructor for single argument functions with no specific type.
     */
    protected AggregateFunctionBase(String name)
    {
        // -99 is passed where the other constructor passes an explicit return type, and each of
        // these constructors accepts exactly one argument.
        super(name, -99, 1, 1);
    }

    /**
     * Protected constructor for single argument functions with specific return type.
     */
    protected AggregateFunctionBase(String name, int returnType)
    {
        super(name, returnType, 1, 1);
    }

    /**
     * Protected constructor for variable arguments functions.
     */
    protected AggregateFunctionBase(String name, int minArgs, int maxArgs)
    {
        // Argument count is bounded by minArgs and maxArgs, with the same -99 return type as the
        // single argument form.
        super(name, -99, minArgs, maxArgs);
    }

    @Override
    public Object invoke(FunctionCallContext context, Object[] args) throws Exception
    {
        // Returns null for every call; subclasses supply the actual computation.
        return null;
    }

    @Override
    public boolean isServerSide()
    {
        return true;
    }

    @Override
    public boolean isAggregate()
    {
        return true;
    }
}
