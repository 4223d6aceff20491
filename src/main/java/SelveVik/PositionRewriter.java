/*
 * Renames a two-argument POSITION call to LOCATE, passing the same argument list in the same
 * order; accepts admits only such calls, and resolve returns other nodes unchanged.
 */
package SelveVik;

final class PositionRewriter implements FunctionRewriter
{
    @Override
    public AbstractNode resolve(NamedTypeBase ex) throws Exception
    {
        if (!StringUtil.equalsIgnoreCase("POSITION", ex.getLocalName()))
            return ex;
        else
        {
            FunctionCallExpr f = (FunctionCallExpr)ex;

            // The namespace is carried over only when isRequired is set.
            if (ex.isRequired())
                return new FunctionCallExpr("LOCATE", f.getNamespace(), f.getArguments());
            else
                return new FunctionCallExpr("LOCATE", f.getArguments());
        }
    }
    @Override
    public boolean accepts(NamedTypeBase ex)
    {
        if (!(ex instanceof FunctionCallExpr))
            return false;
        else
        {
            FunctionCallExpr ef = (FunctionCallExpr)ex;
            return StringUtil.equalsIgnoreCase("POSITION", ef.getLocalName()) && 2 == ef.getArguments().size();
        }
    }
}
