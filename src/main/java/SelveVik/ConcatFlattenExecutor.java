package SelveVik;

import java.util.List;

/**
 * Applies ConcatFlattener to every clause of a select: a chain of CONCAT operators such as
 * {@code a || b || c} becomes one {@code CONCAT(a, b, c)} call. Both sides of a compound select
 * are handled.
 */
final class ConcatFlattenExecutor extends ErrorTrappingHandler
{
	private final ConcatFlattener flattener = new ConcatFlattener();

	public ConcatFlattenExecutor(ErrorTrappingHandler parent, List<Exception> errors)
	{
		super(parent, errors);
	}

	@Override
	public void visit(ResultNode node, SchemaLookup root, StatementScope context) throws Exception
	{
		if (node instanceof CompositeSelect)
		{
			CompositeSelect compound = (CompositeSelect) node;
			visit(compound.getLeftSource(), root, context);
			visit(compound.getRightSource(), root, context);
			return;
		}
		if (!(node instanceof SelectQuery))
			return;
		SelectQuery select = (SelectQuery) node;

		CloneableList<NamedTypeBase> columns = select.createEntries();
		for (int i = 0; i < columns.size(); i++)
		{
			AbstractNode column = ConditionUtils.rewrite(columns.get(i), null, flattener);
			// a bare CONCAT chain in the select list comes back as a function call
			if (column != columns.get(i) && column instanceof NamedTypeBase)
				columns.set(i, (NamedTypeBase) column);
		}

		if (select.getFallback() != null)
			select.attachFallback((AbstractUpdateCommand) ConditionUtils.rewrite(select.getFallback(), null, flattener));
		if (select.getStartCondition() != null)
			select.setStartCondition(
					(AbstractUpdateCommand) ConditionUtils.rewrite(select.getStartCondition(), null, flattener));

		CloneableList<AbstractNode> groupBys = select.newColumns();
		boolean changed = false;
		for (int i = 0; i < groupBys.size(); i++)
		{
			AbstractNode groupBy = ConditionUtils.rewrite(groupBys.get(i), null, flattener);
			if (groupBy != groupBys.get(i))
			{
				groupBys.set(i, groupBy);
				changed = true;
			}
		}
		if (changed)
			select.setTableSourcesFlag(groupBys, select.isCached());

		CloneableList<ResultColumn> orders = select.getRows();
		for (int i = 0; i < orders.size(); i++)
		{
			ResultColumn order = orders.get(i);
			AbstractNode expression = ConditionUtils.rewrite(order.getExpression(), null, flattener);
			if (expression != order.getExpression())
				orders.set(i, new ResultColumn(expression, order.getAlias(), order.isVisible(), order.isSortable()));
		}
	}
}
