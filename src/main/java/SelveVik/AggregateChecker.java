/*
 * Static tests over parsed SQL trees that classify a query's projections and joins. The three list
 * checks return true at the first matching projection, and isAggregateExpression and
 * isWindowExpression recurse into function arguments. The join checks walk TableSource chains
 * through two links: getParent, and a filter whose getTarget leads to the next source.
 * isJoinEliminable combines unwrapLeft, unwrapRight and matchesJoinKeys to test each join step.
 */
package SelveVik;

public class AggregateChecker {

	public static boolean containsAggregate(
			CloneableList<NamedTypeBase> projections) {
		for (NamedTypeBase node : projections) {
			if (isAggregateExpression(node)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Recurses through function arguments; nodes that are not FunctionCallExpr count as
	 * non-aggregate.
	 */
	public static boolean isAggregateExpression(AbstractNode node) {
		if (node instanceof FunctionCallExpr) {
			FunctionCallExpr function = (FunctionCallExpr) node;
			CloneableList<AbstractNode> args = function.getArguments();
			if (SqlTypes.isAggregateName(function.getLocalName())) {
				return true;
			}
			for (AbstractNode arg : args) {
				if (isAggregateExpression(arg)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns true as soon as SqlTypes.isConstantExpr accepts any projection; an empty list gives
	 * false.
	 */
	public static boolean hasAggregateFunction(
			CloneableList<NamedTypeBase> projections) {
		for (NamedTypeBase node : projections) {
			if (SqlTypes.isConstantExpr(node))
				return true;
		}
		return false;
	}

	public static boolean containsNestedAggregate(
			CloneableList<NamedTypeBase> projections) {
		for (NamedTypeBase node : projections) {
			if (isWindowExpression(node)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches a call whose name is a window function name; its arguments are then tested with
	 * isAggregateExpression, not with this method, so an argument counts only if it holds an
	 * aggregate call.
	 */
	public static boolean isWindowExpression(AbstractNode node) {
		if (node instanceof FunctionCallExpr) {
			FunctionCallExpr function = (FunctionCallExpr) node;
			CloneableList<AbstractNode> args = function.getArguments();
			if (SqlTypes.isWindowFunctionName(function.getLocalName())) {
				return true;
			}
			for (AbstractNode arg : args) {
				if (isAggregateExpression(arg)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Only a SelectQuery with two or more FROM items counts; any other command kind gives false.
	 */
	protected static boolean hasMultipleTables(BoundedRowSet command) {
		if ((command instanceof SelectQuery)
				&& (((SelectQuery) command).getFromItems().size() > 1)) {
			return true;
		}
		return false;
	}

	/**
	 * True only when no projection is unsupported and at least one is an aggregate. Example:
	 * MAX(col) alone gives true, while MAX(col) next to any node that is neither a function call
	 * nor an ExpressionWrapper gives false.
	 */
	protected static boolean isSimpleAggregateQuery(BoundedRowSet command) {
		boolean hasAggregate = false;
		boolean hasNotSupported = false;

		if (command.newColumns().size() > 0) {
			return false;
		}
		CloneableList<NamedTypeBase> projections = command.createEntries();
		for (NamedTypeBase node : projections) {
			if (node instanceof FunctionCallExpr) {
				FunctionCallExpr function = (FunctionCallExpr) node;
				String functionName = function.getLocalName();
				// SUM, COUNT and COUNT_BIG end the check at once with false, whatever else the
				// projection list holds.
				if (StringUtil.equalsIgnoreCase("SUM",
						StringUtil.toUpperCase(functionName))
						|| StringUtil.equalsIgnoreCase("COUNT",
								StringUtil.toUpperCase(functionName))
						|| StringUtil.equalsIgnoreCase("COUNT_BIG",
								StringUtil.toUpperCase(functionName))) {
					return false;
				}

				// Aggregate calls are judged by their first argument only; a call with no
				// arguments sets neither flag, and non-aggregate function calls are skipped.
				if (SqlTypes.isAggregateName(functionName)) {
					CloneableList<AbstractNode> args = function.getArguments();
					if (args.size() > 0) {
						if (args.get(0) instanceof NamedValueRef) {
							hasAggregate = true;
						} else {
							hasNotSupported = true;
						}
					}
				}

			} else if (node instanceof ExpressionWrapper) {
				// An ExpressionWrapper counts as an aggregate only with no root table or a root
				// named NO_TABLE_QUERY_TABLE; otherwise it leaves both flags unchanged.
				if ((null == command.getRoot())
						|| StringUtil.equalsIgnoreCase(
								"NO_TABLE_QUERY_TABLE", command.getRoot().getName())) {
					hasAggregate = true;
				}
			} else {
				hasNotSupported = true;
			}
		}

		return (!hasNotSupported && hasAggregate);
	}

	/**
	 * The parent chain is checked first, so a failure further up stops the walk before this
	 * source's own join is examined.
	 */
	protected static boolean isJoinEliminable(TableSource from) {
		boolean isEliminable = true;

		if (from.hasParent()) {
			isEliminable = isJoinEliminable(from.getParent());
		}

		if (isEliminable) {
			if (from.hasFilter()) {
				Argument join = from.getFilter();
				// The left side is this source when it has no parent, otherwise the end of the
				// parent's filter-target chain; the right side is the top of the join target's
				// parent chain. A join with no condition counts as matching keys.
				TableSource leftFrom = from;
				if (from.hasParent()) {
					leftFrom = unwrapLeft(from.getParent());
				}
				TableSource rightFrom = unwrapRight(join.getTarget());

				boolean joinColumnsMatch = matchesJoinKeys(join.getCondition(), leftFrom,
						rightFrom)
						|| (null == join.getCondition());
				boolean isOuterJoinRight = true;
				// When the right side has its own join, both joins must share the same join type
				// before the right side is checked recursively.
				if (rightFrom.hasFilter()) {
					isOuterJoinRight = join.getJoinType() == rightFrom.getFilter()
							.getJoinType();
				}
				isEliminable = joinColumnsMatch && isOuterJoinRight;

				if (isEliminable) {
					isEliminable = isJoinEliminable(rightFrom);
				}
			}
		}
		return isEliminable;
	}

	/**
	 * Follows filter targets from this source and returns true at the first source that has a
	 * parent; a source with neither gives false.
	 */
	protected static boolean hasJoinCondition(TableSource from) {
		boolean hasCondition = false;

		if (from.hasParent()) {
			hasCondition = true;
		} else if (from.hasFilter()) {
			Argument join = from.getFilter();
			hasCondition = hasJoinCondition(join.getTarget());
		}

		return hasCondition;
	}

	/**
	 * Only a simple ComparisonCondition can match, and its operands are cast to NamedColumn. The
	 * sides match by display name against the columns' table names, or by alias against the
	 * table-reference aliases, each tried in both operand orders, so a = b and b = a give the same
	 * result.
	 */
	protected static boolean matchesJoinKeys(AbstractUpdateCommand cond,
			TableSource leftFrom, TableSource rightFrom) {
		boolean matched = false;

		if ((cond instanceof ComparisonCondition)
				&& ConditionUtils.isSimpleCondition(cond)) {
			NamedColumn leftColumnRef = (NamedColumn) ((ComparisonCondition) cond)
					.getLeftOperand();
			NamedColumn rightColumnRef = (NamedColumn) ((ComparisonCondition) cond)
					.getRightOperand();

			boolean isLeftTable1 = StringUtil.equalsIgnoreCase(
					leftFrom.getDisplayName(), leftColumnRef.getTableName())
					&& StringUtil.equalsIgnoreCase(rightFrom.getDisplayName(),
							rightColumnRef.getTableName());
			boolean isLeftTable2 = StringUtil.equalsIgnoreCase(
					leftFrom.getDisplayName(), rightColumnRef.getTableName())
					&& StringUtil.equalsIgnoreCase(rightFrom.getDisplayName(),
							leftColumnRef.getTableName());
			boolean isRightTable1 = StringUtil.equalsIgnoreCase(
					leftFrom.getAlias(), leftColumnRef.getTableRef().getAlias())
					&& StringUtil.equalsIgnoreCase(rightFrom.getAlias(),
							rightColumnRef.getTableRef().getAlias());
			boolean isRightTable2 = StringUtil.equalsIgnoreCase(
					leftFrom.getAlias(), rightColumnRef.getTableRef().getAlias())
					&& StringUtil.equalsIgnoreCase(rightFrom.getAlias(),
							leftColumnRef.getTableRef().getAlias());
			matched = isLeftTable1 || isLeftTable2 || isRightTable1
					|| isRightTable2;
		}

		return matched;
	}

	/**
	 * A null join is safe; otherwise every condition along the chain of target filters must pass
	 * ConditionUtils.isSimpleCondition.
	 */
	protected static boolean isSafeJoin(Argument join) {
		boolean isSafe = true;

		if (join != null) {
			isSafe = ConditionUtils.isSimpleCondition(join.getCondition());

			if (isSafe) {
				isSafe = isSafeJoin(join.getTarget().getFilter());
			}
		}
		return isSafe;
	}

	/**
	 * Follows filter targets to the last source that has no filter.
	 */
	private static TableSource unwrapLeft(TableSource from) {
		TableSource outerParent = from;
		if (from.hasFilter()) {
			outerParent = unwrapLeft(from.getFilter().getTarget());
		}

		return outerParent;
	}

	/**
	 * Follows parents to the topmost source.
	 */
	private static TableSource unwrapRight(TableSource from) {
		TableSource innerQuery = from;
		if (from.hasParent()) {
			innerQuery = unwrapRight(from.getParent());
		}

		return innerQuery;
	}

}
