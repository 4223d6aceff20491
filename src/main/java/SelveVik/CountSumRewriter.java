/*
 * Rewrites the select list of each plain select after the column walker has run, recursing through
 * both sides of compound selects. For queries that are not simple aggregates, aggregate calls are
 * replaced by their column argument or by a constant, and their alias is kept. Simple aggregate or
 * table-less queries are instead stripped of their sources, and nodes that are not row sets are
 * ignored.
 */
package SelveVik;

import java.util.List;

 class CountSumRewriter extends ErrorTrappingHandler {

	public CountSumRewriter(ErrorTrappingHandler parent, List<Exception> errors) {
		super(parent, errors);
	}

	@Override
	public void visit(ResultNode parent, SchemaLookup database, StatementScope context) throws Exception {
		if (!(parent instanceof BoundedRowSet))
			return;

		if (parent instanceof CompositeSelect) {
			visit(((CompositeSelect) parent).getLeftSource(), database, context);
			visit(((CompositeSelect) parent).getRightSource(), database, context);

			return;
		}

		// Any row set that reaches this point and is not a compound select is taken to be a
		// SelectQuery.
		SelectQuery select = (SelectQuery) parent;

		new ResultNodeWalker(this, errors, database, context).walkColumns(select);

		if (!AggregateChecker.isSimpleAggregateQuery(select) && !StringUtil.equalsIgnoreCase("NO_TABLE_QUERY_TABLE", select.getLabel())) {
			CloneableList vars = select.createEntries();

			for (int i = 0; i < vars.size(); i++) {
				NamedTypeBase column = (NamedTypeBase) vars.get(i);

				// Plain columns and other expressions stay unchanged.
				if (!(column instanceof FunctionCallExpr))
					continue;

				FunctionCallExpr function = (FunctionCallExpr) column;
				String functionName = function.getFunctionName();
				boolean isValid = false;

				// Never rewrite a SUM function.
				if (StringUtil.equalsIgnoreCase("SUM", StringUtil.toUpperCase(functionName)))
					isValid = true;

				CloneableList parameters = function.getArguments();

				// A COUNT or COUNT_BIG whose argument is not a function call, such as COUNT(col),
				// keeps its call. COUNT(DISTINCT col) becomes the constant 1 under the original
				// alias.
				if (StringUtil.equalsIgnoreCase("COUNT", StringUtil.toUpperCase(functionName)) || StringUtil.equalsIgnoreCase("COUNT_BIG", StringUtil.toUpperCase(functionName))) {
					// If this is not a COUNT(DISTINCT column) then this is a
					// row
					// count.
					AbstractNode node = (AbstractNode) parameters.get(0);

					if (!(node instanceof FunctionCallExpr)) {
						isValid = true;
					} else {
						FunctionCallExpr parameter = (FunctionCallExpr) node;

						if (StringUtil.equalsIgnoreCase("DISTINCT", parameter.getFunctionName()) && parameter.getArguments().get(0) instanceof NamedValueRef) {
							// valid COUNT(DISTINCT)
							TypedValue temp = new TypedValue(ValueType.NUMBER, "1");
							ExpressionWrapper countRow = new ExpressionWrapper(function.getAlias(), new NamedValueRef(temp));

							vars.set(i, countRow);
							continue;
						} else {
							// Any other COUNT is left as it is.
							isValid = true;
						}
					}
				}

				// Example: MAX(price) AS m becomes the bare column price with alias m. An
				// aggregate whose first argument is not a column reference is left unchanged.
				if (isValid == false && SqlTypes.isAggregateName(functionName)) {
					if (parameters.size() > 0 && parameters.get(0) instanceof NamedValueRef) {
						NamedValueRef column2 = (NamedValueRef) parameters.get(0);
						ExpressionWrapper aggColumn = new ExpressionWrapper(function.getAlias(), column2);

						vars.set(i, aggColumn);
					}
				}
			}
		} else {
			// Simple aggregate or table-less query: clear the source, the
			// from items, the condition, the table sources and the rows.
			select.setRoot(null);
			select.setFromItems(new CloneableList());
			select.setStartCondition(null);
			select.setTableSourcesFlag(new CloneableList(), false);
			select.setRows(new CloneableList());
		}
	}

}
