package SelveVik;

import java.util.List;

/**
 * Folds the FROM items of a query into one nested join of the
 * configured type.
 */
public class JoinFlattener extends ErrorTrappingHandler {
    /**
     * The type of the join operator.
     */
    private JoinType joinType;


    /**
     * Creates a new instance.
     *
     * @param errors  holds any exceptions detected in this solver.
     */
    public JoinFlattener(ErrorTrappingHandler links, List<Exception> errors, JoinType join) {
	super(links, errors);
	this.joinType = join;
    }

    /**
     * {@inheritDoc}
     *
     * <p><strong>Implementation:</strong><br>
     * Visits the root node and joins its FROM items.</p>
     */
    @Override
    public void visit(final ResultNode root, SchemaLookup meta, StatementScope context) throws Exception {
	// Only BoundedRowSet roots are processed; anything else is ignored.
	if (!(root instanceof BoundedRowSet)) {
	    return;
	}

	// Composite selects are not flattened themselves; each side is handled on its own.
	if (root instanceof CompositeSelect) {
	    // Processes only the leaves.
	    visit(((CompositeSelect) root).getLeftSource(), meta, context);
	    visit(((CompositeSelect) root).getRightSource(), meta, context);
	    return;
	}

	SelectQuery outerQuery = (SelectQuery) root;
	ResultNodeWalker conversion = new ResultNodeWalker(this, errors, meta, context);
	// Columns are walked even when no join is built afterwards.
	conversion.walkColumns(outerQuery);

	if (!AggregateChecker.hasMultipleTables(outerQuery)) {
	    return;
	}

	// The fallback condition is saved here and attached again after the FROM list is replaced.
	CloneableList<TableSource> list = outerQuery.getFromItems();
	AbstractUpdateCommand onClause = root.getFallback();
	TableSource builtInfo = list.get(list.size() - 1);
	// The join folds from right to left. For FROM a, b, c it builds join(a, join(b, c)).
	for (int index = list.size() - 1; index >= 1; index--) {
	    TableSource fragment = list.get(index - 1);
	    boolean enclosed = joinType == JoinType.LEFT || joinType == JoinType.RIGHT || joinType == JoinType.FULL;
	    // For outer joins, a right side that already has a filter is wrapped in a nested join,
	    // which keeps that filter inside the join.
	    if (builtInfo.hasFilter() && enclosed) {
		builtInfo = TableSource.nestedJoinBuilder(builtInfo).build();
	    }
	    builtInfo = ConditionUtils.addJoin(fragment, builtInfo, joinType, false, false, null);
	}

	CloneableList<TableSource> fromItems = new CloneableList<TableSource>();
	fromItems.add(builtInfo);
	outerQuery.setFromItems(fromItems);
	outerQuery.attachFallback(onClause);
    }
}
