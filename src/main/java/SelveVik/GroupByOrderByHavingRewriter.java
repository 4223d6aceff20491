package SelveVik;

import java.util.List;

/**
 * Normalizes GROUP BY, ORDER BY and HAVING expressions to match generated query
 * output column aliases.
 */
public final class GroupByOrderByHavingRewriter extends ErrorTrappingHandler {
	private final ClauseType clauseType;
	private final ColumnAliasResolver aliasResolver;

	/**
	 * Instantiates a new instance.
	 * 
	 * @param parent
	 *            the {@code ErrorTrappingHandler} parent to anchor against.
	 * @param errors
	 *            the {@code List} of {@code Exception}s to record to.
	 * @param type
	 *            the {@code ClauseType} to reference.
	 */
	public GroupByOrderByHavingRewriter(ErrorTrappingHandler parent, List<Exception> errors, ClauseType type) {
		super(parent, errors);
		clauseType = type;
		aliasResolver = new ColumnAliasResolver(clauseType);
	}

	/**
	 * Rewrites the column references of the clause to the matching select
	 * columns.
	 * 
	 * @param node
	 *            the {@code ResultNode} to use.
	 * @param metadata
	 *            the {@code SchemaLookup} to use.
	 * @param context
	 *            the {@code StatementScope} to use.
	 * @throws Exception
	 *             on error.
	 */
	@Override
	public void visit(ResultNode node, SchemaLookup metadata, StatementScope context) throws Exception {
		// Only bounded row sets carry GROUP BY, ORDER BY or HAVING clauses; any other result node
		// is left untouched.
		if (!(node instanceof BoundedRowSet))
			return;

		// A compound select has no clause of its own to rewrite here, so both branches are
		// rewritten independently with the same resolver.
		if (node instanceof CompositeSelect) {
			CompositeSelect compsel = (CompositeSelect) node;
			visit(compsel.getLeftSource(), metadata, context);
			visit(compsel.getRightSource(), metadata, context);
			return;
		}
		SelectQuery query = (SelectQuery) node;
		if (query.getRoot() == null)
			return;
		// Column walking runs before the early exits below, so it happens even when the clause
		// being rewritten turns out to be empty.
		new ResultNodeWalker(this, errors, metadata, context).walkColumns(node);

		// Each clause type returns early when its own clause is empty, so no select-column list is
		// built for nothing.
		if (clauseType == ClauseType.GROUPBY) {
			if (query.newColumns().size() == 0)
				return;
		}
		if (clauseType == ClauseType.ORDERBY) {
			if (query.getRows().size() == 0)
				return;
		}
		if (clauseType == ClauseType.HAVING) {
			if (query.getStartCondition() == null)
				return;
		}
		// Only required select columns are offered to the resolver; a clause name matching a
		// non-required column stays unchanged.
		CloneableList<NamedTypeBase> columns = new CloneableList<NamedTypeBase>();
		for (NamedTypeBase col : query.createEntries()) {
			if (col.isRequired()) {
				columns.add(col);
			}
		}
		aliasResolver.setSelectColumns(columns);

		if (clauseType == ClauseType.GROUPBY) {
			CloneableList<AbstractNode> elems = query.newColumns();
			for (int i = 0; i < elems.size(); i++) {
				AbstractNode cmp = elems.get(i);
				cmp = ConditionUtils.rewrite(cmp, null, aliasResolver);
				// The rewrite returns the same instance when nothing matched, so the slot is
				// replaced only when an alias substitution happened.
				if (cmp != elems.get(i)) {
					elems.set(i, cmp);
				}
			}
			query.setTableSourcesFlag(elems, query.isCached());
		}
		if (clauseType == ClauseType.ORDERBY) {
			CloneableList<ResultColumn> rows = query.getRows();
			for (int i = 0; i < rows.size(); i++) {
				ResultColumn ref = rows.get(i);
				AbstractNode cmp = ref.getExpression();
				AbstractNode res = ConditionUtils.rewrite(cmp, null, aliasResolver);
				if (res != cmp) {
					// The rebuilt column keeps the original alias, visibility and sortability, so
					// only its expression changes.
					rows.set(i, new ResultColumn(res, ref.getAlias(), ref.isVisible(), ref.isSortable()));
				}
			}
			query.setRows(rows);
		}
		if (clauseType == ClauseType.HAVING) {
			// The cast assumes the rewrite of a HAVING condition yields a node of the same type; a
			// different result type would fail here.
			query.setStartCondition((AbstractUpdateCommand) ConditionUtils.rewrite(query.getStartCondition(), null,
					aliasResolver));
		}
	}

	/**
	 * Handles column alias resolution for GROUP BY, ORDER BY and HAVING.
	 */
	class ColumnAliasResolver implements Comparison {
		private CloneableList<NamedTypeBase> selectColumns;
		private final ClauseType clause;

		/**
		 * Assigns the column list.
		 * 
		 * @param items
		 *            the {@code CloneableList} of {@code NamedTypeBase}
		 *            elements to use.
		 */
		public void setSelectColumns(CloneableList<NamedTypeBase> items) {
			this.selectColumns = items;
		}

		/**
		 * Instantiates a new instance.
		 * 
		 * @param type
		 *            the {@code ClauseType} to reference.
		 */
		public ColumnAliasResolver(ClauseType type) {
			this.clause = type;
		}

		/**
		 * Returns whether the components are identified as matching.
		 * 
		 * @param comp1
		 *            the {@code AbstractNode} to compare.
		 * @param comp2
		 *            the {@code AbstractNode} to compare.
		 * @return {@code true}, if successful.
		 */
		@Override
		public boolean matches(AbstractNode comp1, AbstractNode comp2) {
			// Because of operator precedence, the null second-node check applies only to GROUP BY;
			// ORDER BY and HAVING match on the column alone.
			if (comp1 instanceof NamedColumn && (comp2 == null && clause == ClauseType.GROUPBY
					|| clause == ClauseType.ORDERBY || clause == ClauseType.HAVING)) {
				String colName = ((NamedColumn) comp1).getColumnName();
				// Names are compared case-insensitively against each select column's namespace,
				// and the first match wins.
				for (NamedTypeBase next : selectColumns) {
					if (StringUtil.equalsIgnoreCase(next.getNamespace(), colName)) {
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Builds the component.
		 * 
		 * @param comp1
		 *            the {@code AbstractNode} to use.
		 * @param comp2
		 *            the {@code AbstractNode} to use.
		 * @return the {@code AbstractNode}.
		 */
		@Override
		public AbstractNode combine(AbstractNode comp1, AbstractNode comp2) {
			// This runs only after matches() returned true, so the cast to NamedColumn is expected
			// to succeed.
			String colName = ((NamedColumn) comp1).getColumnName();
			for (NamedTypeBase next : selectColumns) {
				if (StringUtil.equalsIgnoreCase(next.getNamespace(), colName)) {
					return new AliasBuilder().setExpression(next).setAlias((String) null).build();
				}
			}
			// The original node is returned unchanged when no column matches, which callers detect
			// by identity.
			return comp1;
		}
	}
}
