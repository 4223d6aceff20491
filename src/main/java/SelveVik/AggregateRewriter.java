package SelveVik;

import java.util.ArrayList;
import java.util.List;
import java.sql.Types;

/**
 * <p>Rewrites a select whose condition compares a sum(1) or count(1) aggregate
 * with a constant into a select over a count(*) subquery.</p>
 */
class AggregateRewriter extends AbstractTableScanner {
	/**
	 * The name of the sum aggregate.
	 */
	private static String sumFunction = "SUM";
	/**
	 * The name of the count aggregate.
	 */
	private static String countFunction = "COUNT";
	/**
	 * The list of sum or count aggregates that where found by the function finder.
	 */
	private List<FunctionCallExpr> aggregateCalls = new ArrayList<FunctionCallExpr>();

	public AggregateRewriter(SchemaSource segment, ResultReader logger) {
		super(segment, logger);
	}

	/**
	 * @return a new count(*) aggregate.
	 */
	private FunctionCallExpr createCountStar() {
		CloneableList<AbstractNode> args = new CloneableList<AbstractNode>();
		args.add(new NotNullCriteria());
		return new FunctionCallExpr(countFunction, args);
	}

	private FunctionCallExpr countStarCall() {
		return this.createCountStar();
	}

	/**
	 * Tests whether the specified node is a constant int with a value of 1.
	 * 
	 * @param node
	 *            The node to test.
	 * @param testValue
	 *            False if you only want to test for a number.
	 * @return Return <code>true</code> if the node is a constant 1.
	 * @throws Exception
	 *             If there was an error.
	 */
	private boolean isIntConstant(
			AbstractNode node, boolean testValue) throws Exception {
		TypedValue value = node.getConstant();
		// Only SQL type 4 is accepted. The value 1 is checked only when testValue is true; -1000
		// is the fallback value passed to asInt.
		if (null != value && value.getSqlType() == Types.INTEGER &&
				(!testValue || value.asInt(-1000) == 1))
			return true;
		return false;
	}

	/**
	 * This method tests for a sum or count aggregate over the constant 1.
	 * 
	 * @param node
	 *            The node to test for.
	 * @return Returns <code>true</code> if a sum or count has been found.
	 * @throws Exception
	 *             If there was an error.
	 */
	private boolean isSumOrCountAggregate(AbstractNode node)
			throws Exception {
		Routine func = findCached(node);
		if (null == func)
			return false;
		if (!StringUtils.equalsIgnoreCase(func.getName(), countFunction) &&
				!StringUtils.equalsIgnoreCase(func.getName(), sumFunction))
			return false;

		// The aggregate must have exactly one parameter.
		CloneableList<AbstractNode> args = ((FunctionCallExpr) node).getArguments();
		if (null == args || args.size() != 1)
			return false;

		if (!this.isIntConstant(args.get(0), true))
			return false;

		// The call is collected only when applicable, but the method still returns true for a
		// matching aggregate.
		if (this.isUsable(func))
			this.aggregateCalls.add((FunctionCallExpr) node);
		return true;
	}

	/**
	 * Tries to process the specified comparison condition. Tries to detect statements
	 * like <code>sum(1) > 1</code>.
	 * 
	 * @param condition
	 *            The condition to process.
	 * @return Returns <code>null</code> if nothing was found.
	 * @throws Exception
	 *             If there was an error.
	 */
	private ComparisonCondition rewriteComparison(AbstractUpdateCommand condition)
			throws Exception {
		// Test for the comparison condition.
		if (!(condition instanceof ComparisonCondition))
			return null;
		ComparisonCondition comp = (ComparisonCondition) condition;

		// Check left handside,
		if (this.isSumOrCountAggregate(comp.getLeft()) &&
				this.isIntConstant(comp.getRight(), false))
			return new ComparisonCondition(new NamedColumn(
					this.countStarCall().getNamespace()),
					comp.getOperator(), comp.getRight());

		// check right handside.
		if (this.isSumOrCountAggregate(comp.getRight()) &&
				this.isIntConstant(comp.getLeft(), false))
			return new ComparisonCondition(comp.getLeft(), comp.getOperator(),
					new NamedColumn(this.countStarCall().getNamespace()));

		// We cannot do anything.
		return null;
	}

	/**
	 * Do the rewriting.
	 */
	@Override
	protected BoundedRowSet resolveHandle(SchemaSource node)
			throws Exception {
		// The case rowset will always be a select query.
		BoundedRowSet rowset = node.getStatistics().getSource().getTree().getRoot().getNestedQuery();
		if (!(rowset instanceof SelectQuery))
			return null;

		// No grouping.
		if (null != rowset.newColumns() && rowset.newColumns().size() > 0)
			return null;
		if (null != rowset.getGroupBy() && rowset.getGroupBy().size() > 0)
			return null;

		// Only a plain table root is handled.
		TableSource root = rowset.getRoot();
		if (root.hasFilter() ||
				root.hasNestedQuery() ||
				root.hasParent() ||
				root.hasValue())
			return null;

		// Do not handle a zero constant.
		CloneableList<NamedTypeBase> list = rowset.createEntries();
		if (list.size() == 0)
			return null;

		// This rule should only be applied on pure simple select statements.
		for (NamedTypeBase col : list)
			if (!this.isSumOrCountAggregate(col))
				return null;

		// We should have a simple where clause at the select query.
		ComparisonCondition where = this.rewriteComparison(((SelectQuery) rowset).getStartCondition());
		// Without a rewritable start condition there is nothing to move into the outer query.
		if (null == where)
			return null;

		// Check whether we have something.
		if (this.aggregateCalls.size() == 0)
			return null;

		// Now we rewrite the semantics of this rowset
		// -- by combining querynode rewriting with want we have collected earlier.
		SelectQuery sub = (SelectQuery) rowset.clone();
		TableSource new_root = TableSource.builder(rowset.getRoot().getName()).
				setNestedQuery(sub).
				setAlias(rowset.getRoot().getAlias()).
				build();

		// a). Apply the same selectlist as with the original query.
		CloneableList<NamedTypeBase> selectlist = new CloneableList<NamedTypeBase>();
		for (NamedTypeBase col : rowset.createEntries())
			selectlist.add(new NamedColumn(new_root, this.countStarCall().getNamespace(),
					col.getNamespace()));

		// b). Create the new selectquery.
		SelectQuery resultSelect = (SelectQuery) rowset.clone();
		resultSelect.setStartCondition(null);

		// Add the count(*) to the subquery.
		list = new CloneableList<NamedTypeBase>();
		list.add(this.countStarCall());

		// Set it.
		sub.setStartCondition(null);
		sub.attachEntries(list);

		// Put the outer query on top of the subquery.
		resultSelect.setRoot(new_root);
		resultSelect.attachFallback(where);
		resultSelect.attachEntries(selectlist);

		return resultSelect;
	}
}
