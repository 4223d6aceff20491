package SelveVik;

/**
 * Rewrites logical conditions so that operands which are not
 * conditions themselves are compared IS TRUE.
 */
class PredicateRewriter extends QueryTransformer
{
	/**
	 * Wraps non-condition operands of AND/OR in "x IS TRUE", so every operand of a logical node is
	 * a condition.
	 */
	@Override
	protected Condition rewriteCriteria(Condition n) throws Exception
	{
		if(n instanceof BinaryCondition) {
			BinaryCondition bc=(BinaryCondition)n;
			Operand2 lhs=rewriteNode(bc.getLeft());
			if(!(lhs instanceof Condition))
				lhs=new BinaryNode(lhs,CompareOp.IS,"PREDICT TRUE",new ColumnRef(StringLiteral.trueLiteral()));
			Operand2 rhs=rewriteNode(bc.getRight());
			if(!(rhs instanceof Condition))
				rhs=new BinaryNode(rhs,CompareOp.IS,"PREDICT TRUE",new ColumnRef(StringLiteral.trueLiteral()));
			// A new node is built only when an operand changed, so an unchanged tree keeps its
			// node identity.
			if(lhs!=bc.getLeft() || rhs!=bc.getRight())
				return new BinaryCondition(lhs,bc.getOperator(),rhs);
		} else if(n instanceof SqlNot) {
			Operand2 lhs=((SqlNot)n).getOperand();
			if(!(lhs instanceof Condition)) {
				StringLiteral str=new StringLiteral(ValueType.BOOLEAN,"TRUE");
				return new SqlNot(new BinaryNode(lhs,CompareOp.IS,"PREDICT TRUE",new ColumnRef(str)));
			}
		} else
			return super.rewriteCriteria(n);
		return n;
	}
}
