/*
 * Rewrites IS [NOT] DISTINCT FROM into trees built only from ordinary comparisons, IS NULL tests
 * and AND/OR nodes. rewriteCondition walks AND nodes and comparisons, sends each distinct-from
 * comparison to replaceDistinctFrom or replaceNotDistinctFrom, and feeds the result back into
 * itself. rewriteExpression wraps the same kind of tree in a CASE call. The build methods first
 * let buildMixedComparison handle row lists and subqueries: row lists are expanded element by
 * element through buildComparison, and a row list against a subquery becomes an EXISTS over a
 * re-aliased nested query. A null from buildMixedComparison means the scalar formulas apply.
 */
package SelveVik;

/**
 * <p>
 * This class extends from StatementRewriter to provide a transformer
 * that rewrites the DISTINCT FROM operators.
 * </p>
 * <ul>
 * 	<li> Replace IS DISTINCT operator: <i>x IS DISTINCT FROM y</i> =>  </li>
 * 	<ul>
 * 		<li> <i>(x &lt;&gt; y OR (x IS NULL OR y IS NULL)) AND NOT(x IS NULL AND y IS NULL)</i> </li>
 * 	</ul> 
 * 	<li> Replace IS NOT DISTINCT operator: <i>x IS NOT DISTINCT FROM y</i> => </li>
 * 	<ul>
 * 		<li> <i>NOT(x &lt;&gt; y OR (x IS NULL OR y IS NULL)) OR (x IS NULL AND y IS NULL)</i> </li>
 * 	</ul>
 * </ul>
 */
public class DistinctFromRewriter extends StatementRewriter
{
	 
		/**
		 * An EqualityCondition becomes a CASE call whose argument list is a null first slot, the
		 * distinct-from tree, then the empty and the any value refs. A negated node gets the NOT
		 * DISTINCT tree. The node's namespace becomes the call's label only when isRequired() is
		 * true; otherwise the unlabelled constructor is used. Any other node goes to the base
		 * rewriter.
		 */
		@Override
		protected NamedTypeBase rewriteExpression(NamedTypeBase source) throws Exception
		{
			if (source instanceof EqualityCondition)
			{
				EqualityCondition c = (EqualityCondition)source;
				AbstractNode left = c.getLeft();
				AbstractNode right = c.getRight();
				AbstractUpdateCommand condition;
				if (c.isNegated())
					condition = buildNotDistinctFrom(left, right);
				else
					condition = buildDistinctFrom(left, right);
				
				CloneableList args = new CloneableList();
				args.add(null);
				args.add(condition);
				args.add(NamedValueRef.getEmptyInstance());
				args.add(NamedValueRef.getAnyInstance());
				
				String label = c.getNamespace();
				if (c.isRequired())
					return new FunctionCallExpr("CASE", label, args);
				else
					return new FunctionCallExpr("CASE", args);
			}
			return super.rewriteExpression(source);
			
		}	
		
		/**
		 * For an AND node both operands are rewritten, and the original node is returned when
		 * neither changed, so untouched trees keep their identity. A side that rewrites to null is
		 * dropped and the other stands alone: (a AND b) with b removed yields just a, and both
		 * removed yields null. A distinct-from comparison is replaced and then passed through
		 * rewriteCondition again, so its new operands are rewritten too. Any other comparison is
		 * rebuilt only when an operand changed, and it disappears (null) if either operand
		 * rewrites to null.
		 */
		@Override
		protected AbstractUpdateCommand rewriteCondition(AbstractUpdateCommand source) throws Exception
		{
			if (source instanceof AndCondition)
			{
				AndCondition ac = (AndCondition)source;
				AbstractNode left = rewriteOperand(ac.getLeft());
				AbstractNode right = rewriteOperand(ac.getRight());
				if (left == ac.getLeft() && right == ac.getRight())
					return ac;
				if (left != null && right != null)
					return new AndCondition(
						left,
						ac.getOperator(),
						right);
				else if (left != null)
					return (AbstractUpdateCommand)left;
				else if (right != null)
					return (AbstractUpdateCommand)right;
				else
					return null;
			}
			else if (source instanceof ComparisonCondition)
			{
				ComparisonCondition cc = (ComparisonCondition)source;
				if (cc.getCompareOp() == CompareOp.DISTINCT_FROM)
					return rewriteCondition(replaceDistinctFrom(cc));
				else if (cc.getCompareOp() == CompareOp.NOT_DISTINCT_FROM)
					return rewriteCondition(replaceNotDistinctFrom(cc));
				else
				{
					AbstractNode left = rewriteOperand(cc.getLeft());
					AbstractNode right = rewriteOperand(cc.getRight());
					if (left == cc.getLeft() && right == cc.getRight())
						return cc;
					if (left != null && right != null)
						return new ComparisonCondition(
							left,
							cc.getCompareOp(),
							right);
					else
						return null;
				}
			}
			else
				return super.rewriteCondition(source);
		}


		/**
		 * Guards that only a DISTINCT_FROM comparison reaches here before its two operands are
		 * expanded.
		 */
		private AbstractUpdateCommand replaceDistinctFrom(ComparisonCondition original) throws Exception
		{
			if (original.getCompareOp() != CompareOp.DISTINCT_FROM)
				SqlExceptions.fail("Incorrect criteria supplied to function 'replaceDistinctFrom'.");
				
			return buildDistinctFrom(original.getLeft(), original.getRight());		
		}
		

		/**
		 * Row lists and subqueries are handled by buildMixedComparison. For two scalars, a NULL
		 * literal on either side reduces the test to IS NOT NULL on the other side, so x IS
		 * DISTINCT FROM NULL becomes x IS NOT NULL. Otherwise the full formula is built, with the
		 * BooleanExpressionWrapper standing where the class comment writes NOT(x IS NULL AND y IS
		 * NULL).
		 */
		private AbstractUpdateCommand buildDistinctFrom(AbstractNode left, AbstractNode right) throws Exception
		{
			AbstractUpdateCommand comparison = buildMixedComparison(left, right, false);
			if (comparison != null)
				return comparison;
			if (isNullLiteral(right))
				return new ComparisonCondition(left, CompareOp.IS_NOT, NamedValueRef.getNullInstance());
			else if (isNullLiteral(left))
				return new ComparisonCondition(right, CompareOp.IS_NOT, NamedValueRef.getNullInstance());
			else
			{
				// (x <> y OR (x IS NULL OR y IS NULL)) AND NOT(x IS NULL AND y IS NULL)
				// Replacement Statement:
				ComparisonCondition leftIsNull = new ComparisonCondition((AbstractNode)left.clone(), CompareOp.IS, NamedValueRef.getNullInstance());
				// The null tests use clones, while the inequality uses the original nodes, so no
				// node appears twice in the tree. leftIsNull and rightIsNull are still each shared
				// between the OR and AND branches below.
				ComparisonCondition rightIsNull = new ComparisonCondition((AbstractNode)right.clone(), CompareOp.IS, NamedValueRef.getNullInstance());
				ComparisonCondition notEqual = new ComparisonCondition(left, CompareOp.NOT_EQUAL, right);
				AndCondition eitherNull = new AndCondition(leftIsNull, LogicalOp.Or, rightIsNull);
				AndCondition notEqualOrEitherNull = new AndCondition(notEqual, LogicalOp.Or, eitherNull);
				AndCondition bothNull = new AndCondition(leftIsNull, LogicalOp.And, rightIsNull);
				BooleanExpressionWrapper groupedBothNull = new BooleanExpressionWrapper(bothNull);
				AndCondition replacement = new AndCondition(notEqualOrEitherNull, LogicalOp.And, groupedBothNull);
				return replacement;
			}
		}
		

		 	
		/**
		 * Same guard as replaceDistinctFrom, but for NOT_DISTINCT_FROM; normalizeNotDistinct also
		 * calls this once per subquery column.
		 */
		private AbstractUpdateCommand replaceNotDistinctFrom(ComparisonCondition original) throws Exception
		{
			if (original.getCompareOp() != CompareOp.NOT_DISTINCT_FROM)
				SqlExceptions.fail("Incorrect criteria supplied to function 'replaceNotDistinctFrom'.");

			return buildNotDistinctFrom(original.getLeft(), original.getRight());
		}
		

		/**
		 * Mirror of buildDistinctFrom. A NULL literal side gives IS NULL on the other side, so
		 * NULL IS NOT DISTINCT FROM y becomes y IS NULL. The general case reuses the same pieces:
		 * it groups (x <> y OR x IS NULL OR y IS NULL) in a BooleanExpressionWrapper and ORs that
		 * group with (x IS NULL AND y IS NULL).
		 */
		private AbstractUpdateCommand buildNotDistinctFrom(AbstractNode left, AbstractNode right) throws Exception
		{
			AbstractUpdateCommand comparison = buildMixedComparison(left, right, true);
			if (comparison != null)
				return comparison;
			if (isNullLiteral(right))
				return new ComparisonCondition(left, CompareOp.IS, NamedValueRef.getNullInstance());
			else if (isNullLiteral(left))
				return new ComparisonCondition(right, CompareOp.IS, NamedValueRef.getNullInstance());
			else
			{
				// (x = y OR (x IS NULL AND y IS NULL))
				// Replacement statement:
				ComparisonCondition leftIsNull = new ComparisonCondition((AbstractNode)left.clone(), CompareOp.IS, NamedValueRef.getNullInstance());
				ComparisonCondition rightIsNull = new ComparisonCondition((AbstractNode)right.clone(), CompareOp.IS, NamedValueRef.getNullInstance());
				ComparisonCondition notEqual = new ComparisonCondition(left, CompareOp.NOT_EQUAL, right);
				AndCondition eitherNull = new AndCondition(leftIsNull, LogicalOp.Or, rightIsNull);
				AndCondition bothNull = new AndCondition(leftIsNull, LogicalOp.And, rightIsNull);
				AndCondition notEqualOrEitherNull = new AndCondition(notEqual, LogicalOp.Or, eitherNull);
				BooleanExpressionWrapper groupedNotEqualOrEitherNull = new BooleanExpressionWrapper(notEqualOrEitherNull);
				AndCondition replacement = new AndCondition(groupedNotEqualOrEitherNull, LogicalOp.Or, bothNull);
				return replacement;
			}
		
		}
		
		/**
		 * Dispatches on the flag so that row-list expansion can recurse into either builder;
		 * nested rows pass through buildMixedComparison again.
		 */
		private AbstractUpdateCommand buildComparison(AbstractNode left, AbstractNode right, boolean isNotDistinct) throws Exception
		{
			if (isNotDistinct)
				return buildNotDistinctFrom(left, right);
			else
				return buildDistinctFrom(left, right);
		}
		

		/**
		 * Decides by operand shape, checked in this order: two row lists; a row list with a
		 * subquery on either side; two subqueries (rejected); a row list with a plain value; a
		 * plain value on the left against a subquery on the right. Null tells the caller to use
		 * the scalar formula, and that also happens for a subquery on the left against a plain
		 * value on the right.
		 */
		private AbstractUpdateCommand buildMixedComparison(
			AbstractNode left,
			AbstractNode right,
			boolean isNotDistinct) throws Exception
		{
			if (left instanceof NodeSequence && right instanceof NodeSequence)
			{
				return buildRowListComparison((NodeSequence)left, (NodeSequence)right, isNotDistinct);
				
			}
			else if ((left instanceof NodeSequence || right instanceof NodeSequence) && (left instanceof SourceWrapper || right instanceof SourceWrapper))
			{
				return normalizeNotDistinct(left, right, isNotDistinct);
			}
			else if (left instanceof SourceWrapper && right instanceof SourceWrapper)
			{
				return buildSubqueryComparison((SourceWrapper)left, (SourceWrapper)right, isNotDistinct);
			}
			else if ((left instanceof NodeSequence || right instanceof NodeSequence))
			{
				return buildRowListVsValue(left, right, isNotDistinct);
			}
			else
			{
				if ((!(left instanceof SourceWrapper)) && (!(left instanceof NodeSequence)) && right instanceof SourceWrapper)
					return buildSingleRowComparison(left, right, isNotDistinct);
				return null;
			}
		}

		/**
		 * Wraps a scalar left operand into a single-element row value and compares it with the subquery on the right.
		 */
		private AbstractUpdateCommand buildSingleRowComparison(AbstractNode left, AbstractNode right, boolean isNotDistinct) throws Exception
		{
			// Convert to list of list with single element left
			NodeSequence singleRowLeft = new NodeSequence(new AbstractNode[] {left});
			// Wrapping the value as a one-element list means normalizeNotDistinct's count check
			// passes only for a one-column subquery.
			return normalizeNotDistinct(singleRowLeft, right, isNotDistinct);
		}
		
		/**
		 * Both lists must have the same length. Whether a side holds rows is judged only from its
		 * first element, so an empty list fails on index 0. Flat lists compare position by
		 * position: (1, 2) IS NOT DISTINCT FROM (3, 4) becomes (1 vs 3) AND (2 vs 4), and DISTINCT
		 * joins the pairs with OR. When only one side holds rows, every row is compared with the
		 * whole other list, joined with OR for NOT DISTINCT and AND for DISTINCT. In that case the
		 * length check compares the row count with the value count.
		 */
		private AbstractUpdateCommand buildRowListComparison(
			NodeSequence left,
			NodeSequence right,
			boolean isNotDistinct) throws Exception
		{
			if (left.getElements().length != right.getElements().length)
				SqlExceptions.fail(StringUtil.format("Number of elements in DISTINCT FROM lists must be equal. Left length = {0}, Right length = {1}.",
					new String[] { (left.getElements().length + ""), (right.getElements().length + "") }));
					
			boolean leftHasRows = (left.getElements()[0] instanceof NodeSequence);
			boolean rightHasRows = (right.getElements()[0] instanceof NodeSequence);

			AbstractUpdateCommand rs = null;
			if (leftHasRows || rightHasRows)
			{
				if (leftHasRows && rightHasRows)
				{
					rs = buildComparison(left.getElements()[0], right.getElements()[0], isNotDistinct);
					// When both sides hold rows, the pairwise results are joined with AND for NOT
					// DISTINCT and OR for DISTINCT.
					for (int i = 1; i < left.getElements().length; i++)
					{
						rs = new AndCondition(rs, (isNotDistinct)? LogicalOp.And : LogicalOp.Or, buildComparison(left.getElements()[i], right.getElements()[i], isNotDistinct));
					}
				}
				else
				{
					NodeSequence multiValue = (leftHasRows)? left : right;
					NodeSequence singleValue = (leftHasRows)? right : left;
					for (int i = 0; i < multiValue.getElements().length; i++)
					{
						if (i == 0)
						{
							rs = buildComparison(
								multiValue.getElements()[i],
								singleValue,
								isNotDistinct);
						}
						else
						{
							rs = new AndCondition(rs, (isNotDistinct)? LogicalOp.Or : LogicalOp.And,
								buildComparison(
									multiValue.getElements()[i],
									singleValue,
									isNotDistinct));
						}
					}
				}
			}
			else
			{
				rs = buildComparison(left.getElements()[0], right.getElements()[0], isNotDistinct);
				for (int i = 1; i < left.getElements().length; i++)
					rs = new AndCondition(rs, (isNotDistinct)? LogicalOp.And : LogicalOp.Or, buildComparison(left.getElements()[i], right.getElements()[i], isNotDistinct));
			}
			return rs;
		}
		

		/**
		 * Always reports failure through SqlExceptions.fail; the message includes NOT only for the
		 * NOT DISTINCT form.
		 */
		private AbstractUpdateCommand buildSubqueryComparison(SourceWrapper left, SourceWrapper right, boolean isNotDistinct) throws Exception
		{
				SqlExceptions.fail("Subquery to subquery comparisons are not supported for the " + ((isNotDistinct)? "NOT " : "")
					+ "DISTINCT FROM operator.");
				return null;
		}
		
		/**
		 * Compares the single value with each element, keeping the value on the left and chaining
		 * from left to right. x vs (1, 2, 3) gives (x vs 1) OR (x vs 2) OR (x vs 3) for NOT
		 * DISTINCT, so any match suffices; DISTINCT gives the AND of the three.
		 */
		private AbstractUpdateCommand buildRowListVsValue(AbstractNode left, AbstractNode right, boolean isNotDistinct) throws Exception
		{
			NodeSequence leftList;
			AbstractNode rightValue;
			if (left instanceof NodeSequence)
			{
				leftList = (NodeSequence)left;
				rightValue = right;
			}
			else
			{
				leftList = (NodeSequence)right;
				rightValue = left;
			}
			
			AbstractUpdateCommand rs = buildComparison(rightValue, leftList.getElements()[0], isNotDistinct);
			for (int i = 1; i < leftList.getElements().length; i++)
			{
				rs = new AndCondition(rs, (isNotDistinct)? LogicalOp.Or : LogicalOp.And, buildComparison(rightValue, leftList.getElements()[i], isNotDistinct));
			}
			return rs;
		}
		
		/**
		 * The number of values must equal the subquery's select-list size. The subquery is cloned:
		 * the clone keeps the source, gets aliased columns and becomes a nested table under the
		 * original, whose select list is replaced by references to those aliases. Each value is
		 * matched to its alias reference, and the matches are ANDed with each new one placed to
		 * the left of the chain. The result is attached with attachFallback. NOT DISTINCT returns
		 * an EXISTS over the outer query; DISTINCT wraps that EXISTS in a
		 * BooleanExpressionWrapper.
		 */
		private AbstractUpdateCommand normalizeNotDistinct(AbstractNode left, AbstractNode right, boolean isNotDistinct) throws Exception
		{
			NodeSequence values = (left instanceof NodeSequence) ? (NodeSequence)left : (NodeSequence)right;
			SourceWrapper ct = (left instanceof SourceWrapper) ? (SourceWrapper)left : (SourceWrapper)right;
			if (values.getElements().length != ct.getSource().createEntries().size())
				SqlExceptions.fail("Cannot normalize NOT DISTINCT FROM. The number of values on either side of the expression do not match.");			

			// outerSource is the caller's own node, so the attach and setRoot calls below modify
			// it in place.
			SourceWrapper outerSource = ct;
			SourceWrapper innerSource = (SourceWrapper)ct.clone();
			
			String alias = "__ROWVAL";
			
			CloneableList columns = outerSource.getSource().createEntries();
			CloneableList innerColumns = new CloneableList();
			CloneableList outerColumns = new CloneableList();
			// The nested table's name and alias are the fixed string NESTED_QRY__ROWVAL_1, so
			// every normalization uses the same name.
			TableSource.Builder nestedBldr = new TableSource.Builder("NESTED_QRY" + alias + "_" + "1");
			nestedBldr.setAlias("NESTED_QRY" + alias + "_" + "1");
			nestedBldr.setNestedQuery(innerSource.getSource());
			TableSource nestedQry = nestedBldr.build();
			
			for (int i = 0; i < columns.size(); i++)
			{
				NamedTypeBase column = (NamedTypeBase)columns.get(i);
				NamedTypeBase aliasedColumn = null;
				// Each alias adds the fixed suffix and the column's position, so a column named A
				// at index 0 becomes A__ROWVAL0; the index keeps aliases distinct even when local
				// names repeat.
				String aliasName = column.getLocalName() + alias + i;
				
				NamedColumn aliasRef = new NamedColumn(aliasName);
				// Each known column kind is rebuilt under the alias name with the flag true. A
				// NotNullCriteria column is refused as a wildcard, and any unlisted kind also
				// fails.
				if (column instanceof ExpressionWrapper)
					aliasedColumn = new ExpressionWrapper(aliasName, (NamedValueRef)(((ExpressionWrapper)column).getOwnerType()), true);
				else if (column instanceof LabelledSearch)
					aliasedColumn = new LabelledSearch(column.getLocalName(), aliasName, ((LabelledSearch)column).getArguments(), true,
						((FunctionCallExpr)column).getExtraOptions(), ((LabelledSearch)column).getLabel());
				else if (column instanceof FunctionCallExpr)
					aliasedColumn = new FunctionCallExpr(column.getLocalName(), aliasName, ((FunctionCallExpr)column).getArguments(), true,
						((FunctionCallExpr)column).getExtraOptions());
				else if (column instanceof NotNullCriteria)
					SqlExceptions.fail("Cannot normalize NOT DISTINCT FROM. A wildcard cannot be used in a subquery with DISTINCT FROM.");
				else if (column instanceof NamedColumn)
					aliasedColumn = new NamedColumn(column.getSourceNode(), column.getLocalName(), aliasName, column.getParentType(), true,
						((NamedColumn)column).getLabel());
				else if (column instanceof WrappedColumn)
					aliasedColumn = new WrappedColumn(aliasName, (ArithmeticExpr)((WrappedColumn)column).getColumn(), true);
				else if (column instanceof NullableCondition)
					aliasedColumn = new NullableCondition(aliasName, true, (SourceWrapper)((NullableCondition)column).getOwnerType());
				else
					SqlExceptions.fail("Cannot normalize NOT DISTINCT FROM. Unknown SqlColumn type. Please add handling for this new type here.");
				innerColumns.add(aliasedColumn);
				outerColumns.add(aliasRef);
			}
			// innerColumns and outerColumns line up by index, and the condition loop below relies
			// on that order.
			innerSource.getSource().attachEntries(innerColumns);
			outerSource.getSource().attachEntries(outerColumns);
			outerSource.getSource().setRoot(nestedQry);
			AbstractUpdateCommand rs = null;
			LogicalOp op = LogicalOp.And;
			
			// values and outerColumns are read at the same index; the count check at the top keeps
			// them the same length.
			for (int i = 0; i < innerColumns.size(); i++)
			{
				AbstractUpdateCommand andCondition;
				if (isNotDistinct)
					andCondition = replaceNotDistinctFrom(new ComparisonCondition(values.getElements()[i], CompareOp.NOT_DISTINCT_FROM, (AbstractNode)outerColumns.get(i)));
				else
					andCondition = replaceNotDistinctFrom(new ComparisonCondition(values.getElements()[i], CompareOp.NOT_DISTINCT_FROM, (AbstractNode)outerColumns.get(i)));
				
				if (rs == null)
					rs = andCondition;
				else
					rs = new AndCondition(andCondition, op, rs);
			}
			outerSource.getSource().attachFallback(rs);
			if (isNotDistinct)
				return new ExistsSubqueryCondition(outerSource.getSource());
			else
				return new BooleanExpressionWrapper(new ExistsSubqueryCondition(outerSource.getSource()));
		}

		/**
		 * Only a NamedValueRef whose value type is NULL counts; a column or expression that is
		 * null at run time does not, so it gets the full formula.
		 */
		private static boolean isNullLiteral(AbstractNode value)
		{
			if ((value instanceof NamedValueRef))
				return (value.getValue().getValueType() == ValueType.NULL);
			return false;
		}
}
