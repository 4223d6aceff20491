/*
 * Inside a HAVING clause, replaces a bare column reference with an alias around a required
 * expression whose namespace matches the column's name. The constructor collects the required
 * expressions. When there are none, aggregates stays null and every expression is returned
 * unchanged.
 */
package SelveVik;

public final class HavingAggregateRewriter extends StatementRewriter
{
	private CloneableList<NamedTypeBase> aggregates;
	private final CloneableList<NamedTypeBase> expressions;

	public HavingAggregateRewriter(CloneableList<NamedTypeBase> expressions)
	{
		this.expressions = expressions;
		for (NamedTypeBase column : this.expressions)
		{
			if (column.isRequired())
			{
				if (aggregates == null)
					aggregates = new CloneableList<NamedTypeBase>();
				aggregates.add(column);
			}
		}
	}

	@Override
	protected NamedTypeBase rewriteExpression(NamedTypeBase expression) throws Exception
	{
		if (aggregates == null)
			return expression;
		
		// Expressions within a nested clause whose settings are not NONE are skipped.
		if (!clauseStack.empty() && (clauseStack.peek()).settings != ClauseType.NONE)
			return expression;
		if (clauseType != ClauseType.HAVING)
			return expression;

		if (expression instanceof NamedColumn)
		{
			// Columns already bound to a source node are left as they are; non-column expressions
			// go to the base rewriter.
			if (expression.getSourceNode() != null)
				return expression;
			NamedTypeBase found = null;
			for (NamedTypeBase expr : aggregates)
			{
				if (StringUtil.equalsIgnoreCase(expr.getNamespace(), expression.getLocalName()))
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
