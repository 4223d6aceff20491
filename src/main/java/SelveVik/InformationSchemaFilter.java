/*
 * Walks a query's nodes and records what is needed to answer an INFORMATION_SCHEMA lookup
 * directly: the outer INFORMATION_SCHEMA table source with its nested query, and the literal
 * TABLE_NAME and TABLE_SCHEMA comparison values. Callers check isComplete after the walk before
 * using the getters.
 */
package SelveVik;

/**
 * A check for information schema queries.
 */

final class InformationSchemaFilter implements ExpressionVisitor
{
	private TypedValue schemaName;
	private TypedValue tableName;
	private TableSource infoSchemaQuery;
	private BoundedRowSet queryBlock;

	@Override
	public void visitRoutine(TableSource blk) throws CodedException2
	{
		// Only an INFORMATION_SCHEMA source whose filter wraps a nested query over another
		// INFORMATION_SCHEMA source qualifies, and the inner root must be simple.
		if (!StringUtil.equalsIgnoreCase("INFORMATION_SCHEMA", blk.getTable()))
			return;
		if (blk.hasFilter() == false)
			return;

		TableSource block = blk.getFilter().getSource();
		if (block.hasNestedQuery() == false)
			return;
		BoundedRowSet server = block.getNestedQuery();
		TableSource quark = server.getRoot();
		if (!StringUtil.equalsIgnoreCase("INFORMATION_SCHEMA", quark.getTable()))
			return;

		if (quark.isSimple())
		{
			infoSchemaQuery = blk;
			queryBlock = server;
		}
	}

	@Override
	public void visitTable(ResultNode atable) throws CodedException2
	{
	}

	@Override
	public void visitExpression(NamedTypeBase expr) throws CodedException2
	{
	}

	@Override
	public void visitGrant(AbstractUpdateCommand onCondition) throws CodedException2
	{
		if (!(onCondition instanceof ComparisonCondition))
			return;

		ComparisonCondition cmp = (ComparisonCondition) onCondition;

		// Only comparisons with a literal right side are taken; a later match overwrites an
		// earlier one.
		if (StringUtil.equalsIgnoreCase("TABLE_NAME", cmp.getColumnName()) && cmp.getRight().hasValue())
		{
			tableName = cmp.getRight().getValue();
		}
		else if (StringUtil.equalsIgnoreCase("TABLE_SCHEMA", cmp.getColumnName()) && cmp.getRight().hasValue())
		{
			schemaName = cmp.getRight().getValue();
		}
	}

	@Override
	public void visitCheck(FunctionDescriptor check) throws CodedException2
	{
	}

	/**
	 * Returns true if all clauses are found.
	 */
	public boolean isComplete()
	{
		// All four captured pieces must be present.
		if (infoSchemaQuery == null || queryBlock == null)
			return false;
		if (tableName == null || schemaName == null)
			return false;
		return true;
	}

	/**
	 * Returns the table name.
	 */
	public TypedValue getTableName()
	{
		return tableName;
	}

	/**
	 * Returns the name of the schema.
	 */
	public TypedValue getSchemaName()
	{
		return schemaName;
	}

	/**
	 * Returns the information schema query node.
	 */
	public TableSource getQueryBlock()
	{
		return infoSchemaQuery;
	}

}
