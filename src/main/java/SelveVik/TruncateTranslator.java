/*
 * Rewrites a FunctionCallExpr named TRUNCATE, matched case-insensitively by accepts, into a TRUNC
 * call with the same arguments.
 */
package SelveVik;

final class TruncateTranslator implements FunctionRewriter
{

    public AbstractNode resolve(NamedTypeBase nodeB) throws Exception
    {
        FunctionCallExpr functionB = (FunctionCallExpr)nodeB;
        // The namespace is carried over only when isRequired is true.
        if (functionB.isRequired())
            return new FunctionCallExpr("TRUNC", functionB.getNamespace(), functionB.getArguments());
        else
            return new FunctionCallExpr("TRUNC", functionB.getArguments());
    }

    public boolean accepts(NamedTypeBase nodeB)
    {
        if (!(nodeB instanceof FunctionCallExpr))
            return false;
        return StringUtil.equalsIgnoreCase("TRUNCATE", ((FunctionCallExpr)nodeB).getFunctionName());
    }

}
