/*
 * Adjusts a parsed SQL tree before the schema-qualifying base class rewrites it. Column and select
 * sources go through truncateTable with the mode given at construction, and INDEXOF calls become
 * INSTR minus one. Column definitions lose their identity clause and have bit defaults turned into
 * numbers. Each override ends by delegating to the base class, except the INDEXOF branches, which
 * return the new node directly.
 */
package SelveVik;

public class ContextRewriter extends SchemaQualifyingRewriter
{
	private int mode;

	/**
	 * When false, which is the default, rewriteTopLevel clears identity clauses from column
	 * definitions.
	 */
	private boolean keepEmptyValues;

	public ContextRewriter(AbstractDbDataAccess context, int idx, boolean sourceNo, boolean z)
	{
		super(context, sourceNo, z);
		mode = -1;
		keepEmptyValues = false;
		mode = idx;
	}

	public void setKeepEmptyValues(boolean keep)
	{
		keepEmptyValues = keep;
	}

	@Override
	protected NamedTypeBase rewriteExpression(NamedTypeBase expression) throws Exception
	{
		if ((expression instanceof NamedColumn) && (expression.getSourceNode() != null))
		{
			TableSource truncated = AbstractDbDataAccess.truncateTable(expression.getSourceNode(), mode);
			// Columns are rebuilt only when truncation returned a different source object.
			if (truncated != expression.getSourceNode())
			{
				// A NotNullCriteria keeps only the new source; a required column keeps its
				// namespace, and other columns keep just name and parent type.
				if (expression instanceof NotNullCriteria)
					expression = new NotNullCriteria(truncated);
				else
					if (expression.isRequired())
						expression = new NamedColumn(truncated, expression.getLocalName(), expression.getNamespace(), expression
								.getParentType());
					else
						expression = new NamedColumn(truncated, expression.getLocalName(), expression.getParentType());
			}
		} else
			if (expression instanceof FunctionCallExpr)
			{
				FunctionCallExpr function = (FunctionCallExpr) expression;
				// INDEXOF(...) is rewritten as INSTR(...) - 1
				if (StringUtil.equalsIgnoreCase(function.getLocalName(), "INDEXOF"))
				{
					FunctionCallExpr replacement = new FunctionCallExpr("INSTR", function
							.getNamespace(), function.getArguments(), function.isRequired(), function
							.getExtraOptions());
					ArithmeticExpr substitute = new ArithmeticExpr(ArithmeticOperator.MINUS,
							replacement, new NamedValueRef(ValueType.NUMBER, "1"));
					// The subtraction is wrapped so it is handled as a column, and base rewriting
					// is skipped for it; an INSTR position of 3 becomes 2, and 0 becomes -1.
					return new WrappedColumn(substitute);
				}
			}
		return super.rewriteExpression(expression);
	}

	@Override
	protected TableSource rewriteSelect(TableSource node) throws Exception
	{
		// Both branches pass the truncated node to the base, which is the original node when
		// truncation changed nothing.
		TableSource truncated = AbstractDbDataAccess.truncateTable(node, mode);
		if (truncated != node)
			return super.rewriteSelect(truncated);
		return super.rewriteSelect(node);
	}

	@Override
	protected AbstractNode rewriteOperand(AbstractNode sourceTable) throws Exception
	{
		if (sourceTable instanceof FunctionCallExpr)
		{
			FunctionCallExpr function = (FunctionCallExpr) sourceTable;
			// INDEXOF(...) is rewritten as INSTR(...) - 1
			if (StringUtil.equalsIgnoreCase(function.getLocalName(), "INDEXOF"))
			{
				FunctionCallExpr replacement = new FunctionCallExpr("INSTR", function
						.getNamespace(), function.getArguments(), function.isRequired(), function
						.getExtraOptions());
				// In operand position the subtraction is returned unwrapped.
				return new ArithmeticExpr(ArithmeticOperator.MINUS, replacement,
						new NamedValueRef(ValueType.NUMBER, "1"));
			}
		}
		return super.rewriteOperand(sourceTable);
	}

	@Override
	protected DdlColumnDefinition rewriteTopLevel(DdlColumnDefinition column) throws Exception
	{
		if (!keepEmptyValues && !StringUtil.isEmpty(column.identityClause))
			column.identityClause = "";
		// Only for bit columns: a default of true or false in any letter case becomes 1 or 0, and
		// other defaults are left as they are.
		if (!StringUtil.isEmpty(column.sqlType) && StringUtil.equalsIgnoreCase(column.sqlType, "bit"))
			if (StringUtil.equalsIgnoreCase(column.defaultValue, "true"))
				column.defaultValue = "1";
			else
				if (StringUtil.equalsIgnoreCase(column.defaultValue, "false"))
					column.defaultValue = "0";
		return super.rewriteTopLevel(column);
	}
}
