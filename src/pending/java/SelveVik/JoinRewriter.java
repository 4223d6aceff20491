package SelveVik;

import java.util.List;

final class JoinRewriter extends ErrorTrappingHandler
{
	private int aliasCounter = 0;

	public JoinRewriter(ErrorTrappingHandler base, List<Exception> errors)
	{
		super(base, errors);
	}

	@Override
	public void visit(ResultNode node, MetadataSource4 base, QueryContext3 context) throws Exception
	{
		// Join nodes are walked on both sides so every nested select is visited.
		if (node instanceof JoinSource)
		{
			JoinSource root = (JoinSource)node;
			visit(root.getLeft(), base, context);
			visit(root.getRight(), base, context);
			return;
		}
		SelectSource query = (SelectSource)node;

		// Nothing to do
		if (query.getRoot() == null)
			return;

		NodeVisitor3 visitor = new NodeVisitor3(this, errors, base, context);
		visitor.walkColumns(query);

		// Only a root filter whose join type is FULL triggers the rewrite.
		boolean isfullouterjoin =
			(query.getRoot().hasFilter())
			&& (query.getRoot().getFilter().getJoinType() == Parameters.FULL);

		if (isfullouterjoin)
		{
			// Rewrite the full outer join as the union of a left and a right join.
			ColumnList joinExpression = query.newParameters();
			DomainName left = copyRelation(query.getRoot(), joinExpression, Parameters.LEFT);
			DomainName right = copyRelation(query.getRoot(), joinExpression, Parameters.RIGHT);

			SelectSource leftQuery = copyFrom(left, query);
			JoinSource jnode = new JoinSource(leftQuery, node.getOwner());
			jnode.setJoinFlag(SetOperator.UNION);
			SelectSource rightQuery = copyFrom(right, query);
			jnode.setFilter(rightQuery);
			// The counter gives each derived table in this rewriter a distinct alias: q0, q1, and
			// so on.
			DomainName union1 = DomainName.nestedQueryBuilder(jnode).setAlias("q" + aliasCounter++).build();
			String alias = union1.getAlias();
			QualifiedName expr =
				new QualifiedName(DomainName.builder(alias).build());
			ColumnList exprs = new ColumnList<>();
			exprs.add(expr);
			// The outer query keeps only the union as its source; its conditions, rows, limit and
			// offset were copied into both branches and are cleared here.
			query.attachEntries(exprs);
			query.setRoot(union1);
			query.setStartCondition((Condition)null);
			query.setTableSourcesFlag(new ColumnList<AbstractNode>(), false);
			query.attachFallback((Condition)null);
			query.setRows(new ColumnList<RowNode>());
			query.setLimit((AbstractNode)null);
			query.setOffset((AbstractNode)null);
		}
	}

	/**
	 * Copies the relation without its filter, then applies each join-expression term with the
	 * given join type.
	 */
	private DomainName copyRelation(DomainName old, ColumnList<TypeNode> joinExpression, Parameters joinType)
	{
		DomainName root = DomainName.builder(old.getName())
			.setColumns(old.getColumns())
			.setAlias(old.getAlias())
			.setFilter((TypeNode)null)
			.setParent(old.getParent())
			.setNestedQuery(old.getNestedQuery())
			.setValue(old.getValue())
			.setOrder(old.getOrder())
			.setCondition(old.getCondition())
			.build();
		for (TypeNode columnEquality : joinExpression)
		{
			root = ExprUtils.combine(root,
				columnEquality.getExpression(),
				joinType,
				columnEquality.getOperator(),
				columnEquality.getValue(),
				columnEquality.getColumns());
		}
		return root;
	}

	/**
	 * Both branches take the same column list, conditions, limit and offset, so the union has
	 * matching shapes.
	 */
	private SelectSource copyFrom(DomainName node, SelectSource old)
	{
		SelectSource result = new SelectSource(null);
		result.attachEntries(old.createEntries());
		result.setRoot(node);
		result.setStartCondition(old.getStartCondition());
		result.setTableSourcesFlag(old.newColumns(), old.isCached());
		result.attachFallback(old.getFallback());
		result.setLimit(old.getLimit());
		result.setOffset(old.getOffset());
		result.setRows(old.getRows());
		return result;
	}

}
