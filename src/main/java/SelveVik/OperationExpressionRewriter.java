/*
 * Statement rewriter that finds expressions containing a WrappedColumn or ArithmeticExpr and
 * replaces them with ExprWrappingRewriter output. It looks directly, inside function arguments, or
 * within comparison and AND conditions. It also moves aggregates inside a NEGATE argument. Table
 * sources are walked through nested queries, parents and join filters, and a source is rebuilt
 * only when some part came back changed.
 */
package SelveVik;

class OperationExpressionRewriter extends StatementRewriter
{
	/**
	 * WrappedColumn and ArithmeticExpr count as needing rewrite; function calls and conditions are
	 * searched recursively.
	 */
	private static boolean needsWrapping(AbstractNode operand)
	{
		boolean wrap = false;

		if ((operand instanceof WrappedColumn))
			wrap = true;
		else if ((operand instanceof ArithmeticExpr))
			wrap = true;
		else if ((operand instanceof FunctionCallExpr)) {
			// Null arguments are skipped, and the search stops at the first argument that needs
			// wrapping. Node types not listed here return false.
			for (AbstractNode argument : ((FunctionCallExpr)operand).getArguments())
			{
				if (argument == null)
					continue;

				wrap = needsWrapping(argument);

				if (wrap) {
					break;
				}
			}
		}
		else if ((operand instanceof AbstractUpdateCommand))
		{
			wrap = needsWrapping((AbstractUpdateCommand)operand);

		}

		return wrap;
	}

	/**
	 * A comparison needs wrapping if either operand does. An AND checks its left side and then its
	 * right, but only sides that are conditions or function calls. Any other condition type
	 * returns false.
	 */
	private static boolean needsWrapping(AbstractUpdateCommand condition) {
		boolean wrap = false;

		if ((condition instanceof ComparisonCondition)) {
			ComparisonCondition node = (ComparisonCondition)condition;
			AbstractNode left = node.getLeftOperand();
			AbstractNode right = node.getRightOperand();

			if ((needsWrapping(left)) || (needsWrapping(right)))
				wrap = true;
		}
		else if ((condition instanceof AndCondition))
		{
			AndCondition binary = (AndCondition)condition;

			if ((binary.getLeft() instanceof AbstractUpdateCommand))
				wrap = needsWrapping((AbstractUpdateCommand)binary.getLeft());

			if ((!wrap) && ((binary.getLeft() instanceof FunctionCallExpr))) {
				wrap = needsWrapping(
						binary.getLeft());
			}

			if ((!wrap) && ((binary.getRight() instanceof AbstractUpdateCommand))) {
				wrap = needsWrapping((AbstractUpdateCommand)binary.getRight());
			}

			if ((!wrap) && ((binary.getRight() instanceof FunctionCallExpr))) {
				wrap = needsWrapping(
						binary.getRight());
			}
		}

		return wrap;
	}

	@Override
	protected TableSource rewriteSelect(TableSource select)
			throws Exception
	{
		BoundedRowSet nestedQuery = select.getNestedQuery();
		TableSource parent = select.getParent();
		Argument filter = select.getFilter();
		boolean changed = false;

		if (nestedQuery != null) {
			OperationExpressionRewriter rewriter = new OperationExpressionRewriter();

			// Only the returned flag is used, and the same nestedQuery object goes into any
			// rebuilt source.
			changed = rewriter.walkStatement(new SqlStatement(nestedQuery));
		}

		if (parent != null) {
			TableSource rewrittenParent = rewriteSelect(parent);

			// Change is detected by reference, so the recursive call must return the same object
			// when nothing was rewritten.
			if (rewrittenParent != parent) {
				parent = rewrittenParent;
				changed = true;
			}

		}

		if (filter != null) {
			TableSource rewrittenSource = rewriteSelect(filter.getSource());
			AbstractUpdateCommand rewrittenCondition = rewriteCondition(filter.getCondition());

			// The Argument is rebuilt only when its source or condition came back as a different
			// object. Join type, using list and options are kept.
			if ((rewrittenSource != filter.getSource()) || (rewrittenCondition != filter.getCondition())) {
				filter = new Argument(filter.getJoinType(), rewrittenSource, rewrittenCondition, filter.getUsing(), filter.getOptions());

				changed = true;
			}
		}

		if (changed) {
			// The rebuilt source copies every other property of the original, replacing only
			// filter, parent and nested query.
			select = 
					TableSource.builderOf(select.getSchema(), select.getTable(), select.getName()).setAlias(select.getAlias())
					.setFilter(filter).setParent(parent).setNestedQuery(nestedQuery)
					.setValue(select.getValue()).setAppliedFunction(select.getAppliedFunction())
					.setCondition(select.getCondition()).build();
		}

		return select;
	}

	@Override
	protected NamedTypeBase rewriteExpression(NamedTypeBase expression)
			throws Exception
	{
		// Expressions flagged by needsWrapping are wrapped whole; a named expression wraps
		// only its inner expression and keeps its name.
		if (needsWrapping(expression)) {
			ExprWrappingRewriter wrapper = new ExprWrappingRewriter();
			wrapper.apply(expression);

			return (NamedTypeBase)wrapper.getResult();
		}
		if ((expression.getExpression() != null) && (needsWrapping(expression.getExpression()))) {
			ExprWrappingRewriter wrapper = new ExprWrappingRewriter();
			wrapper.apply(expression.getExpression());

			return new NamedColumn(expression.getName(), wrapper.getResult());
		}

		if (AggregateChecker.isAggregateExpression(expression)) {
			FunctionCallExpr aggregateCall = (FunctionCallExpr)expression;

			// Only a single-argument aggregate whose argument is a function call is considered.
			// Other aggregates fall through and are returned unchanged.
			if ((1 == aggregateCall.getArguments().size()) && ((aggregateCall.getArguments().get(0) instanceof FunctionCallExpr))) {
				FunctionCallExpr negate = (FunctionCallExpr)aggregateCall.getArguments().get(0);

				// MIN(-x) becomes -MAX(x), MAX(-x) becomes -MIN(x), COUNT(-x) is left as is, other aggregates move inside the negation
				if (StringUtil.equalsIgnoreCase("NEGATE", negate.getName())) {
					// Only the first argument of NEGATE is moved.
					AbstractNode operand = negate.getArguments().get(0);

					if (StringUtil.equalsIgnoreCase("MIN", aggregateCall.getName())) {
						aggregateCall = new FunctionCallExpr("MAX", aggregateCall.getNamespace(), aggregateCall.getArguments());
						aggregateCall.getArguments().set(0, operand);
					}
					else if (StringUtil.equalsIgnoreCase("MAX", aggregateCall.getName())) {
						aggregateCall = new FunctionCallExpr("MIN", aggregateCall.getNamespace(), aggregateCall.getArguments());
						aggregateCall.getArguments().set(0, operand);
					}
					else if (StringUtil.equalsIgnoreCase("COUNT", aggregateCall.getName())) {
						return super.rewriteExpression(expression);
					}
					else {
						aggregateCall.getArguments().set(0, operand);
					}
					negate.getArguments().set(0, aggregateCall);

					// The new NEGATE call takes the aggregate's namespace, not that of the
					// original negation.
					return new FunctionCallExpr("NEGATE", aggregateCall.getNamespace(), negate.getArguments());
				}

				// A single function-call argument other than NEGATE is left to the base class.
				return super.rewriteExpression(expression);
			}
		}

		// Unmatched expressions are returned as they are, without calling the base class.
		return expression;
	}

	@Override
	protected AbstractNode rewriteOperand(AbstractNode operand) throws Exception		{
		// Arithmetic operands are wrapped directly, and other operands are left to the base class.
		if ((operand instanceof ArithmeticExpr)) {
			ExprWrappingRewriter wrapper = new ExprWrappingRewriter();

			wrapper.apply(operand);
			return wrapper.getResult();
		}

		return super.rewriteOperand(operand);
	}
}
