/*
 * Gathers table references from a query tree into a list owned by the caller. visitRoutine sorts
 * each table source into one of four kinds: nested query, nested join, simple table or
 * table-valued function. For each, the filter decides both whether its transformed form is added
 * and whether its contents are searched. Searches into nested parts use a new collector, and its
 * results are appended after the outer entry. visitGrant searches EXISTS-style subqueries.
 * visitCheck replaces collected references whose name matches a function's name. visitTable and
 * visitExpression do nothing.
 */
package SelveVik;

/**
 * Collects table references from an expression while applying filters.
 */
final class TableRefCollector implements ExpressionVisitor
{
	/**
	 * The caller's list; references are appended in the order they are found.
	 */
	private final CloneableList<TableSource> results;
	private final TableSourceFilter filter;

	public TableRefCollector(CloneableList<TableSource> chosen, TableSourceFilter filter)
	{
		this.results = chosen;
		this.filter = filter;
	}

	@Override
	public void visitRoutine(TableSource table) throws CodedException2
	{
		if (table.hasNestedQuery())
		{
			// isAllowed decides whether the node is added and isVisible decides whether it is
			// searched; the two are independent, so a nested query can be reported without its
			// contents, or the reverse.
			if (filter.isAllowed(table, TableSourceType.NestedQuery))
				results.add(filter.transform(table, TableSourceType.NestedQuery));

			if (filter.isVisible(table, TableSourceType.NestedQuery))
			{
				BoundedRowSet query = table.getNestedQuery();

				// A separate list keeps the inner references together, so they are appended as one
				// block after the nested query's own entry.
				CloneableList<TableSource> subSelect = new CloneableList<TableSource>();
				TableRefCollector filterSelect = new TableRefCollector(subSelect, filter);

				try
				{
					query.accept(filterSelect);
				}
				catch (Exception e)
				{
					// Any failure in the inner walk is rethrown as the error built by
					// ErrorChainFactory with the SQL category and the original message.
					throw ErrorChainFactory.toSqlException(e, new ErrorDetails(ErrorCategory.SQL, StringUtil.getMessage(e)));
				}

				results.addAll(subSelect);
			}
		}
		else if (table.hasParent())
		{
			if (filter.isAllowed(table, TableSourceType.NestedJoin))
				results.add(filter.transform(table, TableSourceType.NestedJoin));

			if (filter.isVisible(table, TableSourceType.NestedJoin))
			{
				TableSource parent = table.getParent();

				CloneableList<TableSource> subSelect = new CloneableList<TableSource>();
				TableRefCollector filterSelect = new TableRefCollector(subSelect, filter);

				try
				{
					parent.accept(filterSelect);
				}
				catch (Exception e)
				{
					throw ErrorChainFactory.toSqlException(e, new ErrorDetails(ErrorCategory.SQL, StringUtil.getMessage(e)));
				}

				results.addAll(subSelect);
			}
		}
		else
		{
			// hasValue separates a plain table from a table-valued function, so exactly one of
			// these two checks can add the table.
			if (!table.hasValue() && filter.isAllowed(table, TableSourceType.SimpleTable))
				results.add(filter.transform(table, TableSourceType.SimpleTable));

			if (table.hasValue() && filter.isAllowed(table, TableSourceType.TVF))
				results.add(filter.transform(table, TableSourceType.TVF));
		}

		// Chained sources reached through the filter's target are visited with this same
		// collector, so they add to the same list.
		if (table.hasFilter())
			visitRoutine(table.getFilter().getTarget());

		if (table.getCondition() != null)
		{
			// The pivot reference is built from the alias alone.
			TableSource pivot = TableSource.of(table.getAlias());
			if (filter.isAllowed(pivot, TableSourceType.Pivot))
				results.add(filter.transform(pivot, TableSourceType.Pivot));
		}

		ColumnScope lastTerm = table.getAppliedFunction();
		// Each applied function along the parent chain is reported as a simple table.
		while (lastTerm != null)
		{
			TableSource queryNode = lastTerm.toTableRef();
			if (filter.isAllowed(queryNode, TableSourceType.SimpleTable))
				results.add(filter.transform(queryNode, TableSourceType.SimpleTable));

			lastTerm = lastTerm.getParent();
		}
	}

	@Override
	public void visitTable(ResultNode mainNode) throws CodedException2
	{
	}

	@Override
	public void visitExpression(NamedTypeBase expr) throws CodedException2
	{
	}

	@Override
	public void visitGrant(AbstractUpdateCommand command) throws CodedException2
	{
		if (command instanceof ExistsSubqueryCondition)
		{
			BoundedRowSet query = ((ExistsSubqueryCondition)command).getStatement();

			TableSource temp = TableSource.nestedQueryBuilder(query).build();

			// This reference exists only to ask the filter about visibility and is never added to
			// the list.
			if (!filter.isVisible(temp, TableSourceType.NestedQuery))
				return;

			try
			{
				query.accept(this);
			}
			catch (Exception e)
			{
				throw ErrorChainFactory.toSqlException(e, new ErrorDetails(ErrorCategory.SQL, StringUtil.getMessage(e)));
			}
		}
		else if (command instanceof CriticalExtensionNode)
		{
			BoundedRowSet query = ((CriticalExtensionNode)command).getParameters();

			TableSource temp = TableSource.nestedQueryBuilder(query).build();

			if (!filter.isVisible(temp, TableSourceType.NestedQuery))
				return;

			try
			{
				query.accept(this);
			}
			catch (Exception e)
			{
				throw ErrorChainFactory.toSqlException(e, new ErrorDetails(ErrorCategory.SQL, StringUtil.getMessage(e)));
			}
		}
	}

	@Override
	public void visitCheck(FunctionDescriptor func) throws CodedException2
	{
		String tag = func.getName();

		// Walking backwards lets removeAt run without skipping entries. Rebuilt references go to
		// the end, past the starting index, so they are not checked again.
		for (int idx = results.size() - 1; idx >= 0; idx--)
		{
			TableSource ref = results.get(idx);

			if (StringUtil.equalsIgnoreCase(ref.getName(), tag))
			{
				results.removeAt(idx);

				// The rebuilt reference keeps the original alias.
				results.add(TableSource.builder(ref.getName()).setAlias(ref.getAlias()).build());
			}
		}
	}
}
