/*
 * Parses the first argument as an Expression, caching each parsed form by its text, and evaluates
 * it with the remaining arguments as parameters. Parse and evaluation failures are turned into a
 * FunctionException under the EXPR name.
 */
package SelveVik;

import java.util.Hashtable;

/**
 * The EXPR function.
 */
public class ExpressionEvaluator extends ArrayJoiner 
    implements StringArrayFunction
{    
    /**
     * Maps expression text to its parsed form, so each distinct text is parsed once per instance.
     * Each Hashtable method is synchronized on its own.
     */
    private Hashtable<String, Expression> cache = new Hashtable<String, Expression>();

    @Override
    public String invoke(String[] args) throws CodedException2
    {
        Expression expr = null;

        if (args.length < 1)
            throw FunctionErrorMessages.newException("EXPR", "You must set one parameter.");

        String exprStr = args[0];

        if (cache.containsKey(exprStr))
        {
            expr = cache.get(exprStr);
        }
        else
        {
            try
            {
                expr = Expression.parse(exprStr);
                // Only a successful parse is cached, so text that fails to parse is parsed again
                // on every call.
                cache.put(exprStr, expr);
            } 
            catch (Exception e)
            {
                throw new FunctionException("EXPR", StringUtil.getMessage(e));
            }
        }

        String[] parameters;

        // For the arguments ["x+1", "5"] the parameters become ["5"]; a single argument gives an
        // empty array.
        if (args.length <= 1)
        {
            parameters = new String[0];
        }
        else
        {
            parameters = new String[args.length - 1];
            System.arraycopy(args, 1, parameters, 0, args.length - 1);
        }

        try 
        {
            return expr.evaluate(parameters);
        }
        catch (EvaluationException e)
        {
            throw new FunctionException("EXPR", StringUtil.getMessage(e));
        }
    }
}
