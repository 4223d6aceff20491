/*
 * Rewrites a matching two-argument function call into a CASE function call and keeps the alias
 * when the original call has one.
 */
package SelveVik;

final class CaseExpressionRewriter implements FunctionRewriter
{
	// Rewrites a two-argument function into CASE WHEN first IS NOT NULL THEN first ELSE second
	@Override
	public AbstractNode resolve(NamedTypeBase expr) throws Exception {
		FunctionCallExpr func = (FunctionCallExpr)expr;
		AbstractNode left = func.getArguments().get(0);
		AbstractNode right = func.getArguments().get(1);
		CloneableList args = new CloneableList();
		// The argument order is a null first slot, then the condition, then the THEN value and the
		// ELSE value; the same left node object appears in both the condition and the THEN slot.
		args.add(null);
		args.add(new ComparisonCondition(left, CompareOp.IS_NOT, NamedValueRef.getNullInstance()));
		args.add(left);
		args.add(right);
		return func.hasAlias() ? new FunctionCallExpr("CASE", func.getAlias(), args) : new FunctionCallExpr("CASE", args);
	}

	@Override
	public boolean accepts(NamedTypeBase expr) {
		// resolve casts and reads two arguments without checking, so it relies on this test having
		// passed.
		if (!(expr instanceof FunctionCallExpr)) {
			return false;
		}
		FunctionCallExpr func = (FunctionCallExpr)expr;
		return StringUtil.equalsIgnoreCase("", func.getName()) && 2 == func.getArguments().size();
	}
}
