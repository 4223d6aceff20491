package SelveVik;

import java.util.ArrayList;

/**
 * <p>This visitor drops the distinct flag and the column list of a select when the primary key
 * columns of its table already make them redundant. Nested selects are visited as well.</p>
 */
public final class QueryFilterVisitor implements ExpressionVisitor {
	private SchemaLookup columnResolver;

	public QueryFilterVisitor(SchemaLookup columnResolver) {
		this.columnResolver = columnResolver;
	}

	@Override
	public void visitRoutine(TableSource queryNode) throws CodedException2 {
		if (queryNode.hasNestedQuery()) {
			BoundedRowSet select = queryNode.getNestedQuery();
			try {
				// The nested select gets its own visitor, and any error while visiting it is
				// swallowed so the outer query is still handled.
				select.accept(new QueryFilterVisitor(this.columnResolver));
			} catch (Exception e1) {
			}
		}

		if (queryNode.hasParent()) {
			this.visitRoutine(queryNode.getParent());
		}

		if (queryNode.hasFilter()) {
			this.visitGrant(queryNode.getFilter().getCondition());
		}
	}

	@Override
	public void visitTable(ResultNode rowset) throws CodedException2 {
		if (!(rowset instanceof SelectQuery))
			return;

		SelectQuery select = (SelectQuery) rowset;
		// A plain select with no column list has nothing to drop, so the pass stops here.
		if (!select.isDistinct() && 0 == select.newColumns().size())
			return;

		// With an aggregate in the select list, the key columns no longer describe one row each,
		// so neither distinct nor the column list is touched.
		if (AggregateChecker.containsAggregate(select.createEntries()))
			return;

		TableSource root = rowset.getRoot();
		// Key information can only be looked up for a plain table root, so joins and nested roots
		// are left as they are.
		if (!root.isSimple())
			return;

		// Get all necessary information from the columnResolver.
		ColumnDescriptor[] cols = new ColumnDescriptor[0];
		if (null != this.columnResolver) {
			try {
				// A failing lookup leaves the column array empty, so no key columns are found and
				// nothing below changes the select.
				cols = this.columnResolver.getColumns(root.getSchema(), root.getTable(), root.getName());
			} catch (Exception e) {
			}
		}

		// Filter out primary keys.
		ArrayList<ColumnDescriptor> pk = new ArrayList<ColumnDescriptor>();
		for (ColumnDescriptor col : cols) {
			if (col.isPrimaryKey())
				pk.add(col);
		}

		// Filter out the primary keys.
		@SuppressWarnings("rawtypes")
		ExistingColumnFilter filter = new ExistingColumnFilter(pk);

		// The select list already contains every primary key column.
		CloneableList<NamedTypeBase> list = new CloneableList<>();
		SqlTypes.filterInto(select.createEntries(), list, filter);
		// When every key column is in the select list, each row is already unique and distinct
		// adds nothing. A table without a key never qualifies.
		if (list.size() == pk.size() && pk.size() > 0)
			select.setDistinct(false);

		// Handle a "select my.pk as pk".
		if (select.isDistinct() && select.newColumns().size() > 0) {
			int column_count = 0;
			// Counts the columns that match a select entry by namespace, ignoring case. A column
			// that is not a named type counts as matching; the first unmatched column stops the
			// loop.
			for (AbstractNode column : select.newColumns()) {
				if (!(column instanceof NamedTypeBase)) {
					++column_count;
					continue;
				}

				boolean found = false;
				NamedTypeBase case_column = (NamedTypeBase) column;

				for (NamedTypeBase test_column : select.createEntries()) {
					if (StringUtil.equalsIgnoreCase(case_column.getNamespace(), test_column.getNamespace())) {
						found = true;
						break;
					}
				}

				if (!found)
					break;

				++column_count;
			}

			// Distinct is dropped only when every column in the list was counted.
			if (column_count == select.newColumns().size())
				select.setDistinct(false);
		}

		// Handle a select a as a, b as b from xyz
		CloneableList<NamedTypeBase> target_columns = new CloneableList<>();
		for (int i = 0; i < select.newColumns().size(); ++i) {
			AbstractNode select_column = select.newColumns().get(i);
			if (!(select_column instanceof NamedColumn))
				continue;

			NamedColumn named_column = (NamedColumn) select_column;
			// Replaces each named column with the matching select entry from the same namespace,
			// so aliased columns are checked by their underlying name.
			for (NamedTypeBase column : rowset.createEntries()) {
				// Do not optimize where table_alias.* was used.
				if (column instanceof NotNullCriteria)
					continue;

				if (!(column instanceof NamedColumn))
					continue;

				// Found the correct table.
				if (StringUtil.equalsIgnoreCase(column.getNamespace(), named_column.getNamespace())) {
					named_column = (NamedColumn) column;
					break;
				}
			}

			target_columns.add(named_column);
		}

		// Remove the column if they are the same as in the subquery.
		list.clear();
		SqlTypes.filterInto(target_columns, list, filter);
		// Only when the select has no start condition.
		if (list.size() == pk.size() && pk.size() > 0 && select.getStartCondition() == null)
			select.newColumns().clear();
	}

	@Override
	public void visitExpression(NamedTypeBase expression) throws CodedException2 {
	}

	@Override
	public void visitGrant(AbstractUpdateCommand statement) throws CodedException2 {
		BoundedRowSet rowset = null;
		if (statement instanceof NegatedCondition)
			rowset = ((NegatedCondition) statement).getSubQuery();
		if (statement instanceof CriticalExtensionNode)
			rowset = ((CriticalExtensionNode) statement).getParameters();
		if (null == rowset)
			return;

		// Optimize the sub select
		try {
			// Errors from the subquery pass are swallowed, so the statement is left unchanged when
			// that pass fails.
			rowset.accept(new QueryFilterVisitor(this.columnResolver));
		} catch (Exception e) {
		}
	}

	@Override
	public void visitCheck(FunctionDescriptor func) throws CodedException2 {
		// Wraps the function options in a query node aliased by the function name and visits it
		// like any other routine.
		this.visitRoutine(TableSource.nestedQueryBuilder(func.getOptions()).setAlias(func.getName()).build());
	}

	final class ExistingColumnFilter<T extends NamedTypeBase> implements RowMatcher<T> {
		private final ArrayList<ColumnDescriptor> columns;

		public ExistingColumnFilter(final ArrayList<ColumnDescriptor> columns) {
			this.columns = columns;
		}

		@Override
		public int test(T o) {
			// Returns 0 only for a named column whose local name matches a primary key column,
			// ignoring case. Every other entry returns -1.
			if (!(o instanceof NamedColumn))
				return -1;

			final ColumnDescriptor column = this.findColumn(o.getLocalName());
			if (null == column)
				return -1;

			return column.isPrimaryKey() ? 0 : -1;
		}

		private ColumnDescriptor findColumn(String name) {
			for (final ColumnDescriptor column : this.columns)
				if (StringUtil.equalsIgnoreCase(name, column.getColumnName()))
					return column;

			return null;
		}
	}
}
