/*
 * Rewrites a two-argument NULLIF call into an equivalent CASE call built from IS NULL and
 * not-equal comparisons. accepts selects only NULLIF calls with exactly two arguments, and resolve
 * returns any other node unchanged.
 */
package SelveVik;

final class NullIfRewriter implements FunctionRewriter
{
    @Override
    public AbstractNode resolve(NamedTypeBase ex) throws Exception
    {
        if (!StringUtil.equalsIgnoreCase("NULLIF", ex.getLocalName()))
            return ex;
        else
        {
            // Precondition: the call has at least two arguments, as accepts checks; the indexes 0
            // and 1 below depend on it.
            FunctionCallExpr f = (FunctionCallExpr)ex;
            // Layout: a leading null slot, three condition/result pairs, then a final NULL result.
            // Trace: NULLIF(5,5) matches no condition and yields NULL; NULLIF(5,NULL) matches the
            // second pair and yields 5; NULLIF(NULL,NULL) matches the first and yields NULL.
            CloneableList params = new CloneableList();
            params.add(null);
            params.add(new AndCondition(new ComparisonCondition(f.getArguments().get(0), CompareOp.IS, new NamedValueRef(TypedValue.nullValue())),
                                        LogicalOp.And,
                                        new ComparisonCondition(f.getArguments().get(1), CompareOp.IS, new NamedValueRef(TypedValue.nullValue()))));
            params.add(new NamedValueRef(TypedValue.nullValue()));
            params.add(new AndCondition(new ComparisonCondition(f.getArguments().get(0), CompareOp.IS, new NamedValueRef(TypedValue.nullValue())),
                                        LogicalOp.Or,
                                        new ComparisonCondition(f.getArguments().get(1), CompareOp.IS, new NamedValueRef(TypedValue.nullValue()))));
            params.add(f.getArguments().get(0));
            params.add(new ComparisonCondition(f.getArguments().get(0), CompareOp.NOT_EQUAL, f.getArguments().get(1)));
            params.add(f.getArguments().get(0));
            params.add(new NamedValueRef(TypedValue.nullValue()));
            // When isRequired is set, the new CASE call keeps the original call's namespace.
            if (ex.isRequired())
                return new FunctionCallExpr("CASE", f.getNamespace(), params);
            else
                return new FunctionCallExpr("CASE", params);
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
            return StringUtil.equalsIgnoreCase("NULLIF", ef.getLocalName()) && 2 == ef.getArguments().size();
        }
    }
}
