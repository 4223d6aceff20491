/*
 * Rewrites a single-table select into an outer query over a nested inner query and decides how
 * much of the ORDER BY can move into the inner query. The rewriter is reported as disabled.
 * pushDownOrderBy returns the full ordering, rewritten for the outer query, and trims the inner
 * list down to the prefix that can be pushed.
 */
package SelveVik;

import java.util.Hashtable;
import java.util.List;

public class OrderByPushdown extends QueryRewriter
{
	public OrderByPushdown(ClausePlacer context)
	{
		super(context);
	}

	@Override
	public boolean isEnabled()
	{
		// The rule always reports itself disabled, so callers that check this flag skip it.
		return false;
	}

	/**
	 * Items match by identity, or by sharing the same expression object. Equal-looking but
	 * separate expressions do not match.
	 */
	private static boolean matchesColumn(ResultColumn column, Object clauseOrderItem)
	{
		if (clauseOrderItem == column)
		{
			return true;
		}
		if (clauseOrderItem instanceof ResultColumn)
		{
			return ((ResultColumn) clauseOrderItem).getExpression() == column.getExpression();
		}
		return false;
	}

	public static CloneableList<ResultColumn> pushDownOrderBy(boolean canPushdownOrderBy, ClausePlacer context, SchemaSource binding, CloneableList<ResultColumn> orderByItems, TableSource root, CloneableList<NamedTypeBase> whereFilters, CloneableList<NamedTypeBase> havingFilters, Hashtable<String, String> groupByColumns, CloneableList<NamedTypeBase> selectItems) throws Exception
	{
		CloneableList<ResultColumn> remainingOrderByItems = new CloneableList<>();
		if (orderByItems == null || orderByItems.size() == 0)
		{
			return remainingOrderByItems;
		}
		List order_by = context.getClause(QueryClauseType.OrderBy);
		CloneableList<NamedTypeBase> newOrderBys = new CloneableList<>();
		int pushdownOrderByItemCount = 0;
		for (ResultColumn column : orderByItems)
		{
			// An item that already appears in the context's ORDER BY clause stops pushdown for it
			// and for every later item.
			for (int i = 0; canPushdownOrderBy && i < order_by.size(); ++i)
			{
				Object clauseOrderItem = order_by.get(i);
				if (!OrderByPushdown.matchesColumn(column, clauseOrderItem))
				{
					continue;
				}
				canPushdownOrderBy = false;
			}
			// collectUnnested runs for every item, even after pushdown has stopped. A false result
			// also stops pushdown, and once canPushdownOrderBy is false it stays false. The count
			// is therefore the length of the pushable prefix.
			canPushdownOrderBy = !OrderByPushdown.collectUnnested(column.getExpression(), order_by, newOrderBys, context, true) ? false : canPushdownOrderBy;
			if (!canPushdownOrderBy)
			{
				continue;
			}
			++pushdownOrderByItemCount;
		}
		Hashtable<NamedTypeBase, NamedTypeBase> pushdowns = OrderByPushdown.buildAliasMap(binding, context, newOrderBys, root, whereFilters, havingFilters, groupByColumns, selectItems);
		// With nothing pushable, the inner list is emptied and all ordering stays in the outer
		// query.
		if (pushdownOrderByItemCount == 0)
		{
			for (ResultColumn column : orderByItems)
			{
				AbstractNode child = OrderByPushdown.substitute(column.getExpression(), pushdowns);
				remainingOrderByItems.add(new ResultColumn(child, column.getAlias(), column.isVisible(), column.isSortable()));
			}
			orderByItems.clear();
		}
		else
		{
			String boundParemeterOrder = "";
			int order_by_pos = 0;
			for (ResultColumn column : orderByItems)
			{
				AbstractNode child = OrderByPushdown.substitute(column.getExpression(), pushdowns);
				remainingOrderByItems.add(new ResultColumn(child, column.getAlias(), column.isVisible(), column.isSortable()));
				if (order_by_pos < pushdownOrderByItemCount)
				{
					// This records the pushed positions. With three items and two pushable, the
					// setting is "0,1,".
					boundParemeterOrder = boundParemeterOrder + order_by_pos + ",";
				}
				++order_by_pos;
			}
			binding.putSetting("__partially_pushed_order_by_items__", boundParemeterOrder);
			// The inner list is cut to the pushable prefix. With three items and a count of 1,
			// only the first item remains.
			while (orderByItems.size() > pushdownOrderByItemCount)
			{
				orderByItems.removeAt(orderByItems.size() - 1);
			}
		}
		return remainingOrderByItems;
	}

	@Override
	protected BoundedRowSet buildStatement(ClausePlacer context, SchemaSource binding) throws Exception
	{
		ResultNode query = context.getQuery();
		if (!(query instanceof SelectQuery))
		{
			return null;
		}
		CloneableList from_items = ((SelectQuery) query).getFromItems();
		TableSource root = from_items.size() > 0 ? (TableSource) from_items.get(0) : null;
		// The rewrite applies only to a query with exactly one FROM source that has no filter of
		// its own.
		if (from_items.size() > 1 || root == null || root.hasFilter())
		{
			return null;
		}
		Object joinCondition = context.getCondition((Copyable) query.getRoot());
		NameFilterScope outerLight = new NameFilterScope((SelectQuery) query);
		// The inner scope is created in immediate mode when the root's condition is vertical
		// slicing or time-span slicing.
		NameFilterScope innerLight = joinCondition instanceof SlicingMode && ((SlicingMode) joinCondition).isVertical() || joinCondition instanceof TimeSpanSlicingMode ? new NameFilterScope((SelectQuery) query, true, NameFilterScope.ScopeMode.Immediate) : new NameFilterScope((SelectQuery) query);
		// Filters stay in the outer query and the inner query drops them. Limit and offset are
		// removed from the outer query below.
		innerLight.setWhere((AbstractUpdateCommand) null);
		innerLight.setHaving((AbstractUpdateCommand) null);
		outerLight.setLimit((AbstractUpdateCommand) null);
		outerLight.setOffset((AbstractUpdateCommand) null);
		outerLight.setTableSourcesFlag(new CloneableList<AbstractNode>(), innerLight.isCached());
		String table_name = query.getLabel();
		String table_alias = query.getRoot().getAlias();
		TableSource rootLight = TableSource.builder(table_name).setNestedQuery(innerLight).setAlias(table_alias).build();
		outerLight.setRoot(rootLight);
		CloneableList<NamedTypeBase> innerLightSelectItems = innerLight.getSelectItems();
		CloneableList<NamedTypeBase> orderByGroup0 = new CloneableList();
		outerLight.attachEntries(orderByGroup0);
		CloneableList<NamedTypeBase> orderByGroup1 = new CloneableList();
		innerLight.attachEntries(orderByGroup1);
		if (!OrderByPushdown.processSelectList(binding, context, innerLightSelectItems, rootLight, orderByGroup0, orderByGroup1, null, outerLight.getColumnSet()))
		{
			return null;
		}
		// The inner query's rows are trimmed to the pushed prefix. The returned full, substituted
		// ordering becomes the outer query's rows.
		outerLight.setRows(OrderByPushdown.pushDownOrderBy(context.canPushOrderBy(true), context, binding, innerLight.getRows(), rootLight, orderByGroup0, orderByGroup1, null, outerLight.getColumnSet()));
		OrderByPushdown.replaceImplicitColumns(orderByGroup1, binding);
		return outerLight;
	}
}
