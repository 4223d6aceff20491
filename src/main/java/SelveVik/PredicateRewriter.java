/*
 * Rewrites an AND condition so that each side, after rewriteNode, is an AbstractUpdateCommand,
 * wrapping any other operand as operand IS TRUE. A BooleanExpressionWrapper whose delegate is not
 * one is wrapped the same way, without rewriting the delegate first. Every other node goes to the
 * base class.
 */
package SelveVik;

/**
 * Rewrites logical conditions so that operands which are not
 * conditions themselves are compared IS TRUE.
 */
class PredicateRewriter extends QueryTransformer
{
	@Override
	protected AbstractUpdateCommand rewriteCriteria(AbstractUpdateCommand n) throws Exception
	{
		if(n instanceof AndCondition) {
			AndCondition bc=(AndCondition)n;
			AbstractNode lhs=rewriteNode(bc.getLeft());
			if(!(lhs instanceof AbstractUpdateCommand))
				lhs=new ComparisonCondition(lhs,CompareOp.IS,"PREDICT TRUE",new NamedValueRef(TypedValue.trueValue()));
			AbstractNode rhs=rewriteNode(bc.getRight());
			if(!(rhs instanceof AbstractUpdateCommand))
				rhs=new ComparisonCondition(rhs,CompareOp.IS,"PREDICT TRUE",new NamedValueRef(TypedValue.trueValue()));
			// A new AndCondition is built only when a side changed; otherwise the original node is
			// returned, so it keeps its identity.
			if(lhs!=bc.getLeft() || rhs!=bc.getRight())
				return new AndCondition(lhs,bc.getOperator(),rhs);
		} else if(n instanceof BooleanExpressionWrapper) {
			AbstractNode lhs=((BooleanExpressionWrapper) n).getDelegate();
			if(!(lhs instanceof AbstractUpdateCommand)) {
				TypedValue str=new TypedValue(ValueType.BOOLEAN,"TRUE");
				return new BooleanExpressionWrapper(new ComparisonCondition(lhs,CompareOp.IS,"PREDICT TRUE",new NamedValueRef(str)));
			}
		} else
			return super.rewriteCriteria(n);
		return n;
	}
}
