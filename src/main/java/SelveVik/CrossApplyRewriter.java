/*
 * Expands CROSS APPLY chains in a SELECT's FROM clause into nested-query relations. resolveHandle
 * clones the select and calls expandCrossApply, which recurses along the join chain. Two parallel
 * stacks, srcQualifiers and srcColumns, hold the qualifier and column names of each source in
 * scope, and rewriteSelectTree and rewriteArgument use them to bind unqualified column references
 * in function arguments. Each applied function becomes a generated relation joined INNER. When the
 * chain has no applied function, null is returned and the statement is left as it is.
 */
package SelveVik;

import java.util.HashSet;
import java.util.Stack;
import java.sql.Types;

/**
 * Rewrites table-valued functions of a CROSS APPLY clause into nested queries.
 */
class CrossApplyRewriter extends AbstractTableScanner
{
	/**
	 * Recognises relations produced by expandCrossApply by the name prefix it gives them.
	 */
	public static boolean isCrossApplyAlias(TableSource table)
	{
		return table != null && table.getName() != null && table.getName().startsWith("_ca1234567890");
	}

	private static TableSource rewriteSelectTree(TableSource selectTree, Stack<String> srcQualifiers,
			Stack<String[]> srcColumns)
			throws Exception
	{
		// The applied-function chain is linked from the last function back to the first through
		// getParent, so the first function ends up at the top of this stack.
		Stack<ColumnScope> chain = new Stack<ColumnScope>();
		for ( ColumnScope join = selectTree.getAppliedFunction(); join != null; join = join.getParent() )
		{
			chain.push(join);
		}
		// Walks from the first function to the last, so each function's arguments are rewritten
		// while only the outer sources and the earlier functions are on the stacks.
		for ( int k = chain.size() - 1; k >= 0; k-- )
		{
			ColumnScope join = chain.get(k);
			rewriteArguments(join.getTable(), srcQualifiers, srcColumns);


			// The qualifier is the alias, or the function's local name when there is no alias.
			srcQualifiers.push(StringUtils.isEmpty(join.getAlias()) ? join.getTable().getLocalName() : join.getAlias());
			String[] columns = new String[join.getColumns().size()];
			for (int i = 0; i< join.getColumns().size(); i++)
			{
				DdlColumnDefinition item = join.getColumns().get(i);
				
				columns[i] = item.name;
			}
			srcColumns.push(columns);
		}

		boolean rewritten = false;
		ColumnScope join = null;
		while ( chain.size() > 0 )
		{
			// Pops in the same first-to-last order. Once one function has been rebuilt, every
			// later one is rebuilt too, so the new parent links point into the rebuilt chain.
			ColumnScope currentJoin = chain.pop();

			CloneableList columns = currentJoin.getColumns();
			
			/* Leading joins with an alias and columns are kept as they are */
			if (!rewritten && !StringUtils.isEmpty(currentJoin.getAlias()) && columns.size() != 0)
			{
				join = currentJoin;
			}
			else
			{
				String name = currentJoin.getAlias();
				
				/* Expand default columns */
				if (columns.size() == 0 && StringUtils.equalsIgnoreCase(currentJoin.getTable().getLocalName(), "STRING_SPLIT"))
				{
		    		DdlColumnDefinition column = new DdlColumnDefinition();
		    		column.name = "value";
		    		column.sqlType = "varchar";
		    		column.length = "2000";
		    		
					columns.add(column);				
				}
				
				join = new ColumnScope(currentJoin.getTable(), name, columns, join);
				rewritten = true;
			}

			// Matches the pushes of the first loop, so both stacks are back to their entry size on
			// return.
			srcQualifiers.pop();
			srcColumns.pop();
		}

		// A new source is built only when some function was rebuilt, and it carries the new chain
		// with its condition cleared. Otherwise the original object is returned.
		if (rewritten)
		{
			return TableSource.builderOf(selectTree.getSchema(),  selectTree.getTable(), selectTree.getName())
					.setAlias(selectTree.getAlias())
					.setFilter(selectTree.getFilter())
					.setParent(selectTree.getParent())
					.setNestedQuery(selectTree.getNestedQuery())
					.setValue(selectTree.getValue())
					.setAppliedFunction(join)
					.setCondition(null)
					.build();
		}
		return selectTree;
	}

	private static void rewriteArguments(FunctionCallExpr function, Stack<String> srcQualifiers,
			Stack<String[]> srcColumns)
			throws Exception
	{
		CloneableList arguments = function.getArguments();
		for ( int j = 0; j < arguments.size(); j++ )
		{
			AbstractNode arg = (AbstractNode) arguments.get(j);
			AbstractNode newArg = rewriteArgument(arg, srcQualifiers, srcColumns);
			// rewriteArgument returns the same object unless it built a replacement column, so
			// only replaced arguments are swapped at their index.
			if ( arg != newArg )
			{
				arguments.removeAt(j);
				arguments.add(j, newArg);
			}
		}
	}

	private static AbstractNode rewriteArgument(AbstractNode argument, Stack<String> srcQualifiers,
			Stack<String[]> srcColumns)
			throws Exception
	{
		if ( argument instanceof FunctionCallExpr )
		{
			// Nested calls are rewritten in place, and NotNullCriteria arguments are left
			// untouched.
			rewriteArguments((FunctionCallExpr) argument, srcQualifiers, srcColumns);
		}
		else if ( argument instanceof NotNullCriteria )
		{
		}
		else if ( argument instanceof NamedColumn )
		{
			NamedColumn c = (NamedColumn) argument;
			// Only unqualified columns are bound. If more than one qualifier is on the stack, the
			// column is passed to SelectBinder.throwAmbiguousColumn before binding.
			if ( c.getSourceNode() == null )
			{
				if ( srcQualifiers.size() > 1 )
				{
					SelectBinder.throwAmbiguousColumn(c.getLocalName(), null);
				}

				// Binds to the bottom qualifier, copying the name, namespace, parent type,
				// required flag and label.
				TableSource relation = TableSource.builder(srcQualifiers.get(0)).build();
				argument = new NamedColumn(relation, c.getLocalName(), c.getNamespace(), c.getParentType(),
						c.isRequired(), c.getLabel());
			}
		}
		return argument;
	}

	public CrossApplyRewriter( SchemaSource schemaSource, ResultReader rowsetReader )
	{
		super(schemaSource, rowsetReader);
	}

	private static TableSource expandCrossApply( TableSource fromClause, SqlNodeVisitor base, CloneableList<NamedValueRef> roots,
			HashSet<String> visibleTables, Stack<String> srcQualifiers, 
			Stack<String[]> srcColumns)
			throws Exception
	{
		// Pushes this source's alias when it differs from its name, with "*" as its columns. The
		// finally block pops both entries, even on an exception.
		srcQualifiers.push(fromClause.hasAliasDifferentFromName() ? fromClause
				.getAlias() : fromClause.getName());
		srcColumns.push(new String[] { "*" });

		try {
			/* Find everything from left to right */
			Argument findings = fromClause.getFilter();
			if (findings != null) {
				// Recursion handles the sources to the right first. If this source has no applied
				// function, only its filter is replaced, and when nothing to the right changed
				// either, the method returns null.
				TableSource newFindings = expandCrossApply(findings.getTarget(), base, roots, visibleTables,
						srcQualifiers, srcColumns);
				if (newFindings != null) {
					findings = new Argument(findings.getJoinType(), newFindings, findings.getCondition(),
							findings.getUsing(), findings.getOptions());
					if (!fromClause.hasAppliedFunction()) {
						return TableSource.builderOf(fromClause.getSchema(),  fromClause.getTable(), fromClause.getName())
								.setAlias(fromClause.getAlias())
								.setFilter(findings)
								.setParent(fromClause.getParent())
								.setNestedQuery(fromClause.getNestedQuery())
								.setValue(fromClause.getValue())
								.build();
					}
				}
			}

			if (!fromClause.hasAppliedFunction()) {
				return null;
			}

			/* Find column references in functions and rename them */
			fromClause = (TableSource) fromClause.clone();
			fromClause = rewriteSelectTree(fromClause, srcQualifiers, srcColumns);

			// Numbers the generated relations from 1, so two functions produce names ending in 1
			// and 2.
			int count = 1;
			int joinCount = 0;
			Stack<ColumnScope> chain = new Stack<ColumnScope>();
			for (ColumnScope join = fromClause.getAppliedFunction(); join != null; join = join
					.getParent()) {
				chain.push(join);
			}

			// An alias may be omitted only when the chain holds a single function.
			joinCount = chain.size();
			while (chain.size() > 0) {
				ColumnScope join = chain.pop();
				CloneableList parameters = new CloneableList();
				CloneableList<?> columns = join.getColumns();

				String alias;
				FunctionCallExpr tvf = (FunctionCallExpr) join.getTable().clone();
				String jft = tvf.getLocalName();

				alias = join.getAlias();
				if (StringUtils.isEmpty(alias)) {
					if (joinCount > 1) {
						ErrorDetails details = new ErrorDetails(393217,
								"Table-valued function '" + jft
										+ "' in CROSS APPLY clause requires an alias");
						throw SqlExceptions.create(details);
					}
				} else {
					visibleTables.add(alias.toLowerCase());
				}

				// With declared columns, the parameters are built as follows. For alias t, columns
				// a and b and one argument x, they are OUTPARNUM 2, P1 "t.a", P2 "t.b", INPARNUM
				// 1, a clone of x, and then CA set to the SQL produced by the default
				// DatabaseDriver.
				if (columns.size() > 0) {
					parameters.add(new ExpressionWrapper(
							"OUTPARNUM",
							new NamedValueRef(new TypedValue(Types.INTEGER,
									columns.size(), null))));
					for (int i = 0; i < columns.size(); i++) {
						DdlColumnDefinition column = (DdlColumnDefinition) columns.get(i);
						String jftParameter = StringUtils.isEmpty(alias) ? column.name
								: alias + "." + column.name;

						parameters.add(new ExpressionWrapper("P"
								+ (i + 1), new NamedValueRef(new TypedValue(
								ValueType.STRING, jftParameter))));
					}
					parameters.add(new ExpressionWrapper(
							"INPARNUM", new NamedValueRef(
									new TypedValue(Types.INTEGER, tvf.getArguments()
											.size(), null))));
					for (Object arg : tvf.getArguments()) {
						AbstractNode c = (AbstractNode) arg;
						parameters.add((AbstractNode) c.clone());
					}

					/* Pass full SQL to function */
					ColumnScope cc = new ColumnScope(join.getTable(), join
							.getAlias(), join.getColumns(), null);

					DatabaseDriver dialect = DatabaseDriver.createDefault();
					String sql = dialect.getSqlFromColumnScope(cc);
					// If the driver produces no SQL, the error uses CROSS_APPLY_ERROR as its
					// message.
					if (sql == null) {
						ErrorDetails details = new ErrorDetails(393217,
								CrossApplyFunction.CROSS_APPLY_ERROR);
						throw SqlExceptions.create(details);
					}
					parameters
							.add(new ExpressionWrapper(
									"CA",
									new NamedValueRef(new TypedValue(
											ValueType.STRING, sql))));
					jft = CrossApplyFunction.TABLE_VALUE_TYPE;
				} else {
					// With no declared columns, a name that TableFunctionPlanner knows is
					// rejected. Any other call is wrapped whole under ROW_VALUE_NAME.
					if (TableFunctionPlanner.isTableFunction(tvf.getLocalName())) {
						ErrorDetails details = new ErrorDetails(393217,
								"Cross apply table valued function '" + tvf.getLocalName()
										+ "' should be used with WITH clause.");
						throw SqlExceptions.create(details);
					} else {
						parameters.add(tvf);
					}
					jft = RowValueExpression.ROW_VALUE_NAME;
				}
				FunctionCallExpr joinTable = new FunctionCallExpr(jft, tvf.getNamespace(),
						parameters);

				CloneableList joinColumns = new CloneableList();
				joinColumns.add(joinTable);

				SelectQuery nestedQuery = new SelectQuery(base);

				// Builds a nested select over the base, with the statement's filters, the single
				// wrapped call as its only entry, and a placeholder root that carries the alias.
				NameFilterScope namedQuery = new NameFilterScope(
						nestedQuery, false, NameFilterScope.ScopeMode.None);
				namedQuery.setFilters(roots);
				namedQuery.attachEntries(joinColumns);
				namedQuery.setRoot(TableSource.builder("#dummy").setAlias(alias).build());

				// Each relation's filter is the previous findings, so the final chain runs from
				// the last function back to the first, and then to the sources that were already
				// to the right.
				TableSource relation = TableSource.builderOf(null, null, "_ca1234567890" + count++)
						.setAlias(alias)
						.setFilter(findings)
						.setParent(null)
						.setNestedQuery(namedQuery)
						.setValue(null)
						.setAppliedFunction(null)
						.setCondition(null)
						.build();

				findings = new Argument(JoinType.INNER, relation, null);
			}

			// Return new nested query:
			return TableSource.builderOf(fromClause.getSchema(),  fromClause.getTable(), fromClause.getName())
					.setAlias(fromClause.getAlias())
					.setFilter(findings)
					.setNestedQuery(fromClause.getNestedQuery())
					.build();

		} finally {
			srcQualifiers.pop();
			srcColumns.pop();
		}
	}

	@Override
	protected BoundedRowSet resolveHandle(SchemaSource schemaSource3) throws Exception 
	{
		// Only SelectQuery statements are expanded. The expansion is applied to a clone, and the
		// root of the original is left in place.
		BoundedRowSet rowSet = schemaSource3.getStatistics().getSource().asSelect();
		if (!(rowSet instanceof SelectQuery)) 
		{
			return null;
		}

		// Check from clause
		TableSource fromClause = rowSet.getRoot();

		// Expand cross applies
		HashSet<String> available = new HashSet<String>();
		Stack<String> srcQualifiers = new Stack<String>();
		Stack<String[]> srcColumns = new Stack<String[]>();
		BoundedRowSet newNested = (BoundedRowSet) rowSet.clone();
		TableSource newFrom = expandCrossApply(fromClause, newNested.getOwner(),
				newNested.getFilters(), available, srcQualifiers, srcColumns);
		if (newFrom == null) {
			return null;
		}
		newNested.setRoot(newFrom);
		return newNested;
	}

	@Override
	protected MockQueryRunner buildResult(DataAccessModel session, SchemaSource schemaSource3, boolean allowCrossTable)
			throws Exception
	{
		// The rewritten query is always built with allowCrossTable set to false, whatever the
		// caller passes.
		return super.buildResult(session, schemaSource3, false);
	}
}
