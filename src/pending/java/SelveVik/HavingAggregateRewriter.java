package SelveVik;

/**
 * Inside a HAVING clause, replaces a bare column reference by the required expression whose
 * namespace matches the column name.
 */
public final class HavingAggregateRewriter extends QueryTransformer2
{
	private ColumnList<Expression> aggregates;
	private final ColumnList<Expression> expressions;

	public HavingAggregateRewriter(ColumnList<Expression> expressions)
	{
		this.expressions = expressions;
		for (Expression column : this.expressions)
		{
			if (column.isRequired())
			{
				if (aggregates == null)
					aggregates = new ColumnList<Expression>();
				aggregates.add(column);
			}
		}
	}

	@Override
	protected Expression rewriteExpression(Expression expression) throws Exception
	{
		// When no expression is required there is nothing to replace.
		if (aggregates == null)
			return expression;
		
		// Only the top-level HAVING clause is rewritten, not nested clauses.
		if (!clauseStack.empty() && (clauseStack.peek()).kind != ClauseType.NONE)
			return expression;
		if (clauseType != ClauseType.HAVING)
			return expression;

		if (expression instanceof ColumnExpr)
		{
			// Columns already bound to a source node are left alone.
			if (expression.getSourceNode() != null)
				return expression;
			Expression found = null;
			for (Expression expr : aggregates)
			{
				if (StringUtil.equalsIgnoreCase2(expr.getNamespace(), expression.getLocalName()))
				{
					found = expr;
					break;
				}
			}
			
			if (found != null)
			{
				expression = new AliasBuilder().setExpression(found).build();
			}
			return expression;
		}
		return super.rewriteExpression(expression);
	}
}
