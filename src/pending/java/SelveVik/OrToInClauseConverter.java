package SelveVik;

import java.util.ArrayList;

/**
 * Replaces a chain of ORs that compares one column with values, such as
 * {@code a = 1 OR a = 2 OR a IN (3, 4)}, by one IN clause: {@code a IN (1, 2, 3, 4)}.
 * Chains that mix columns or operators are left as they are, and their parts are rewritten on
 * their own.
 */
class OrToInClauseConverter extends QueryTransformer2
{
	@Override
	protected AbstractUpdateCommand rewriteCondition(AbstractUpdateCommand condition) throws Exception
	{
		if (condition instanceof AndCondition && ((AndCondition) condition).getOperator() == LogicalOp.Or)
		{
			ArrayList<AbstractNode> terms = new ArrayList<AbstractNode>();
			collectOrTerms(condition, terms);

			NamedColumn column = null;
			ArrayList<AbstractNode> values = new ArrayList<AbstractNode>();
			boolean convertible = true;
			for (AbstractNode term : terms)
			{
				NamedColumn termColumn = valuesOf(term, values);
				if (termColumn == null || (column != null && !sameColumn(column, termColumn)))
				{
					convertible = false;
					break;
				}
				column = termColumn;
			}
			if (convertible && column != null)
				return new ComparisonCondition(column, CompareOp.IN, new NodeSequence(values.toArray(new AbstractNode[0])));
		}
		return super.rewriteCondition(condition);
	}

	private static void collectOrTerms(AbstractNode node, ArrayList<AbstractNode> terms)
	{
		if (node instanceof AndCondition && ((AndCondition) node).getOperator() == LogicalOp.Or)
		{
			collectOrTerms(((AndCondition) node).getLeft(), terms);
			collectOrTerms(((AndCondition) node).getRight(), terms);
		}
		else
		{
			terms.add(node);
		}
	}

	/**
	 * For {@code column = value} or {@code column IN (values)}, adds the values and returns the
	 * column; returns null for any other term.
	 */
	private static NamedColumn valuesOf(AbstractNode term, ArrayList<AbstractNode> values)
	{
		if (!(term instanceof ComparisonCondition) || term instanceof CriticalExtensionNode)
			return null;
		ComparisonCondition cmp = (ComparisonCondition) term;
		if (cmp.getQuantifier() != null || cmp.getEscape() != null || !(cmp.getLeft() instanceof NamedColumn))
			return null;
		if (cmp.getOperator() == CompareOp.EQUAL && cmp.getRight() instanceof NamedValueRef)
		{
			values.add(cmp.getRight());
			return (NamedColumn) cmp.getLeft();
		}
		if (cmp.getOperator() == CompareOp.IN && cmp.getRight() instanceof NodeSequence)
		{
			for (AbstractNode value : ((NodeSequence) cmp.getRight()).getNodes())
			{
				if (!(value instanceof NamedValueRef))
					return null;
				values.add(value);
			}
			return (NamedColumn) cmp.getLeft();
		}
		return null;
	}

	private static boolean sameColumn(NamedColumn a, NamedColumn b)
	{
		return StringUtil.equalsIgnoreCase2(a.getColumnName(), b.getColumnName())
				&& StringUtil.equalsIgnoreCase2(a.getSourceNodeName(), b.getSourceNodeName());
	}
}
