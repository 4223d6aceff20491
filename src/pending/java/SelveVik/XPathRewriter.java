package SelveVik;

import java.util.Hashtable;
import java.util.List;

public class XPathRewriter extends AbstractStatementMocker
{
	public XPathRewriter(EvaluationContext context)
	{
		super(context);
	}

	@Override
	protected Request buildStatement(EvaluationContext context, NestedQueryContext parentContext)
			throws Exception
	{
		return null;
	}

	protected static boolean matchesKey(DomainName domain)
	{
		return SchemaTypeUtils.isXBaseTable(
				domain.getSchema(), domain.getTable(), domain.getName());
	}

	protected static Operand2 substitute(Operand2 expression,
			Hashtable<Expression, Expression> aliasMap)
	{
		// An alias mapping takes priority over every structural rule below, so a mapped function
		// call is replaced whole rather than rebuilt.
		if (expression instanceof Expression && aliasMap.containsKey(expression))
		{
			return aliasMap.get((Expression) expression);
		}
		else if (expression instanceof ColumnRef || expression instanceof SubquerySelect)
		{
			return expression;
		}
		else if (expression instanceof FunctionCall)
		{
			FunctionCall functionCall = (FunctionCall) expression;
			ColumnList expressions = new ColumnList();
			// Arguments are rewritten depth first; the call itself is rebuilt rather than edited,
			// so the input tree is left unchanged.
			for (Operand2 operand : functionCall.getArguments())
			{
				expressions.add(substitute(operand, aliasMap));
			}
			// ReferenceColumn is tested before the plain FunctionCall case so that its alias flag,
			// extra options and label survive the rebuild.
			if (functionCall instanceof ReferenceColumn)
			{
				return new ReferenceColumn(functionCall.getLocalName(),
						functionCall.getNamespace(),
						expressions, functionCall.hasAlias(),
						functionCall.getExtraOptions(), ((ReferenceColumn) functionCall).getLabel());
			}
			else
			{
				// A plain call is rebuilt from name, namespace and arguments alone.
				return new FunctionCall(
						functionCall.getLocalName(),
						functionCall.getNamespace(),
						expressions);
			}
		}
		else if (expression instanceof BinaryCondition)
		{
			BinaryCondition binaryCondition = (BinaryCondition) expression;
			Operand2 lhs = substitute(binaryCondition.getLeft(), aliasMap);
			Operand2 rhs = substitute(binaryCondition.getRight(), aliasMap);
			return new BinaryCondition(lhs, binaryCondition.getOperator(), rhs);
		}
		else if (expression instanceof BinaryNode)
		{
			BinaryNode binaryNode = (BinaryNode) expression;
			Operand2 lhs = substitute(binaryNode.getLeft(), aliasMap);
			Operand2 rhs = substitute(binaryNode.getRight(), aliasMap);
			return new BinaryNode(lhs, binaryNode.getOperator(), rhs);
		}
		else if (expression instanceof SqlNot)
		{
			Operand2 expr = substitute(((SqlNot) expression).getDelegate(), aliasMap);
			return new SqlNot(expr);
		}
		else if (expression instanceof ListExpr)
		{
			ListExpr listExpr = (ListExpr) expression;
			// The new array keeps the original length and order, one rewritten operand per item.
			Operand2[] list = new Operand2[listExpr.getItems().length];
			int i = 0;
			for (Operand2 operand : listExpr.getItems())
			{
				Operand2 newOperand = substitute(operand, aliasMap);
				list[i++] = newOperand;
			}
			return new ListExpr(list);
		}
		else
		{
			// Any other node kind is passed through unchanged.
			return expression;
		}
	}

	/**
	 * Structural equality used to detect repeated select items: names compare case-insensitively,
	 * and nodes of different kinds never match.
	 */
	private static boolean sameType(Operand2 a, Operand2 a2)
	{
		if (a instanceof ColumnExpr && a2 instanceof ColumnExpr)
		{
			return StringUtil3.equalsIgnoreCase(((ColumnExpr) a).getLocalName(), ((ColumnExpr) a2).getLocalName());
		}
		else if (a instanceof FunctionCall && a2 instanceof FunctionCall)
		{
			FunctionCall f1 = (FunctionCall) a;
			FunctionCall f2 = (FunctionCall) a2;
			if (!StringUtil3.equalsIgnoreCase(f1.getLocalName(), f2.getLocalName()))
			{
				return false;
			}
			ColumnList<Operand2> f1Args = f1.getArguments();
			ColumnList<Operand2> f2Args = f2.getArguments();
			// Calls with the same name but a different argument count are treated as different.
			if (f1Args.size() != f2Args.size())
			{
				return false;
			}
			for (int i = 0; i < f1Args.size(); i++)
			{
				if (!sameType(f1Args.get(i), f2Args.get(i)))
				{
					return false;
				}
			}
			return true;
		}
		else if (a instanceof ExpressionNode && a2 instanceof ExpressionNode)
		{
			// Expression nodes compare by their owner types, not by their own content.
			return sameType(((ExpressionNode) a).getOwnerType(), ((ExpressionNode) a2).getOwnerType());
		}
		else if (a instanceof ColumnRef && a2 instanceof ColumnRef)
		{
			ColumnRef cr = (ColumnRef) a;
			ColumnRef cr2 = (ColumnRef) a2;
			// Labelled references compare by length, label and raw value; unlabelled ones compare
			// by literal value type and value.
			if (cr.hasLabel() && cr2.hasLabel())
			{
				if (cr.getLength() != cr2.getLength())
				{
					return false;
				}
				if (!StringUtil3.equalsIgnoreCase(cr.getLabel(), cr2.getLabel()))
				{
					return false;
				}
				//Check raw types
				return (cr.getRaw() == null && cr2.getRaw() == null) || cr.getRaw().equals(cr2.getRaw());
			}
			else
			{
				StringLiteral l = cr.getValue();
				StringLiteral l2 = cr2.getValue();
				return l.getValueType() == l2.getValueType() &&
						((l.getValue() == null && l2.getValue() == null) ||
								(l.getValue() != null && l.getValue().equals(l2.getValue())));
			}
		}
		else if (a instanceof BinaryCondition && a2 instanceof BinaryCondition)
		{
			// The operator must match exactly and both sides must match in order, so a = b and b =
			// a count as different.
			return ((BinaryCondition) a).getOperator() == ((BinaryCondition) a2).getOperator()
					&& sameType(((BinaryCondition) a).getLeft(), ((BinaryCondition) a2).getLeft())
					&& sameType(((BinaryCondition) a).getRight(), ((BinaryCondition) a2).getRight());
		}
		else if (a instanceof BinaryNode && a2 instanceof BinaryNode)
		{
			return ((BinaryNode) a).getOperator() == ((BinaryNode) a2).getOperator()
					&& sameType(((BinaryNode) a).getLeft(), ((BinaryNode) a2).getLeft())
					&& sameType(((BinaryNode) a).getRight(), ((BinaryNode) a2).getRight());
		}
		else if (a instanceof SqlNot && a2 instanceof SqlNot)
		{
			SqlNot not = (SqlNot) a;
			SqlNot not2 = (SqlNot) a2;
			return sameType(not.getDelegate(), not2.getDelegate());
		}
		else if (a instanceof ListExpr && a2 instanceof ListExpr)
		{
			ListExpr listExpr = (ListExpr) a;
			ListExpr listExpr2 = (ListExpr) a2;
			if (listExpr.getItems().length != listExpr2.getItems().length)
			{
				return false;
			}
			for (int i = 0; i < listExpr.getItems().length; i++)
			{
				if (!sameType(listExpr.getItems()[i], listExpr2.getItems()[i]))
				{
					return false;
				}
			}
			return true;
		}
		else
		{
			// Unmatched or mixed kinds fall back to false, so an unknown node is never merged with
			// another.
			return false;
		}
	}

	/**
	 * Returns a copy carrying a fresh generated alias, so it can be added to the select list
	 * without clashing with existing names.
	 */
	private static Expression copyRenamed(Expression expr)
	{
		String alias = uniqueAlias("HPC0123456789");
		if (expr instanceof ReferenceColumn)
		{
			return new ReferenceColumn(expr.getLocalName(), alias,
					(ColumnList<Expression>) ((FunctionCall) expr).getArguments().clone(), true,
					((ReferenceColumn) expr).getExtraOptions(), ((ReferenceColumn) expr).getLabel());
		}
		else if (expr instanceof FunctionCall)
		{
			return new FunctionCall(expr.getLocalName(), alias,
					(ColumnList<Expression>) ((FunctionCall) expr).getArguments().clone(), true,
					((FunctionCall) expr).getExtraOptions());
		}
		else if (expr instanceof ColumnExpr)
		{
			return new ColumnExpr(expr.getSourceNode(), expr.getLocalName(),
					alias, expr.getParentType(), true);
		}
		else
		{
			// Other kinds are cloned and keep their existing alias.
			return (Expression) expr.clone();
		}
	}

	/**
	 * Returns the first entry in the unnested list that matches, or null; list order therefore
	 * decides which alias wins.
	 */
	private static Expression findMatch(Expression expr, ColumnList<Expression> unnested)
	{
		for (Expression c : unnested)
		{
			// An entry whose alias equals the expression's name counts as a match, except when
			// both are function calls; those must match structurally.
			if (StringUtil3.equalsIgnoreCase(c.getNamespace(), expr.getLocalName())
					&& !((c instanceof FunctionCall && expr instanceof FunctionCall)))
			{
				return c;
			}
			if (sameType(c, expr))
			{
				return c;
			}
		}
		return null;
	}

	/**
	 * Returns false when the item cannot be rewritten, and the caller then gives up on the whole
	 * select list.
	 */
	static boolean processSelectItem(NestedQueryContext parentContext, EvaluationContext context,
			Expression expr, boolean processAliasOnly, Hashtable<String, String> udfMap,
			DomainName domainName, ColumnList<Expression> select, ColumnList<Expression> unnested,
			boolean hasStar, ColumnList<Expression> subqueryOutput) throws Exception
	{
		boolean isColumn = true;
		Expression replace = null;
		// Function calls are evaluated first to decide whether they yield a plain column and
		// whether they are user defined.
		if (expr instanceof FunctionCall)
		{
			FunctionCall functionCall = (FunctionCall) expr;
			ValueResult fcally = evaluateWith(functionCall, context);
			if (fcally == null)
			{
				return false;
			}
			isColumn = fcally.isColumn();
			if (fcally.isUserDefined())
			{
				// With processAliasOnly set, a user-defined call goes to the subquery output
				// instead of the select list.
				boolean addToSubquery = processAliasOnly;
				if (udfMap != null)
				{
					//UDF Functions only substitute column arguments
					if (!isColumn)
					{
						return false;
					}
					//Only substitute our supported UDF functions
					String fname = fcally.getName().toUpperCase();
					if (!udfMap.containsKey(fname))
					{
						return false;
					}
					fname = udfMap.get(fname);
					String alias = uniqueAlias("HPC0123456789");
					ColumnExpr ref = new ColumnExpr(domainName,
							functionCall.getNamespace(), alias, null, false);
					ColumnList<Expression> expressions = new ColumnList<Expression>();
					expressions.add(ref);
					replace = new FunctionCall(fname, functionCall.getNamespace(), expressions);
					addToSubquery = true;
					// The call now has its replacement, so it must also be copied into the select
					// list below.
					processAliasOnly = false;
				}
				if (addToSubquery && subqueryOutput != null)
				{
					subqueryOutput.add(functionCall);
				}
			}
			else if (!isColumn)
			{
				// A call that is not a column and has no arguments cannot be unnested.
				if (functionCall.getArguments().size() == 0)
				{
					return false;
				}
				// Analyses the item in a local context over a copy of the domain, so the caller's
				// context and select list stay unchanged until analysis succeeds.
				SelectSource localSelectSource = new SelectSource(null);
				String tableAlias = domainName.getAlias();
				DomainName newDomain = DomainName.builder(domainName.getName())
						.schema(domainName.getSchema())
						.table(domainName.getTable())
						.alias(tableAlias).build();
				localSelectSource.setRoot(newDomain);
				ColumnList<Expression> selectColumn = new ColumnList<Expression>();
				selectColumn.addAll(select);
				selectColumn.add(expr);
				localSelectSource.attachEntries(selectColumn);
				EvaluationContext localContext = new EvaluationContext(localSelectSource, context.getProperties(),
						context.getSettings(), context.getSqlContext());
				localContext.addClause((Object) expr, QueryClauseType.SelectListItem);
				NestedExpressionFactory nestedFactory = new NestedExpressionFactory(
						localContext, tableAlias);
				NameFilterScope nestedAnalysis = (NameFilterScope) nestedFactory.analyze(parentContext);
				//We have a nested query
				if (nestedAnalysis == null)
				{
					return false;
				}
				else
				{
					//Copy over the first item that is not a star column
					for (Expression e : nestedAnalysis.getSelectItems())
					{
						if (!(e instanceof LiteralExpression))
						{
							select.add(e);
							break;
						}
					}
					unnested.addAll(nestedAnalysis.getColumnSet());
					// subqueryOutput is used here without a null check, so callers reaching this
					// branch must pass a list.
					subqueryOutput.addAll(nestedAnalysis.getColumnSet());
					return true;
				}
			}
		}
		//Always keep track of unnested columns
		if (isColumn && unnested != null)
		{
			unnested.add(expr);
		}
		//Copy the select item to the select list
		if (!processAliasOnly)
		{
			//Replace column refs with table names when present
			//Star columns are not copied for domain replacement
			if (replace == null)
			{
				// A star item becomes a literal for the domain itself.
				if (StringUtil3.equalsIgnoreCase(expr.getNamespace(), "*"))
				{
					replace = new LiteralExpression(domainName);
				}
				else
				{
					// When the list already has a star, plain columns are not copied, since the
					// star covers them.
					replace = hasStar ? null : new ColumnExpr(domainName, expr.getNamespace());
				}
			}
			if (replace != null)
			{
				select.add(replace);
			}
		}
		return true;
	}

	/**
	 * Applies processSelectItem to every column and stops at the first item that fails; select and
	 * unnested may then hold a partial result.
	 */
	protected static boolean processSelectList(NestedQueryContext parentContext,
			EvaluationContext writerContext, ColumnList<Expression> columns,
			DomainName domainName, ColumnList<Expression> select,
			ColumnList<Expression> unnested,
			Hashtable<String, String> udfMap,
			ColumnList<Expression> subquery) throws Exception
	{
		boolean hasStar = false;
		List lst = writerContext.getClause(QueryClauseType.SelectListItem);
		// A star anywhere in the list changes how every later column is copied, so it is found
		// before the main loop.
		for (Expression e : columns)
		{
			if (StringUtil3.equalsIgnoreCase(e.getLocalName(), "*"))
			{
				hasStar = true;
				break;
			}
		}
		for (Expression expr : columns)
		{
			boolean isColumn = true;
			if (lst != null)
			{
				for (Object o : lst)
				{
					// Identity comparison: items already registered as select-list clauses are
					// processed without being tracked as unnested.
					if (o == expr)
					{
						isColumn = false;
						break;
					}
				}
			}
			boolean ok = processSelectItem(parentContext, writerContext, expr, false,
					udfMap, domainName, select, isColumn ? unnested : null, hasStar, subquery);
			if (!ok)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Maps each column to a plain column reference by alias; columns left without an alias are
	 * omitted from the map.
	 */
	protected static Hashtable<Expression, Expression> buildAliasMap(
			NestedQueryContext parentContext, EvaluationContext writerContext,
			ColumnList<Expression> columns,
			DomainName domainName, ColumnList<Expression> select,
			ColumnList<Expression> unnested, Hashtable<String, String> udfMap,
			ColumnList<Expression> subquery
	) throws Exception
	{
		//Compute mapping to new aliases
		boolean hasStar = false;
		for (Expression c : unnested)
		{
			if (StringUtil3.equalsIgnoreCase(c.getLocalName(), "*"))
			{
				hasStar = true;
				break;
			}
		}
		// set[j] = i + 1 marks column j as a duplicate of an earlier column i; 0 means no earlier
		// duplicate. If several earlier columns match, the one checked last wins. Example: for
		// columns A, B, A, set is {0, 0, 1}.
		int[] set = new int[columns.size()];
		for (int i = 0; i < columns.size(); i++)
		{
			for (int i2 = i + 1; i2 < columns.size(); i2++)
			{
				if (sameType(columns.get(i), columns.get(i2)))
				{
					set[i2] = i + 1;
				}
			}
		}
		String[] aliases = new String[columns.size()];
		for (int i = 0; i < columns.size(); i++)
		{
			Expression expr = columns.get(i);
			String alias = null;
			if (set[i] > 0)
			{
				// A duplicate reuses the alias already chosen for its first occurrence, so both
				// map to the same column.
				alias = aliases[set[i] - 1];
			}
			else
			{
				//Check if any columns match this column directly
				Expression c = findMatch(expr, unnested);
				if (c == null)
				{
					//Copy column to the select (the column may be under an expression)
					if (hasStar && !(expr instanceof FunctionCall))
					{
						alias = null;
					}
					else
					{
						expr = copyRenamed(expr);
						alias = expr.getNamespace();
						// The renamed copy is added in alias-only mode; its return value is
						// ignored here.
						processSelectItem(parentContext, writerContext, expr, true, udfMap,
								domainName, select, unnested, hasStar, subquery);
					}
				}
				else
				{
					//The exposed name of the column is the simple selected name
					alias = c.getNamespace();
				}
			}
			aliases[i] = alias;
		}
		//Compute map
		Hashtable<Expression, Expression> map = new Hashtable<Expression, Expression>();
		for (int i = 0; i < columns.size(); i++)
		{
			String aliasName = aliases[i];
			if (aliasName != null)
			{
				map.put(columns.get(i), new ColumnExpr(null, aliasName, aliasName, null, false));
			}
		}
		return map;
	}
}
