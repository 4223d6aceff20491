package SelveVik;

/***
 * A filter used to rewrite ISNULL function to a CASE expression (ie.
 * ISNULL(value) -> CASE WHEN value IS NULL THEN 1 ELSE 0 END)
 */
final class CaseNullRewriter implements FunctionRewriter
{
    private static final NamedValueRef ONE = new NamedValueRef(new TypedValue(ValueType.NUMBER, "1"));
    private static final NamedValueRef ZERO = new NamedValueRef(new TypedValue(ValueType.NUMBER, "0"));
    private static final NamedValueRef NULL_VALUE = new NamedValueRef(TypedValue.nullValue());

    /***
     * Resolves the specified expression.
     * 
     * @param func
     *            The expression to resolve.
     * @return The resolved expression.
     * @exception Exception
     *                should the resolve fail.
     */
    @Override
    public AbstractNode resolve(NamedTypeBase func) throws Exception
    {
        // The cast is safe only after accepts has approved the expression.
        FunctionCallExpr func2 = (FunctionCallExpr)func;

        CloneableList args = new CloneableList();

        AbstractNode field = func2.getArguments().get(0);
        
        // Create CASE WHEN <expression> IS NULL THEN 1 ELSE 0 END
        ComparisonCondition matchExpression = new ComparisonCondition(field, CompareOp.IS, NULL_VALUE);
        
        // A null first slot means a searched CASE with no operand, followed by the WHEN condition,
        // THEN and ELSE values.
        args.add(null);
        args.add(matchExpression);
        args.add(ONE);
        args.add(ZERO);

		// Extra options on the ISNULL call are carried over to the CASE node.
		if (func2.getExtraOptions() != null) {

			return new FunctionCallExpr("CASE", args, func2.getExtraOptions());
		}
		
		return new FunctionCallExpr("CASE", args);
    }

    /***
     * Returns a flag indicating if the filter will accept the expression.
     * 
     * @param exp
     *            The expression to use when testing.
     * @return A flag indicating if the filter will accept the expression.
     */
    @Override
    public boolean accepts(NamedTypeBase exp)
    {
        if (exp instanceof FunctionCallExpr == false)
            return false;

        FunctionCallExpr func = (FunctionCallExpr)exp;

        if (StringUtil.equalsIgnoreCase("ISNULL", func.getFunctionName()) == false)
            return false;

        // ISNULL takes one argument.
        if (1 != func.getArguments().size())
            return false;

        return true;
    }
}
