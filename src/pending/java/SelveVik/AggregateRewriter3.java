package SelveVik;

class AggregateRewriter3 extends ExprRewriter
{
	/**
	 * ArrayColumn and ArithmeticExpr count as needing rewrite; function calls and conditions are
	 * searched recursively.
	 */
	private static boolean containsAggregate(Operand2 operand)
	{
		boolean aggregate = false;

		if ((operand instanceof ArrayColumn))
			aggregate = true;
		else if ((operand instanceof ArithmeticExpr))
			aggregate = true;
		else if ((operand instanceof FunctionCall)) {
			for (Operand2 argument : ((FunctionCall)operand).getArguments())
			{
				if (argument == null)
					continue;

				aggregate = containsAggregate(argument);

				if (aggregate) {
					break;
				}
			}
		}
		else if ((operand instanceof Condition))
		{
			aggregate = containsAggregate((Condition)operand);

		}

		return aggregate;
	}

	private static boolean containsAggregate(Condition condition) {
		boolean aggregate = false;

		if ((condition instanceof BinaryNode)) {
			BinaryNode node = (BinaryNode)condition;
			Operand2 left = node.getLeftOperand();
			Operand2 right = node.getRightOperand();

			if ((containsAggregate(left)) || (containsAggregate(right)))
				aggregate = true;
		}
		else if ((condition instanceof BinaryCondition))
		{
			BinaryCondition binary = (BinaryCondition)condition;

			if ((binary.getLeft() instanceof Condition))
				aggregate = containsAggregate((Condition)binary.getLeft());

			// Each side is checked only while nothing has been found yet, so the first hit stops
			// the search.
			if ((!aggregate) && ((binary.getLeft() instanceof FunctionCall))) {
				aggregate = containsAggregate(
						binary.getLeft());
			}

			if ((!aggregate) && ((binary.getRight() instanceof Condition))) {
				aggregate = containsAggregate((Condition)binary.getRight());
			}

			if ((!aggregate) && ((binary.getRight() instanceof FunctionCall))) {
				aggregate = containsAggregate(
						binary.getRight());
			}
		}

		return aggregate;
	}

	@Override
	protected DomainName rewriteSelect(DomainName select)
			throws Exception
	{
		BoundedRowSet nestedQuery = select.getNestedQuery();
		DomainName parent = select.getParent();
		Argument filter = select.getFilter();
		boolean changed = false;

		// A nested query is rewritten with a fresh rewriter.
		if (nestedQuery != null) {
			AggregateRewriter3 rewriter = new AggregateRewriter3();

			changed = rewriter.walkStatement(new QueryObject(nestedQuery));
		}

		if (parent != null) {
			DomainName rewrittenParent = rewriteSelect(parent);

			if (rewrittenParent != parent) {
				parent = rewrittenParent;
				changed = true;
			}

		}

		if (filter != null) {
			DomainName rewrittenSource = rewriteSelect(filter.getSource());
			Condition rewrittenCondition = rewriteCondition(filter.getCondition());

			if ((rewrittenSource != filter.getSource()) || (rewrittenCondition != filter.getCondition())) {
				filter = new Argument(filter.getJoinType(), rewrittenSource, rewrittenCondition, filter.getQualifier(), filter.getOptions());

				changed = true;
			}
		}

		// A new select is built only if some part changed, so an unchanged input comes back as the
		// same instance.
		if (changed) {
			select = 
					DomainName.builderOf(select.getSchema(), select.getTable(), select.getName()).setAlias(select.getAlias())
					.setFilter(filter).setParent(parent).setNestedQuery(nestedQuery)
					.setValue(select.getValue()).setOrder(select.getOrder())
					.setCondition(select.getCondition()).build();
		}

		return select;
	}

	@Override
	protected Expression rewriteExpression(Expression expression)
			throws Exception
	{
		// Expressions flagged by containsAggregate are wrapped whole; a named expression wraps
		// only its inner expression and keeps its name.
		if (containsAggregate(expression)) {
			ExprWrappingRewriter wrapper = new ExprWrappingRewriter();
			wrapper.wrap(expression);

			return (Expression)wrapper.getResult();
		}
		if ((expression.getExpression() != null) && (containsAggregate(expression.getExpression()))) {
			ExprWrappingRewriter wrapper = new ExprWrappingRewriter();
			wrapper.wrap(expression.getExpression());

			return new NamedColumn(expression.getName(), wrapper.getResult());
		}

		if (AggregateChecker.isAggregate(expression)) {
			FunctionCall aggregateCall = (FunctionCall)expression;

			if ((1 == aggregateCall.getArguments().size()) && ((aggregateCall.getArguments().get(0) instanceof FunctionCall))) {
				FunctionCall negate = (FunctionCall)aggregateCall.getArguments().get(0);

				// MIN(-x) becomes -MAX(x), MAX(-x) becomes -MIN(x), other aggregates move inside the negation
				if (StringUtil.equalsIgnoreCase2("NEGATE", negate.getName())) {
					Operand2 operand = (Operand2)negate.getArguments().get(0);

					if (StringUtil.equalsIgnoreCase2("MIN", aggregateCall.getName())) {
						aggregateCall = new FunctionCall("MAX", aggregateCall.getFlags(), aggregateCall.getArguments());
						aggregateCall.getArguments().set(0, operand);
					}
					else if (StringUtil.equalsIgnoreCase2("MAX", aggregateCall.getName())) {
						aggregateCall = new FunctionCall("MIN", aggregateCall.getFlags(), aggregateCall.getArguments());
						aggregateCall.getArguments().set(0, operand);
					}
					else {
						aggregateCall.getArguments().set(0, operand);
					}
					negate.getArguments().set(0, aggregateCall);

					return new FunctionCall("NEGATE", aggregateCall.getFlags(), negate.getArguments());
				}

				return super.rewriteExpression(expression);
			}
		}

		return expression;
	}

	@Override
	protected Operand2 rewriteOperand(Operand2 operand) throws Exception		{
		// Arithmetic operands are wrapped; other operands go through the default rewrite.
		if ((operand instanceof ArithmeticExpr)) {
			ExprWrappingRewriter wrapper = new ExprWrappingRewriter();

			wrapper.wrap(operand);
			return wrapper.getResult();
		}

		return super.rewriteOperand(operand);
	}
}
