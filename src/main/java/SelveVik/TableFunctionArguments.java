/*
 * Reads the positional arguments of a table-valued function and rewrites a statement that applies
 * such functions. rewriteTableFunction clones the statement, and FunctionArgumentStripper removes
 * the applied function and every condition or column reference that belongs to it. The method then
 * records how many select columns remain and appends each function's first argument as an extra
 * aliased column. The stripper keeps the last applied function it removed, so later column checks
 * can still find it.
 */
package SelveVik;

/**
 * Table-valued function argument support
 */
class TableFunctionArguments {
	/**
	 * Argument 0 is the input expression, 1 is the root path and 2 the flags; the last two must be
	 * constants when they are given.
	 */
	public static AbstractNode getFirstArgument(ColumnScope source) throws Exception {
		return getArgument(source, 0);
	}

	public static String getRootPath(ColumnScope source) throws Exception {
		AbstractNode arg = getArgument(source, 1);
		// A missing root path gives null, while a root path that is given but not constant is an
		// error.
		if (arg != null) {
			if (!arg.isConstant()) {
				throw ErrorChainFactory.create("Argument '{0}' to table-valued function '{1}' must be a constant expression.", "RootPath",
						getFunctionName(source));
			}
			return arg.getConstantValue().asString("");
		}
		return null;
	}

	public static int getFlags(ColumnScope source) throws Exception {
		AbstractNode arg = getArgument(source, 2);
		// With no third argument, the flags default to 0.
		if (arg != null) {
			if (!arg.isConstant()) {
				throw ErrorChainFactory.create("Argument '{0}' to table-valued function '{1}' must be a constant expression.", "Flags",
						getFunctionName(source));
			}
			return arg.getConstantValue().asInt(0);
		}
		return 0;
	}

	public static AbstractNode getArgument(ColumnScope source, int index) {
		FunctionCallExpr node = source.getTable();
		// A missing position gives null instead of failing: for a call with two arguments, index 2
		// returns null.
		if (node.getArguments().size() > index)
			return node.getArguments().get(index);
		return null;
	}

	public static String getFunctionName(ColumnScope source) {
		return source.getTable().getDisplayName();
	}

	public static NamedHandle rewriteTableFunction(NamedHandle context, int[] columnCountArray) throws Exception {
		// Only the clone is stripped, so the original statement keeps its applied function, which
		// addArgumentColumns reads afterwards.
		SqlStatement result = (SqlStatement) context.getSource().clone();
		new FunctionArgumentStripper().walkStatement(result);
		// Column count before the argument columns are added, returned through the one-element
		// array: 3 select columns and two chained functions give 3 here and 5 columns in the
		// result.
		columnCountArray[0] = result.asSelect().getColumns().size();

		result = addArgumentColumns(context.getSource(), result);

		// The new handle keeps the kind, alias and properties of the old one but wraps the
		// rewritten statement.
		NamedHandle ctx = new NamedHandle(result, context.getKind(), null, context.getAlias());
		ctx.setProperties(context.getProperties());
		return ctx;
	}

	private static SqlStatement addArgumentColumns(SqlStatement outer, SqlStatement query) throws Exception {
		BoundedRowSet targetStmt = query.asSelect();
		// Read from the unstripped outer statement, because the stripped copy no longer has an
		// applied function.
		ColumnScope originRef = outer.asSelect().getFrom().getAppliedFunction();
		CloneableList columns = targetStmt.getColumns();

		int columnArgumentId = 0;
		// Walks the chain of applied functions through getParent, numbering from 1, so the first
		// gets alias __ca__1, the next __ca__2, and so on.
		while (originRef != null) {
			columnArgumentId++;
			AbstractNode arg0 = getFirstArgument(originRef);
			if (arg0 == null) {
				throw ErrorChainFactory.create("Table-valued function '{0}' requires a column reference as the first argument.");
			} else {
				columns.add(aliasAsColumn(arg0, "__ca__" + columnArgumentId));
			}
			originRef = originRef.getParent();
		}
		targetStmt.setColumns(columns);
		return new SqlStatement(targetStmt);
	}

	private static NamedTypeBase aliasAsColumn(AbstractNode ref, String alias) throws Exception {
		// Each supported expression kind is rebuilt under the new alias; any other kind raises
		// 'Invalid expression type'.
		if (ref instanceof NamedColumn) {
			NamedColumn namedColumnRef = (NamedColumn) ref;
			return new NamedColumn(namedColumnRef.getQualifier(), namedColumnRef.getColumnName(), alias);
		}

		if (ref instanceof ExpressionWrapper) {
			ExpressionWrapper cvref = (ExpressionWrapper) ref;
			return new ExpressionWrapper(alias, (NamedValueRef) cvref.getOwnerType());
		}

		if (ref instanceof LabelledSearch) {
			LabelledSearch esref = (LabelledSearch) ref;
			return new LabelledSearch(esref.getName(), alias, esref.getArguments(), true, esref.getExtraOptions(), esref.getLabel());
		}

		if (ref instanceof FunctionCallExpr) {
			FunctionCallExpr sear = (FunctionCallExpr) ref;
			return new FunctionCallExpr(sear.getName(), alias, sear.getArguments(), sear.getExtraOptions());
		}
		
		if (ref instanceof WrappedColumn) {
			WrappedColumn cref = (WrappedColumn) ref;
			return new WrappedColumn(alias, (ArithmeticExpr) cref.getOwnerType());
		} else if (ref instanceof ArithmeticExpr) {
			ArithmeticExpr expr = (ArithmeticExpr) ref;
			// A bare arithmetic expression is wrapped as a column so that it can carry the alias.
			return new WrappedColumn(alias, expr);
		}

		if (ref instanceof NamedValueRef) {
			NamedValueRef vref = (NamedValueRef) ref;
			return new ExpressionWrapper(alias, vref);
		}

		if (ref instanceof SourceWrapper) {
			SourceWrapper refn = (SourceWrapper) ref;
			return new NullableCondition(alias, refn);
		}

		throw ErrorBuilder.create(ErrorCategory.CORE, "Invalid expression type");
	}

	static class FunctionArgumentStripper extends StatementRewriter {
		/**
		 * Function applied to the last table source rewritten; resolveOuterOrigin falls back to it
		 * when the current FROM has none.
		 */
		private ColumnScope tableFunction;

		private FunctionArgumentStripper() {
		}

		@Override
		protected TableSource rewriteSelect(TableSource node) throws Exception {
			if (node.hasAppliedFunction()) {
				tableFunction = node.getAppliedFunction();
				// Rebuilds the table source with all its parts except the applied function and the
				// condition, which are both cleared.
				return TableSource.builderOf(node.getSchema(), node.getTable(), node.getName()).setAlias(node.getAlias())
						.setFilter(node.getFilter()).setParent(node.getParent()).setNestedQuery(node.getNestedQuery())
						.setValue(node.getValue()).setAppliedFunction((ColumnScope) null).setCondition((RoutineInfo) null).build();
			}
			return node;
		}

		@Override
		protected AbstractUpdateCommand rewriteCondition(AbstractUpdateCommand cond) throws Exception {
			if (cond instanceof AndCondition)
				return rewriteLogical((AndCondition) cond);
			if (cond instanceof CriticalExtensionNode) {
				CriticalExtensionNode unary = (CriticalExtensionNode) cond;
				AbstractNode operand = rewriteOperand(unary.getOperand());
				// A null operand means the argument reference was removed, so the whole condition
				// goes too; an unchanged operand falls through to the base rewriter.
				if (operand == null)
					return null;
				if (operand == unary.getOperand())
					;
				else
					return new CriticalExtensionNode(operand, unary.getParameters(), unary.isCritical(), unary.getCompareOp());
			} else if (cond instanceof ComparisonCondition) {
				ComparisonCondition comp = (ComparisonCondition) cond;
				AbstractNode left = rewriteOperand(comp.getLeft());
				if (comp.getRight() == null) {
					if (left == null)
						return null;
					else if (left == comp.getLeft())
						;
					else
						return new ComparisonCondition(left, comp.getOperator(), comp.getModifier(), null, comp.getThirdOperand());
				} else {
					// When a right-hand side is present the third operand is rewritten as well,
					// but a third operand that was absent to begin with does not drop the
					// comparison.
					AbstractNode right = rewriteOperand(comp.getRight());
					AbstractNode third = rewriteOperand(comp.getThirdOperand());
					// If any operand is removed, the whole comparison is dropped.
					if (left == null || right == null || (third == null && comp.getThirdOperand() != null))
						return null;
					else if (left == comp.getLeft() && right == comp.getRight() && third == comp.getThirdOperand())
						;
					else
						return new ComparisonCondition(left, comp.getOperator(), comp.getModifier(), right, third);
				}
			}
			return super.rewriteCondition(cond);
		}

		private AbstractUpdateCommand rewriteLogical(AndCondition cond) throws Exception {
			AbstractNode first = rewriteOperand(cond.getLeft());
			AbstractNode second = rewriteOperand(cond.getRight());

			// A removed operand can only be dropped from an AND
			if (first == null || second == null) {
				// Under AND the surviving side is kept, so 'x = arg AND y = 1' becomes 'y = 1';
				// any other operator drops the whole condition, and if both sides are removed null
				// is returned.
				if (cond.getOperator() == LogicalOp.And)
					;
				else
					return null;
			}

			if (first == null) {
				if (second instanceof AbstractUpdateCommand)
					return (AbstractUpdateCommand) second;
				return null;
			} else if (second == null) {
				if (first instanceof AbstractUpdateCommand)
					return (AbstractUpdateCommand) first;
				return null;
			}

			// An unchanged pair returns the original node rather than a copy.
			if (first == cond.getLeft() && second == cond.getRight())
				return cond;

			return new AndCondition(first, cond.getOperator(), second);
		}

		// StatementRewriter

		@Override
		protected NamedTypeBase rewriteExpression(NamedTypeBase expr) throws Exception {
			// Column references that belong to the applied function become null, which the
			// condition rewriters above treat as removal.
			return isFunctionArgumentRef(expr) ? null : expr;
		}

		private boolean isFunctionArgumentRef(NamedTypeBase expr) {
			if (expr instanceof NamedColumn) {
				ColumnScope origin = resolveOuterOrigin();
				// If no applied function is found, no column counts as a function argument.
				if (origin != null)
					return origin.hasColumn(expr, true);
			}

			return false;
		}

		private ColumnScope resolveOuterOrigin() {
			ColumnScope curr = currentElement.getFrom().getAppliedFunction();
			// The current statement's own applied function takes precedence; tableFunction is used
			// only when its FROM has none.
			return curr != null ? curr : tableFunction;
		}
	}
}
