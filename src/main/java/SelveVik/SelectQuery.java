/*
 * Holds the parts of a SELECT statement: select items, a WHERE condition and a second condition
 * that getHaving returns, order items, the list getGroupBy returns, the from items and a joins
 * list. The first from item is the root, and RoutineParser.linkRoot rebuilds joins from the root
 * whenever the root changes. accept walks a visitor through each part in a fixed order. findTable
 * resolves a name against the root, the from items and the join targets, and prefers an alias
 * match to a table-name match. clone copies each part and rebuilds joins from the copied root.
 */
package SelveVik;

/**
 * Represents a SELECT query within a result set.
 *
 * <p>This class encapsulates all components of a SELECT SQL statement, including
 * the select list, filter and starting conditions, order definitions, source
 * tables, view references, and flags for distinct or derived queries.
 */
public class SelectQuery extends BoundedRowSet
{
	/**
	 * May be null; createEntries then returns an empty list instead.
	 */
	private CloneableList<NamedTypeBase> selectItems;
	private AbstractUpdateCommand startCondition;
	private AbstractUpdateCommand whereCondition;
	private CloneableList<ResultColumn> orderItems = new CloneableList<ResultColumn>();
	private CloneableList<AbstractNode> tableSources = new CloneableList<AbstractNode>();
	/**
	 * The first element is the root; setRoot and setFromItems keep the root, label and joins
	 * consistent with it.
	 */
	private CloneableList<TableSource> fromItems = new CloneableList<TableSource>();
	/**
	 * Derived data: it is filled by RoutineParser.linkRoot from the root and is cleared and
	 * refilled whenever the root changes.
	 */
	private CloneableList<Argument> joins = new CloneableList<Argument>();
	private boolean distinct = false;
	private boolean derived = false;

	public SelectQuery(SqlNodeVisitor c)
	{
		super(c);
	}

	public SelectQuery(SqlNodeVisitor mainNode, int c_from)
	{
		super(mainNode);
		// Sets the inherited count field from c_from.
		count = c_from;
	}

	public SelectQuery(CloneableList<NamedTypeBase> selectExSet, AbstractUpdateCommand startCondition,
			AbstractUpdateCommand filter, CloneableList<ResultColumn> orderedSet, CloneableList<AbstractNode> tables, boolean isIndexedView,
			CloneableList<TableSource> queryItems, CloneableList<NamedValueRef> viewArgs, boolean isDistinct, AbstractNode maxRows,
			AbstractNode offset, boolean mainNode, SqlNodeVisitor c)
	{
		super(c);
		selectItems = selectExSet;
		this.startCondition = startCondition;
		whereCondition = filter;
		orderItems = orderedSet;
		tableSources = tables;
		fromItems = queryItems;
		derived = isIndexedView;
		filters = viewArgs;
		// The first from item becomes the root.
		root = fromItems.get(0);
		distinct = isDistinct;
		upperBound = maxRows;
		lowerBound = offset;
		enabled = mainNode;

		// Joins are built only after the root is set, because linkRoot reads from it.
		RoutineParser.linkRoot(joins, root);
	}

	public SelectQuery(CloneableList<NamedTypeBase> selectExSet, AbstractUpdateCommand startCondition, AbstractUpdateCommand filter,
		CloneableList<ResultColumn> orderedSet, CloneableList<AbstractNode> tables, boolean isIndexedView, TableSource popC, CloneableList<NamedValueRef> viewArgs,
		boolean isDistinct, AbstractNode maxRows, AbstractNode offset, boolean mainNode, SqlNodeVisitor c)
	{
		super(c);
		selectItems = selectExSet;
		this.startCondition = startCondition;
		whereCondition = filter;
		orderItems = orderedSet;
		tableSources = tables;
		derived = isIndexedView;
		root = popC;
		// The single table source becomes both the root and the only from item.
		fromItems.add(root);
		filters = viewArgs;
		distinct = isDistinct;
		upperBound = maxRows;
		lowerBound = offset;
		enabled = mainNode;

		RoutineParser.linkRoot(joins, root);
	}

	@Override
	public void accept(ExpressionVisitor visitor) throws Exception
	{
		// Visit order: this node, then select items, from items, children, the WHERE condition,
		// the group list, the second condition, and order expressions. Conditions run through
		// execute instead of accept, and list entries that are not NamedTypeBase are skipped.
		visitor.visitTable(this);

		for (NamedTypeBase col : createEntries())
		{
			col.accept(visitor);
		}

		for (TableSource from : fromItems)
		{
			from.accept(visitor);
		}

		if (children != null)
		{
			for (FunctionDescriptor call : children)
			{
				call.accept(visitor);
			}
		}

		if (whereCondition != null)
			whereCondition.execute(visitor);

		if (tableSources != null)
		{
			for (AbstractNode table : tableSources)
			{
				if (table instanceof NamedTypeBase)
					((NamedTypeBase)table).accept(visitor);
			}
		}

		if (startCondition != null)
			startCondition.execute(visitor);

		if (orderItems != null)
		{
			for (ResultColumn order : orderItems)
			{
				if (order.getExpression() instanceof NamedTypeBase)
					((NamedTypeBase)order.getExpression()).accept(visitor);
			}
		}
	}

	@Override
	public CloneableList<NamedTypeBase> createEntries()
	{
		// A null selection gives a new empty list on each call, so items added to that list are
		// not kept.
		return (selectItems == null) ? new CloneableList<NamedTypeBase>() : selectItems;
	}

	@Override
	public AbstractUpdateCommand getFallback() { return whereCondition; }
	@Override
	public void attachFallback(AbstractUpdateCommand command) { whereCondition = command; }
	@Override
	public boolean supportsBatch() { return distinct; }
	public boolean isDistinct() { return distinct; }
	public void setDistinct(boolean value) { distinct = value; }
	@Override
	public void setReadOnly(boolean value) { distinct = value; }
	@Override
	public TableSource getRoot() { return (fromItems != null && fromItems.size() > 0) ? fromItems.get(0) : root; }
	@Override
	public CloneableList<AbstractNode> newColumns() { return tableSources; }
	@Override
	public boolean isCached() { return derived; }
	@Override
	public void setRows(CloneableList<ResultColumn> set) { orderItems = set; }
	@Override
	public CloneableList<ResultColumn> getRows() { return orderItems; }
	@Override
	public CloneableList<Argument> newParameters() { return joins; }

	/**
	 * Returns the table reference for the specified table name.
	 * If the table name is null or empty, the base lookup's result is returned when there is one.
	 */
	@Override
	public TableSource findTable(String name)
	{
		// The base result is used only for an empty name; for any other name it is discarded and
		// the search below decides.
		TableSource found = super.findTable(name);

		if (StringUtil.isEmpty(name) && found != null)
			return found;

		// Slot 0 takes the first alias match and slot 1 takes a table-name match. For "o" against
		// orders aliased o, slot 0 is filled and returned. For "orders", only slot 1 is filled,
		// and it is returned after every source has been tried.
		TableSource[] results = new TableSource[2];

		// The root is searched first, then each from item, then each join target, and each loop
		// stops at the first alias match.
		matchTable(getRoot(), name, results);

		if (results[0] == null && getFromItems() != null)
		{
			for (TableSource table : getFromItems())
			{
				matchTable(table, name, results);

				if (results[0] != null)
					break;
			}
		}

		if (results[0] == null && newParameters() != null)
		{
			for (Argument join : newParameters())
			{
				matchTable(join.getTarget(), name, results);

				if (results[0] != null)
					break;
			}
		}

		if (results[0] != null)
			return results[0];

		return results[1];
	}

	/**
	 * Walks a chain of table sources by following each filter's target and checks each table and
	 * its parent. A table's own name match fills slot 1 only if it is empty, while a parent's name
	 * match overwrites slot 1.
	 */
	private void matchTable(TableSource table, String name, TableSource[] results)
	{
		while (table != null)
		{
			if (StringUtil.equalsIgnoreCase(name, table.getAlias()))
			{
				results[0] = table;
				break;
			}
			else if (results[1] == null && StringUtil.equalsIgnoreCase(name, table.getName()))
			{
				results[1] = table;
			}

			if (table.getParent() != null)
			{
				TableSource parent = table.getParent();

				if (StringUtil.equalsIgnoreCase(name, parent.getAlias()))
				{
					results[0] = table.getParent();
					break;
				}
				else if (StringUtil.equalsIgnoreCase(name, parent.getName()))
				{
					results[1] = table.getParent();
				}
			}

			// The walk ends when a table has no filter.
			if (table.hasFilter())
				table = table.getFilter().getTarget();
			else
				table = null;
		}
	}

	@Override
	public boolean isReadOnly() { return RoutineParser.hasJoins(this); }
	@Override
	public boolean isHidden() { return RoutineParser.hasMultipleFromItems(this); }

	public void addFromItem(TableSource queryItem)
	{
		fromItems.add(queryItem);
	}

	@Override
	public void detachFallback(AbstractUpdateCommand command)
	{
		// A new condition is joined to an existing WHERE with AND. With WHERE a and command b, the
		// result is a AND b; with no WHERE, b alone.
		if (whereCondition == null)
			whereCondition = command;
		else
			whereCondition = new AndCondition(whereCondition, LogicalOp.And, command);
	}

	public CloneableList<TableSource> getFromItems() { return fromItems; }

	public void setFromItems(CloneableList<TableSource> set)
	{
		fromItems = set;
		// The first item becomes the root and its name becomes the label; an empty list clears
		// both.
		if (fromItems.size() > 0)
		{
			root = fromItems.get(0);
			label = (root != null) ? root.getName() : null;
		}
		else
		{
			root = null;
			label = null;
		}

		joins.clear();
		RoutineParser.linkRoot(joins, root);
	}

	@Override
	public void setRoot(TableSource popC)
	{
		// Replaces the first from item, or adds one if the list is empty, so the root stays in
		// slot 0.
		if (fromItems.size() == 0)
			fromItems.add(popC);
		else
			fromItems.set(0, popC);

		this.root = popC;
		label = (root != null) ? root.getName() : null;

		joins.clear();
		RoutineParser.linkRoot(joins, root);
	}

	/** The GROUP BY items. */
	public CloneableList<AbstractNode> getGroupBy() { return tableSources; }
	/** The HAVING condition. */
	public AbstractUpdateCommand getHaving() { return startCondition; }
	public void setWhere(AbstractUpdateCommand value) { whereCondition = value; }
	public void setHaving(AbstractUpdateCommand value) { startCondition = value; }
	public CloneableList<NamedTypeBase> getSelectItems() { return createEntries(); }
	public AbstractUpdateCommand getStartCondition() { return startCondition; }
	public void setStartCondition(AbstractUpdateCommand value) { startCondition = value; }
	@Override
	public void attachEntries(CloneableList<NamedTypeBase> set) { selectItems = set; }
	@Override
	public void setChildren(CloneableList<FunctionDescriptor> children) { this.children = children; }

	public void setTableSourcesFlag(CloneableList<AbstractNode> list, boolean isDerivedTable)
	{
		derived = isDerivedTable;
		tableSources = list;
	}

	/**
	 * Clones this query node and its subcomponents.
	 */
	@Override
	public Object clone()
	{
		// Creates an empty node and lets copyFrom fill it, so the base class and this class copy
		// their own fields.
		SelectQuery result = new SelectQuery(null);
		result.copyFrom(this);

		return result;
	}

	@Override
	protected void copyFrom(ResultNode source)
	{
		super.copyFrom(source);

		SelectQuery n = (SelectQuery)source;
		// Each part that is present is cloned, and null parts stay null.
		selectItems = (n.selectItems == null) ? null : (CloneableList<NamedTypeBase>)n.selectItems.clone();
		startCondition = (n.startCondition == null) ? null : (AbstractUpdateCommand)n.startCondition.clone();
		whereCondition = (n.whereCondition == null) ? null : (AbstractUpdateCommand)n.whereCondition.clone();
		orderItems = (n.orderItems == null) ? null : (CloneableList<ResultColumn>)n.orderItems.clone();
		tableSources = (n.tableSources == null) ? null : (CloneableList<AbstractNode>)n.tableSources.clone();
		fromItems = (n.fromItems == null) ? null : (CloneableList<TableSource>)n.fromItems.clone();

		// Joins are not copied but rebuilt from the copied first from item, so they refer to the
		// clone's tables.
		joins = (n.joins == null) ? null : new CloneableList<Argument>();
		if (fromItems != null && fromItems.size() > 0)
			RoutineParser.linkRoot(joins, fromItems.get(0));

		distinct = n.distinct;
		derived = n.derived;
	}
}
