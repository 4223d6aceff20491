package SelveVik;

import java.util.Hashtable;

/**
 * Implementation of an expression visitor that finds the equalities between column references where one side belongs to the given
 * table, and records them keyed by that side's column name.<p>
 */
final class EqualityCollector implements ExpressionVisitor {
	/**
	 * Keyed by the context table's column name; a later equality on the same column replaces the
	 * earlier one.
	 */
	private Hashtable<String, NamedColumn> equalities = new Hashtable<String, NamedColumn>();
	private TableSource context;

	public EqualityCollector(TableSource context) {
		this.context = context;
	}

	public Hashtable<String, NamedColumn> getEqualities() {
		return equalities;
	}

	// ExpressionVisitor

	@Override
	public void visitExpression(NamedTypeBase expression) throws CodedException2 {
		// No interest
	}

	@Override
	public void visitTable(ResultNode tableRef) throws CodedException2 {
		// No interest
	}

	@Override
	public void visitRoutine(TableSource select) throws CodedException2 {
		// No interest
	}

	@Override
	public void visitCheck(FunctionDescriptor cond) throws CodedException2 {
	}

	@Override
	public void visitGrant(AbstractUpdateCommand cond) throws CodedException2 {
		// Only EQUAL comparisons count; every other operator and condition type is ignored.
		if (cond instanceof ComparisonCondition) {
			ComparisonCondition comp = (ComparisonCondition) cond;
			if (comp.getOperator() == CompareOp.EQUAL)
				recordEquality(comp.getLeft(), comp.getRight());
		}
	}

	private void recordEquality(AbstractNode left, AbstractNode right) {
		if (left instanceof NamedColumn && right instanceof NamedColumn) {
			NamedColumn leftRef = (NamedColumn) left;
			NamedColumn rightRef = (NamedColumn) right;
			// The left side is tested first, so when both sides belong to the context table the
			// left column becomes the key.
			if (StringUtil.equalsIgnoreCase(leftRef.getTableName(), context.getName()))
				equalities.put(leftRef.getColumnName(), rightRef);
			else if (StringUtil.equalsIgnoreCase(rightRef.getTableName(), context.getName()))
				equalities.put(rightRef.getColumnName(), leftRef);
		}
	}
}
