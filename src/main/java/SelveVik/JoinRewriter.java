/*
 * Rewrites each select whose root source has a full outer join into a union of two copies of it,
 * one joined LEFT and one RIGHT. visit recurses through composite selects and walks columns before
 * rewriting. copyRelation rebuilds the root with the old join conditions under the new type, and
 * copyFrom wraps it in a select that copies the old query's parts.
 */
package SelveVik;

import java.util.List;

final class JoinRewriter extends ErrorTrappingHandler
{
	/**
	 * Incremented after each rewrite, so generated aliases run q0, q1, q2 within one rewriter.
	 */
	private int aliasCounter = 0;

	public JoinRewriter(ErrorTrappingHandler base, List<Exception> errors)
	{
		super(base, errors);
	}

	@Override
	public void visit(ResultNode node, SchemaLookup base, StatementScope context) throws Exception
	{
		// Composite nodes are not rewritten themselves; both sources are visited instead, so
		// nested unions are reached recursively.
		if (node instanceof CompositeSelect)
		{
			CompositeSelect root = (CompositeSelect)node;
			visit(root.getLeftSource(), base, context);
			visit(root.getRightSource(), base, context);
			return;
		}
		// Any other node is cast to a select, so a different node type here fails with a
		// ClassCastException.
		SelectQuery query = (SelectQuery)node;

		// Nothing to do
		if (query.getRoot() == null)
			return;

		ResultNodeWalker visitor = new ResultNodeWalker(this, errors, base, context);
		visitor.walkColumns(query);

		// The rewrite runs only when the root source has a filter whose join type is FULL; any
		// other query is left as is after the column walk.
		boolean isfullouterjoin =
			(query.getRoot().hasFilter())
			&& (query.getRoot().getFilter().getJoinType() == JoinType.FULL);

		if (isfullouterjoin)
		{
			// Rewrite the full outer join as the union of a left and a right join.
			CloneableList<Argument> joinExpression = query.newParameters();
			// Both copies get the same parameter list, so the two branches join on identical
			// conditions and differ only in join type.
			TableSource left = copyRelation(query.getRoot(), joinExpression, JoinType.LEFT);
			TableSource right = copyRelation(query.getRoot(), joinExpression, JoinType.RIGHT);

			SelectQuery leftQuery = copyFrom(left, query);
			CompositeSelect jnode = new CompositeSelect(leftQuery, node.getOwner());
			jnode.setFilter(SetOperation.UNION);
			SelectQuery rightQuery = copyFrom(right, query);
			jnode.setRightSource(rightQuery);
			TableSource union1 = TableSource.nestedQueryBuilder(jnode).setAlias("q" + aliasCounter++).build();
			String alias = union1.getAlias();
			// The outer query's entries are replaced by a single not-null check on the union's
			// alias.
			NotNullCriteria expr =
				new NotNullCriteria(TableSource.builder(alias).build());
			CloneableList exprs = new CloneableList<>();
			exprs.add(expr);
			// The outer query keeps only the union as its source, and its limit and offset; its
			// conditions and rows were copied into both branches and are cleared here.
			query.attachEntries(exprs);
			query.setRoot(union1);
			query.setStartCondition((AbstractUpdateCommand)null);
			query.setTableSourcesFlag(new CloneableList<AbstractNode>(), false);
			query.attachFallback((AbstractUpdateCommand)null);
			query.setRows(new CloneableList<ResultColumn>());
		}
	}

	private TableSource copyRelation(TableSource old, CloneableList<Argument> joinExpression, JoinType joinType)
	{
		TableSource root = TableSource.builder(old.getName())
			.setColumns(old.getColumns())
			.setAlias(old.getAlias())
			.setFilter((Argument)null)
			.setParent(old.getParent())
			.setNestedQuery(old.getNestedQuery())
			.setValue(old.getValue())
			.setAppliedFunction(old.getAppliedFunction())
			.setCondition(old.getCondition())
			.build();
		for (Argument columnEquality : joinExpression)
		{
			root = ConditionUtils.addJoin(root,
				columnEquality.getTarget(),
				joinType,
				columnEquality.getOptions(),
				columnEquality.getUsing(),
				columnEquality.getCondition());
		}
		return root;
	}

	/**
	 * Both branches take the same column list and conditions, so the union has matching shapes.
	 */
	private SelectQuery copyFrom(TableSource node, SelectQuery old)
	{
		SelectQuery result = new SelectQuery(null);
		result.attachEntries(old.createEntries());
		result.setRoot(node);
		result.setStartCondition(old.getStartCondition());
		result.setTableSourcesFlag(old.newColumns(), old.isCached());
		result.attachFallback(old.getFallback());
		result.setRows(old.getRows());
		return result;
	}

}
