package SelveVik;

import java.util.Hashtable;
import java.util.List;

/**
 * <p>
 * AggregateRewriter
 * </p>
 * <p>
 * {@link NestedAggregateRewriter} is a {@link BaseRequestWrapper} that stores all columns
 * that aggregate functions require into the nested table, then renaming
 * them as aggregate functions to process.
 * </p>
 * 
 */
public class NestedAggregateRewriter extends BaseRequestWrapper
{
	/**
	 * COUNT maps to SUM because the outer query adds up counts already taken in the nested query;
	 * SUM, MIN and MAX keep their names.
	 */
	private static Hashtable<String, String> aggregateRenames = new Hashtable<String, String>();
	static
	{
		NestedAggregateRewriter.aggregateRenames.put("COUNT", "SUM");
		NestedAggregateRewriter.aggregateRenames.put("SUM", "SUM");
		NestedAggregateRewriter.aggregateRenames.put("MIN", "MIN");
		NestedAggregateRewriter.aggregateRenames.put("MAX", "MAX");
	}

	public NestedAggregateRewriter( ClausePlacer context )
	{
		super(context);
	}

	@Override
	public boolean isEnabled()
	{
		return false;
	}

	private static NameFilterScope buildGroupedSelect(
			ClausePlacer context, SchemaSource source, SelectQuery select,
			boolean attachGrouping, boolean executeNestedFilter )
			throws Exception
	{
		AbstractUpdateCommand filter = select.getStartCondition();

		// nested select, a root wrapper
		NameFilterScope nested = new NameFilterScope(select, false,
				NameFilterScope.ScopeMode.Immediate);

		// The nested filter runs in the inner select only when executeNestedFilter is true.
		NameFilterScope rootSelect = new NameFilterScope(select, false,
				executeNestedFilter ? NameFilterScope.ScopeMode.None : NameFilterScope.ScopeMode.Immediate);

		// clear clauses in the root select
		rootSelect.setTableSourcesFlag(new CloneableList<AbstractNode>(), rootSelect.isCached());
		rootSelect.setRows(new CloneableList<ResultColumn>());
		rootSelect.setStartCondition( (AbstractUpdateCommand) null);

		// clear conditions in the nested select
		nested.attachFallback((AbstractUpdateCommand) null);
		nested.setStartCondition((AbstractUpdateCommand) null);

		// build root from clause
		String name = select.getLabel();
		String alias = select.getRoot().getAlias();
		TableSource rootFrom = TableSource.builder(name)
				.setNestedQuery(rootSelect)
				.setAlias(alias)
				.build();
		nested.setRoot(rootFrom);

		CloneableList rootColumns = rootSelect.createEntries();
		CloneableList rootSelectColumns = new CloneableList();
		nested.attachEntries(rootSelectColumns);
		CloneableList nestedSelectColumns = new CloneableList();
		rootSelect.attachEntries(nestedSelectColumns);

		// resolve all columns in the nested select
		if (!processSelectList(source, context, rootColumns, rootFrom,
				rootSelectColumns, nestedSelectColumns,
				attachGrouping ? aggregateRenames : null, nested.getColumnSet()))
		{
			// Columns that cannot be resolved stop the rewrite.
			return null;
		}

		// attach order by clause from the root select to the nested select
		nested.setRows(OrderByPushdown.pushDownOrderBy(false, context, source,
				rootSelect.getRows(), rootFrom, rootSelectColumns,
				nestedSelectColumns, 
				attachGrouping ? aggregateRenames : null,
						nested.getColumnSet()));

		if (attachGrouping)
		{
			CloneableList rootSelectColumnList = rootSelect.newColumns();
			CloneableList expressions = new CloneableList();
			for (Object obj : rootSelectColumnList)
			{
				if (!(obj instanceof NamedTypeBase))
				{
					expressions.add((AbstractNode) obj);
					continue;
				}

				boolean found = false;
				boolean found2 = false;
				NamedTypeBase column = (NamedTypeBase) obj;
				for (Object obj2 : nestedSelectColumns)
				{
					NamedTypeBase rootColumn = (NamedTypeBase) obj2;
					
					if (found == false && StringUtils.equalsIgnoreCase(rootColumn.getNamespace(), column.getLocalName()))
						found = true;
					// A "*" entry already brings every column, so a missing one is not added to
					// the inner list.
					if (found2 == false && StringUtils.equalsIgnoreCase(rootColumn.getLocalName(), "*"))
						found2 = true;
				}

				if (!found)
				{
					if (!found2)
						nestedSelectColumns.add((NamedTypeBase) column.clone());
					expressions.add(new NamedColumn(column.getNamespace()));
					continue;
				}

				expressions.add(column);
			}

			// attach all the resolved columns to root select item
			nested.setTableSourcesFlag(expressions, rootSelect.isCached());
		}
		else
		{
			nested.setTableSourcesFlag(new CloneableList(), false);
		}
		
		if (filter != null)
		{
			// rewrite and attach having clause to nested select
			AbstractUpdateCommand c = QueryRewriter.rewriteHaving(source, context,
					filter, rootFrom, rootSelectColumns,
					nestedSelectColumns, 
					attachGrouping ? aggregateRenames : null,
							nested.getColumnSet());

			// With grouping the rewritten HAVING becomes the start condition; otherwise it is
			// attached as the fallback.
			if (attachGrouping)
				nested.setStartCondition(c);
			else
				nested.attachFallback(c);
		}

		return nested;
	}

	@Override
	protected BoundedRowSet buildStatement(ClausePlacer context, SchemaSource schemaSource3)
			throws Exception
	{
		ResultNode query = context.getQuery();
		
		// Only SELECT queries are rewritten
		if (!(query instanceof SelectQuery))
			return null;

		// Already rewritten scopes are skipped
		if (query instanceof NameFilterScope)
			return null;

		// Check nested select and group clause
		List groupBy = (List) context.getClause(QueryClauseType.Grouping);
		if (groupBy == null || groupBy.size() == 0)
		{
			return super.buildStatement(context, schemaSource3);
		}
		
		// Skip any clauses that contain non-optimizable aggregates
		for (Object obj : groupBy)
		{
			// Any grouping entry other than the LOCK marker sends the query back to the default
			// rewrite.
			if (obj != CacheEligibilityChecker.LOCK)
				return super.buildStatement(context, schemaSource3);
		}
		
		// Check: Only Single table without JOIN clause
		CloneableList fromItems = ((SelectQuery) query).getFromItems();
		TableSource rootItem = fromItems.size() > 0 ? (TableSource) fromItems
				.get(0) : null;
		// Joins, several FROM items or a filtered root cancel the rewrite.
		if (fromItems.size() > 1 || rootItem == null || rootItem.hasFilter())
		{
			return null;
		}

		// L1:
		NameFilterScope rootSelect = buildGroupedSelect(context, schemaSource3,
				(SelectQuery) query, true, true);
		if (rootSelect == null)
		{
			return null;
		}

		// A second level is built only when the query has a start condition or rows.
		if (((SelectQuery) query).getStartCondition() != null ||
				((SelectQuery) query).getRows().size() > 0)
		{
			// L2:
			// a second nested select is required which contains "aggregates"
			// and "grouping"
			rootSelect = buildGroupedSelect(context, schemaSource3, rootSelect,
					false, false);
			if (rootSelect == null)
			{
				return null;
			}
		}

		// keep only the columns whose namespace begins with "HPC0123456789"
		CloneableList columns = new CloneableList();
		// Only columns whose namespace starts with "HPC0123456789" remain in the returned column
		// set.
		for ( NamedTypeBase column : rootSelect.getColumnSet() )
		{
			if ( column.getNamespace() != null &&
					column.getNamespace().startsWith("HPC0123456789") )
				columns.add(column);
		}

		rootSelect.getColumnSet().clear();
		rootSelect.getColumnSet().addAll(columns);

		return rootSelect;
	}
}
