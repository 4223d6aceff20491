package SelveVik;

import java.util.List;

/**
 * The condition simplifier inspects the fallback condition of the command for possible optimization.
 * <p>
 * The case implemented is an "IN" subquery that selects the probed column from the same table as the command without
 * any restriction of its own. Such a condition is removed from the fallback condition.
 * </p>
 */
public final class ConditionSimplifier extends ErrorTrappingHandler {

	public ConditionSimplifier(ErrorTrappingHandler nextPolicy, List<Exception> errors) {
		super(nextPolicy, errors);
	}

	@Override
	public void visit(ResultNode command, SchemaLookup visitor, StatementScope arg) throws Exception {
		AbstractUpdateCommand condition = command.getFallback();
		// The attach happens only when simplify returns a new object; a null result detaches the
		// whole fallback condition.
		AbstractUpdateCommand newCondition = simplify(condition, command.getRoot());
		if (newCondition != condition) {
			command.attachFallback(newCondition);
		}
	}

	private AbstractUpdateCommand simplify(AbstractUpdateCommand condition, TableSource root) {
		// Only process search conditions connected with the "and" operator.
		if (condition instanceof AndCondition) {
			AndCondition match = (AndCondition) condition;
			// Skip conditions which do not use the "and" operator.
			if (match.getOperator() != LogicalOp.And) {
				return condition;
			}

			AbstractNode lArg = match.getLeft();
			AbstractNode rArg = match.getRight();
			// skip non search conditions
			AbstractNode nlArg = lArg instanceof AbstractUpdateCommand ? simplify((AbstractUpdateCommand)lArg, root) : lArg;
			AbstractNode nrArg = rArg instanceof AbstractUpdateCommand ? simplify((AbstractUpdateCommand)rArg, root) : rArg;
			// The node is rebuilt only when a child changed; returning the same instance tells the
			// caller nothing was simplified.
			if (lArg != nlArg || rArg != nrArg) {				
				// if both arguments were removed the whole condition is redundant
				if ( nlArg == null && nrArg == null) {
					return null;
				} else if ( nlArg == null ) {
					// One side was removed, so the remaining side stands alone; the cast holds
					// because only search conditions are simplified.
					return (AbstractUpdateCommand)nrArg;
				} else if ( nrArg == null ) {
					return (AbstractUpdateCommand)nlArg;
				} else {
					return new AndCondition(nlArg, match.getOperator(), nrArg);
				}
			}
		} else if ( condition instanceof ComparisonCondition && isRedundantCheck((ComparisonCondition)condition, root) ) {
			// in subquery condition is redundant
			return null; 
		}
		// return original condition
		return condition;
	}

	/*
	 * Tests if the condition is an "IN" subquery which can be removed because the subquery selects the probed column
	 * from the same table without any restriction.
	 */
	private boolean isRedundantCheck(ComparisonCondition search, TableSource root) {
		// Support only IN subquery conditions
		if (search != null && search.getOperator() == CompareOp.IN) {
			if ( !(search.getLeftOperand() instanceof NamedColumn) || !(search.getRightOperand() instanceof SourceWrapper)
					|| !(((SourceWrapper)search.getRightOperand()).getSource() instanceof SelectQuery) ) {
				return false;
			}				
			NamedColumn key = (NamedColumn)search.getLeftOperand();
			// the subquery must not have a condition of its own
			SelectQuery query = (SelectQuery)((SourceWrapper)search.getRightOperand()).getSource();
			// Any restriction, grouping, limit or offset in the subquery could exclude rows, so
			// each one blocks removal.
			if ( query.getFallback() != null ) {
				return false;
			}
			// there is no group by
			if ( query.getGroupBy() != null && query.getGroupBy().size() > 0 ) {
				return false;
			}
			// no limit rows clause
			if ( query.getUpperIndex() > 0 ) {
				return false;
			}
			// no limit offset clause
			if ( query.getLowerIndex() > 0 ) {
				return false;
			}
			// single selection field which matches probing field, i.e. this is not "select * from"
			CloneableList<NamedTypeBase> fields = query.getSelectList();
			if ( fields == null || fields.size() != 1 ) {
				return false;
			}
			// Names are compared ignoring case; an item with a differing alias or expression name
			// is kept.
			if ( !StringUtils.equalsIgnoreCase(key.getName(), (fields.get(0).getName())) ) {
				return false;
			}
			// the subquery reads from the same table as the command
			if ( keysMatch(root, query.getRoot()) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Two table references match when catalog, schema and name are equal ignoring case; a missing
	 * reference never matches.
	 */
	private boolean keysMatch(TableSource join1, TableSource join2) {
		if (join1 == null || join2 == null) {
			return false;
		}
		// Check if the join tables are the same.
		// A table node holds catalog, schema and name as getSchema, getTable and getName
		// (builderOf(catalog, schema, table)).
		if (!StringUtils.equalsIgnoreCase(join1.getSchema(), join2.getSchema())) {
			return false;
		}
		if (!StringUtils.equalsIgnoreCase(join1.getTable(), join2.getTable())) {
			return false;
		}
		if (!StringUtils.equalsIgnoreCase(join1.getName(), join2.getName())) {
			return false;
		}

		return true;
	}
}
