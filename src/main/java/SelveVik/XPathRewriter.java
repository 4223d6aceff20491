/*
 * Rewrites query select lists so that expressions can be moved into a subquery. buildAliasMap
 * gives duplicate expressions one shared alias, reuses aliases already present in the unnested
 * list through findMatch and sameType, and otherwise adds a renamed copy via copyRenamed and
 * processSelectItem. It returns a map from original expressions to alias column references.
 * substitute then rebuilds expression trees using that map. processSelectList feeds every column
 * through processSelectItem, which adds entries to the shared select, unnested and subquery lists
 * passed in by the caller.
 */
package SelveVik;

import java.util.Hashtable;
import java.util.List;

public class XPathRewriter extends AbstractStatementMocker
{
	public XPathRewriter(ClausePlacer context)
	{
		super(context);
	}

	@Override
	protected BoundedRowSet buildStatement(ClausePlacer context, SchemaSource parentContext)
			throws Exception
	{
		// Always yields null in this class.
		return null;
	}

	/**
	 * Asks SchemaTypeUtils about the source's schema, table and name together.
	 */
	protected static boolean matchesKey(TableSource domain)
	{
		return SchemaTypeUtils.isXBaseTable(
				domain.getSchema(), domain.getTable(), domain.getName());
	}

	/**
	 * Returns the mapped node for any named node that is a key, before looking inside it, so a
	 * mapped function call is replaced whole. Composite nodes are rebuilt with substituted
	 * children and the input tree is left unchanged; value references, source wrappers and
	 * unlisted kinds come back as they are.
	 */
	protected static AbstractNode substitute(AbstractNode expression,
			Hashtable<NamedTypeBase, NamedTypeBase> aliasMap)
	{
		if (expression instanceof NamedTypeBase && aliasMap.containsKey(expression))
		{
			return aliasMap.get((NamedTypeBase) expression);
		}
		else if (expression instanceof NamedValueRef || expression instanceof SourceWrapper)
		{
			return expression;
		}
		else if (expression instanceof FunctionCallExpr)
		{
			FunctionCallExpr functionCall = (FunctionCallExpr) expression;
			CloneableList<AbstractNode> expressions = new CloneableList<AbstractNode>();
			for (AbstractNode operand : functionCall.getArguments())
			{
				expressions.add(substitute(operand, aliasMap));
			}
			// LabelledSearch is tested before the plain FunctionCallExpr case so that its alias flag,
			// extra options and label survive the rebuild.
			if (functionCall instanceof LabelledSearch)
			{
				return new LabelledSearch(functionCall.getLocalName(),
						functionCall.getNamespace(),
						expressions, functionCall.hasAlias(),
						functionCall.getExtraOptions(), ((LabelledSearch) functionCall).getLabel());
			}
			else
			{
				// Plain function calls are rebuilt from only their local name, namespace and new
				// arguments.
				return new FunctionCallExpr(
						functionCall.getLocalName(),
						functionCall.getNamespace(),
						expressions);
			}
		}
		else if (expression instanceof AndCondition)
		{
			AndCondition binaryCondition = (AndCondition) expression;
			AbstractNode lhs = substitute(binaryCondition.getLeft(), aliasMap);
			AbstractNode rhs = substitute(binaryCondition.getRight(), aliasMap);
			return new AndCondition(lhs, binaryCondition.getOperator(), rhs);
		}
		else if (expression instanceof ComparisonCondition)
		{
			ComparisonCondition binaryNode = (ComparisonCondition) expression;
			AbstractNode lhs = substitute(binaryNode.getLeft(), aliasMap);
			AbstractNode rhs = substitute(binaryNode.getRight(), aliasMap);
			return new ComparisonCondition(lhs, binaryNode.getOperator(), rhs);
		}
		else if (expression instanceof BooleanExpressionWrapper)
		{
			AbstractNode expr = substitute(((BooleanExpressionWrapper) expression).getDelegate(), aliasMap);
			return new BooleanExpressionWrapper(expr);
		}
		else if (expression instanceof NodeSequence)
		{
			NodeSequence listExpr = (NodeSequence) expression;
			// Sized to the original sequence so that operand order and count are kept.
			AbstractNode[] list = new AbstractNode[listExpr.getNodes().length];
			int i = 0;
			for (AbstractNode operand : listExpr.getNodes())
			{
				AbstractNode newOperand = substitute(operand, aliasMap);
				list[i++] = newOperand;
			}
			return new NodeSequence(list);
		}
		else
		{
			return expression;
		}
	}

	/**
	 * Structural equality test used for finding duplicates: names compare case-insensitively,
	 * operators and operands must match recursively, and any pair of kinds not listed, including a
	 * mixed pair, is unequal.
	 */
	private static boolean sameType(AbstractNode a, AbstractNode a2)
	{
		if (a instanceof NamedColumn && a2 instanceof NamedColumn)
		{
			return StringUtil.equalsIgnoreCase(((NamedColumn) a).getLocalName(), ((NamedColumn) a2).getLocalName());
		}
		else if (a instanceof FunctionCallExpr && a2 instanceof FunctionCallExpr)
		{
			FunctionCallExpr f1 = (FunctionCallExpr) a;
			FunctionCallExpr f2 = (FunctionCallExpr) a2;
			if (!StringUtil.equalsIgnoreCase(f1.getLocalName(), f2.getLocalName()))
			{
				return false;
			}
			CloneableList<AbstractNode> f1Args = f1.getArguments();
			CloneableList<AbstractNode> f2Args = f2.getArguments();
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
		else if (a instanceof ExpressionWrapper && a2 instanceof ExpressionWrapper)
		{
			return sameType(((ExpressionWrapper) a).getOwnerType(), ((ExpressionWrapper) a2).getOwnerType());
		}
		else if (a instanceof NamedValueRef && a2 instanceof NamedValueRef)
		{
			NamedValueRef cr = (NamedValueRef) a;
			NamedValueRef cr2 = (NamedValueRef) a2;
			// When both references carry labels, length, label and raw value decide the result;
			// otherwise the value type and the value itself (null equal only to null) decide it.
			if (cr.hasLabel() && cr2.hasLabel())
			{
				if (cr.getLength() != cr2.getLength())
				{
					return false;
				}
				if (!StringUtil.equalsIgnoreCase(cr.getLabel(), cr2.getLabel()))
				{
					return false;
				}
				//Check raw types
				return cr.getRaw() == null ? cr2.getRaw() == null : cr.getRaw().equals(cr2.getRaw());
			}
			else
			{
				TypedValue l = cr.getValue();
				TypedValue l2 = cr2.getValue();
				return l.getValueType() == l2.getValueType() &&
						((l.getValue() == null && l2.getValue() == null) ||
								(l.getValue() != null && l.getValue().equals(l2.getValue())));
			}
		}
		else if (a instanceof AndCondition && a2 instanceof AndCondition)
		{
			return ((AndCondition) a).getOperator() == ((AndCondition) a2).getOperator()
					&& sameType(((AndCondition) a).getLeft(), ((AndCondition) a2).getLeft())
					&& sameType(((AndCondition) a).getRight(), ((AndCondition) a2).getRight());
		}
		else if (a instanceof ComparisonCondition && a2 instanceof ComparisonCondition)
		{
			return ((ComparisonCondition) a).getOperator() == ((ComparisonCondition) a2).getOperator()
					&& sameType(((ComparisonCondition) a).getLeft(), ((ComparisonCondition) a2).getLeft())
					&& sameType(((ComparisonCondition) a).getRight(), ((ComparisonCondition) a2).getRight());
		}
		else if (a instanceof BooleanExpressionWrapper && a2 instanceof BooleanExpressionWrapper)
		{
			BooleanExpressionWrapper not = (BooleanExpressionWrapper) a;
			BooleanExpressionWrapper not2 = (BooleanExpressionWrapper) a2;
			return sameType(not.getDelegate(), not2.getDelegate());
		}
		else if (a instanceof NodeSequence && a2 instanceof NodeSequence)
		{
			NodeSequence listExpr = (NodeSequence) a;
			NodeSequence listExpr2 = (NodeSequence) a2;
			if (listExpr.getNodes().length != listExpr2.getNodes().length)
			{
				return false;
			}
			for (int i = 0; i < listExpr.getNodes().length; i++)
			{
				if (!sameType(listExpr.getNodes()[i], listExpr2.getNodes()[i]))
				{
					return false;
				}
			}
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Builds a copy whose namespace is a fresh unique alias and whose alias flag is true; the
	 * argument list is cloned so that later edits to the copy's list leave the original alone.
	 * Other named kinds are plain clones that keep their existing alias.
	 */
	private static NamedTypeBase copyRenamed(NamedTypeBase expr)
	{
		String alias = uniqueAlias("HPC0123456789");
		if (expr instanceof LabelledSearch)
		{
			return new LabelledSearch(expr.getLocalName(), alias,
					(CloneableList<AbstractNode>) ((FunctionCallExpr) expr).getArguments().clone(), true,
					((LabelledSearch) expr).getExtraOptions(), ((LabelledSearch) expr).getLabel());
		}
		else if (expr instanceof FunctionCallExpr)
		{
			return new FunctionCallExpr(expr.getLocalName(), alias,
					(CloneableList<AbstractNode>) ((FunctionCallExpr) expr).getArguments().clone(), true,
					((FunctionCallExpr) expr).getExtraOptions());
		}
		else if (expr instanceof NamedColumn)
		{
			return new NamedColumn(expr.getSourceNode(), expr.getLocalName(),
					alias, expr.getParentType(), true);
		}
		else
		{
			return (NamedTypeBase) expr.clone();
		}
	}

	/**
	 * Returns the first unnested entry whose namespace equals the expression's local name (skipped
	 * when both are function calls) or which sameType judges equal, so list order decides which
	 * match wins.
	 */
	private static NamedTypeBase findMatch(NamedTypeBase expr, CloneableList<NamedTypeBase> unnested)
	{
		for (NamedTypeBase c : unnested)
		{
			if (StringUtil.equalsIgnoreCase(c.getNamespace(), expr.getLocalName())
					&& !((c instanceof FunctionCallExpr && expr instanceof FunctionCallExpr)))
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
	 * Handles one select item and reports false when it cannot be rewritten. Unresolved functions
	 * fail, server-side functions are not treated as columns, and an unavailable server-side call
	 * is expanded through a nested analysis. With processAliasOnly set, the item is only tracked
	 * and the select list is left alone.
	 */
	static boolean processSelectItem(SchemaSource parentContext, ClausePlacer context,
			NamedTypeBase expr, boolean processAliasOnly, Hashtable<String, String> udfMap,
			TableSource domainName, CloneableList<NamedTypeBase> select, CloneableList<NamedTypeBase> unnested,
			boolean hasStar, CloneableList<NamedTypeBase> subqueryOutput) throws Exception
	{
		boolean isColumn = true;
		NamedTypeBase replace = null;
		if (expr instanceof FunctionCallExpr)
		{
			FunctionCallExpr functionCall = (FunctionCallExpr) expr;
			Routine fcally = evaluateWith(functionCall, context);
			if (fcally == null)
			{
				return false;
			}
			isColumn = !fcally.isServerSide();
			if (fcally.isAvailable())
			{
				boolean addToSubquery = processAliasOnly;
				// In UDF mode a supported call is replaced by the mapped function applied to a
				// single column reference on the domain carrying the call's namespace, and that
				// replacement is forced into the select list.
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
					NamedColumn ref = new NamedColumn(domainName,
							functionCall.getNamespace(), alias, null, false);
					CloneableList<AbstractNode> expressions = new CloneableList<AbstractNode>();
					expressions.add(ref);
					replace = new FunctionCallExpr(fname, functionCall.getNamespace(), expressions);
					addToSubquery = true;
					processAliasOnly = false;
				}
				if (addToSubquery && subqueryOutput != null)
				{
					subqueryOutput.add(functionCall);
				}
			}
			else if (!isColumn)
			{
				// A server-side call with no arguments cannot be expanded and fails.
				if (functionCall.getArguments().size() == 0)
				{
					return false;
				}
				// Builds a one-table query over a copy of the domain, listing the current select
				// items plus this call, and analyzes it as a nested query.
				SelectQuery localSelectSource = new SelectQuery(null);
				String tableAlias = domainName.getAlias();
				TableSource newDomain = TableSource.builder(domainName.getName())
						.setSchema(domainName.getSchema())
						.setTable(domainName.getTable())
						.setAlias(tableAlias).build();
				localSelectSource.setRoot(newDomain);
				CloneableList<NamedTypeBase> selectColumn = new CloneableList<NamedTypeBase>();
				selectColumn.addAll(select);
				selectColumn.add(expr);
				localSelectSource.attachEntries(selectColumn);
				ClausePlacer localContext = new ClausePlacer(localSelectSource, context.getProperties(),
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
					for (NamedTypeBase e : nestedAnalysis.getSelectItems())
					{
						if (!(e instanceof NotNullCriteria))
						{
							select.add(e);
							break;
						}
					}
					unnested.addAll(nestedAnalysis.getColumnSet());
					// Unlike the earlier branch, subqueryOutput is used here without a null check,
					// so callers must supply a list whenever this path can run.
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
				// A "*" namespace becomes a star marker for the domain; when the list has a star,
				// other plain columns are not added because the star already covers them.
				if (StringUtil.equalsIgnoreCase(expr.getNamespace(), "*"))
				{
					replace = new NotNullCriteria(domainName);
				}
				else
				{
					replace = hasStar ? null : new NamedColumn(domainName, expr.getNamespace());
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
	 * Detects a star among the columns first, so that processSelectItem can skip plain columns it
	 * covers. Items present, by identity, in the writer's SelectListItem clause are not tracked as
	 * unnested. Processing stops at the first failure, leaving earlier additions in place.
	 */
	protected static boolean processSelectList(SchemaSource parentContext,
			ClausePlacer writerContext, CloneableList<NamedTypeBase> columns,
			TableSource domainName, CloneableList<NamedTypeBase> select,
			CloneableList<NamedTypeBase> unnested,
			Hashtable<String, String> udfMap,
			CloneableList<NamedTypeBase> subquery) throws Exception
	{
		boolean hasStar = false;
		List lst = writerContext.getClause(QueryClauseType.SelectListItem);
		for (NamedTypeBase e : columns)
		{
			if (StringUtil.equalsIgnoreCase(e.getLocalName(), "*"))
			{
				hasStar = true;
				break;
			}
		}
		for (NamedTypeBase expr : columns)
		{
			boolean isColumn = true;
			if (lst != null)
			{
				for (Object o : lst)
				{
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

	protected static Hashtable<NamedTypeBase, NamedTypeBase> buildAliasMap(
			SchemaSource parentContext, ClausePlacer writerContext,
			CloneableList<NamedTypeBase> columns,
			TableSource domainName, CloneableList<NamedTypeBase> select,
			CloneableList<NamedTypeBase> unnested, Hashtable<String, String> udfMap,
			CloneableList<NamedTypeBase> subquery
	) throws Exception
	{
		//Compute mapping to new aliases
		boolean hasStar = false;
		// The star check here looks at the unnested list, not at the columns being aliased.
		for (NamedTypeBase c : unnested)
		{
			if (StringUtil.equalsIgnoreCase(c.getLocalName(), "*"))
			{
				hasStar = true;
				break;
			}
		}
		// Records, for each later duplicate, the one-based position of an earlier equal column,
		// with zero for first occurrences. For columns [a, b, a, a], set becomes [0, 0, 1, 3]
		// because the pass from position 2 overwrites position 3.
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
			NamedTypeBase expr = columns.get(i);
			String alias = null;
			// Duplicates copy an alias already computed, since the earlier position was visited
			// first.
			if (set[i] > 0)
			{
				alias = aliases[set[i] - 1];
			}
			else
			{
				//Check if any columns match this column directly
				NamedTypeBase c = findMatch(expr, unnested);
				if (c == null)
				{
					//Copy column to the select (the column may be under an expression)
					if (hasStar && !(expr instanceof FunctionCallExpr))
					{
						alias = null;
					}
					else
					{
						expr = copyRenamed(expr);
						alias = expr.getNamespace();
						// The renamed copy is added in alias-only mode; if it cannot be
						// processed, the column is left without an alias.
						if (!processSelectItem(parentContext, writerContext, expr, true, udfMap,
								domainName, select, unnested, hasStar, subquery))
						{
							alias = null;
						}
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
		Hashtable<NamedTypeBase, NamedTypeBase> map = new Hashtable<NamedTypeBase, NamedTypeBase>();
		// Columns without an alias are left out, so substitute keeps them unchanged; each mapped
		// value is a column reference using the alias as both of its names.
		for (int i = 0; i < columns.size(); i++)
		{
			String aliasName = aliases[i];
			if (aliasName != null)
			{
				map.put(columns.get(i), new NamedColumn(null, aliasName, aliasName, null, false));
			}
		}
		return map;
	}
}
