package SelveVik;

/**
 * Rewrites POSITION(a, b) to LOCATE with the same arguments in the same order.
 */
final class PositionRewriter implements FunctionRewriter
{
    @Override
    public AbstractNode resolve(NamedTypeBase ex) throws Exception
    {
        if (!StringUtil.equalsIgnoreCase("POSITION", ex.getLocalName()))
            return ex;
        else
        {
            ExpressionFunction4 f = (ExpressionFunction4)ex;

            // When the expression is required, the namespace is kept.
            if (ex.isRequired())
                return new ExpressionFunction4("LOCATE", f.getNamespace(), f.getArguments());
            else
                return new ExpressionFunction4("LOCATE", f.getArguments());
        }
    }
    @Override
    public boolean accepts(NamedTypeBase ex)
    {
        if (!(ex instanceof ExpressionFunction4))
            return false;
        else
        {
            ExpressionFunction4 ef = (ExpressionFunction4)ex;
            // Only two-argument POSITION calls are accepted.
            return StringUtil.equalsIgnoreCase("POSITION", ef.getLocalName()) && 2 == ef.getArguments().size();
        }
    }
}
