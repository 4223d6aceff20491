package SelveVik;

/**
 * Rewrites a TRUNCATE function call into TRUNC, keeping its arguments and any extra argument.
 */
final class TruncateTranslator implements FunctionRewriter
{

    public AbstractNode resolve(NamedTypeBase nodeB) throws Exception
    {
        ExpressionFunction4 functionB = (ExpressionFunction4)nodeB;
        if (functionB.isRequired())
            return new ExpressionFunction4("TRUNC", functionB.getNamespace(), functionB.getArguments());
        else
            return new ExpressionFunction4("TRUNC", functionB.getArguments());
    }

    /**
     * Matches only function nodes named TRUNCATE, ignoring case.
     */
    public boolean accepts(NamedTypeBase nodeB)
    {
        if (!(nodeB instanceof ExpressionFunction4))
            return false;
        return StringUtil.equalsIgnoreCase("TRUNCATE", ((ExpressionFunction4)nodeB).getFunctionName());
    }

}
