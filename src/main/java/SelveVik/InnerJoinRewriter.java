package SelveVik;

import java.util.Hashtable;

/**
 * Concrete implementation of %ChainedProcessor that, for a query with a single inner join,
 * copies conditions on the root table to the columns that the join marks as equal.
 */
final class InnerJoinRewriter extends ChainedProcessor
{
	/**
	 * Constructs this object.
	 *
	 * @param parent the successor processor.
	 */
	public InnerJoinRewriter(ChainedProcessor parent)
	{
		super(parent);
	}

	/**
	 * Processes the incoming query object.
	 *
	 * @param source the incoming query object.
	 * @return the result of the final processor in the chain of processors.
	 */
	@Override
	public SqlStatement process(SqlStatement source)
	{
		// A failed rewrite is only logged; the query still goes down the chain.
		try {
			source = applyInnerJoinRewrite(source);
		} catch (Exception ex) {
			if (logger != null) {
				logger.log(2, name, StringUtil.getMessage(ex));
			}
		}
		if (parent != null) {
			return parent.process(source);
		}
		return source;
	}

	private SqlStatement applyInnerJoinRewrite(SqlStatement query) throws Exception
	{
		CloneableList<Argument> joins = query.asSelect().newParameters();
		// Only queries with exactly one join node are rewritten.
		if (joins.size() != 1) {
			return query;
		}
		if (joins.get(0).getJoinType() != JoinType.INNER) {
			return query;
		}
		AbstractUpdateCommand where = query.asSelect().getFallback();
		if (where == null) {
			return query;
		}
		// Any OR anywhere in the WHERE tree stops the rewrite, since copied conditions are only
		// valid under AND.
		if (!isConjunctionOfConditions(where)) {
			return query;
		}
		TableSource root = query.asSelect().getRoot();
		EqualityCollector collector = new EqualityCollector(root);
		joins.get(0).getTarget().accept(collector);
		Hashtable<String, NamedColumn> equal = collector.getEqualities();
		CloneableList<ComparisonCondition> whereTag = new CloneableList<ComparisonCondition>();
		collectConditions(where, whereTag);
		AbstractUpdateCommand out = where;
		for (ComparisonCondition condition : whereTag) {
			// Each matching root-table comparison adds one comparison on the joined column. For
			// example, with a join that makes b.x equal a.x, the condition a.x > 5 adds b.x > 5
			// (the new condition keeps the original operator).
			out = addJoinCondition(out, root.getName(), condition, equal);
		}
		query.asSelect().attachFallback(out);
		return query;
	}

	private AbstractUpdateCommand addJoinCondition(AbstractUpdateCommand out, String name, ComparisonCondition tag, Hashtable<String, NamedColumn> equal)
	{
		// Only column-versus-value comparisons qualify; the original operator and escape are carried over.
		if (tag.getLeft() instanceof NamedColumn && tag.getRight().hasWrappedValue()) {
			NamedColumn lf = (NamedColumn)tag.getLeft();
			if (StringUtil.equalsIgnoreCase(name, lf.getTableName()) && equal.containsKey(lf.getName())) {
				NamedColumn orig = equal.get(lf.getName());
				// Both sides and the escape are cloned, so the new node shares no objects with the existing tree.
				AbstractNode escape = tag.getEscape() == null ? null : (AbstractNode)tag.getEscape().clone();
				ComparisonCondition joinCondition = new ComparisonCondition((NamedTypeBase)orig.clone(), tag.getOperator(), tag.getQuantifier(), (AbstractNode)tag.getRight().clone(), escape);
				return new AndCondition(out, LogicalOp.And, joinCondition);
			}
		}
		return out;
	}

	private void collectConditions(AbstractNode out, CloneableList<ComparisonCondition> tag)
	{
		if (out instanceof AndCondition) {
			AndCondition con = (AndCondition)out;
			collectConditions(con.getLeft(), tag);
			collectConditions(con.getRight(), tag);
		} else if (out instanceof ComparisonCondition) {
			tag.add((ComparisonCondition)out);
		}
	}

	private boolean isConjunctionOfConditions(AbstractNode where)
	{
		if (where instanceof AndCondition) {
			AndCondition logic = (AndCondition)where;
			if (logic.getOperator() != LogicalOp.And) {
				return false;
			}
			return isConjunctionOfConditions(logic.getLeft()) && isConjunctionOfConditions(logic.getRight());
		}
		// Leaves of any kind count as conditions here.
		return true;
	}
}
