package SelveVik;

/**
 * A comparison between two operands: {@code left op right}, with an optional quantifier (ANY, ALL,
 * SOME) before a subquery and an optional third operand (the ESCAPE of a LIKE). A CUSTOM comparison
 * carries the text of its operator.
 */
public class ComparisonCondition extends AbstractUpdateCommand
{
	private final AbstractNode left;
	private final CompareOp operator;
	private final String customOperator;
	private final String quantifier;
	private final AbstractNode right;
	private final AbstractNode escape;

	/**
	 * The conditions that are always false and always true; they have no operands.
	 */
	public static final ComparisonCondition ALWAYS_FALSE = new ComparisonCondition(null, CompareOp.FALSE, null);
	public static final ComparisonCondition TRUE = new ComparisonCondition(null, CompareOp.TRUE, null);
	// other names the callers use for the false condition
	public static final ComparisonCondition FALSE_CONDITION = ALWAYS_FALSE;
	public static final ComparisonCondition falseCondition = ALWAYS_FALSE;

	public ComparisonCondition(AbstractNode left, CompareOp operator, AbstractNode right)
	{
		this(left, operator, null, right, null);
	}

	public ComparisonCondition(AbstractNode left, String customOperator, AbstractNode right)
	{
		this(left, CompareOp.CUSTOM, customOperator, null, right, null);
	}

	public ComparisonCondition(AbstractNode left, CompareOp operator, String quantifier, AbstractNode right)
	{
		this(left, operator, quantifier, right, null);
	}

	public ComparisonCondition(AbstractNode left, CompareOp operator, String quantifier, AbstractNode right,
			AbstractNode escape)
	{
		this(left, operator, null, quantifier, right, escape);
	}

	private ComparisonCondition(AbstractNode left, CompareOp operator, String customOperator, String quantifier,
			AbstractNode right, AbstractNode escape)
	{
		this.left = left;
		this.operator = operator;
		this.customOperator = customOperator;
		this.quantifier = quantifier;
		this.right = right;
		this.escape = escape;
	}

	public AbstractNode getLeft()
	{
		return left;
	}

	public AbstractNode getRight()
	{
		return right;
	}

	public CompareOp getOperator()
	{
		return operator;
	}

	/**
	 * The quantifier before a subquery operand (ANY, ALL or SOME), or null.
	 */
	public String getQuantifier()
	{
		return quantifier;
	}

	/**
	 * The third operand, such as the ESCAPE character of a LIKE, or null.
	 */
	public AbstractNode getEscape()
	{
		return escape;
	}

	/**
	 * The operator text of a CUSTOM comparison, or null for the standard operators.
	 */
	public String getCustomOperator()
	{
		return customOperator;
	}

	/**
	 * The column side of the comparison: the left operand when it is a column, else the right one,
	 * else null.
	 */
	public NamedColumn getColumn()
	{
		if (left instanceof NamedColumn)
			return (NamedColumn) left;
		if (right instanceof NamedColumn)
			return (NamedColumn) right;
		return null;
	}

	/**
	 * The name of the column side, or null when neither operand is a column.
	 */
	public String getColumnName()
	{
		NamedColumn column = getColumn();
		return column != null ? column.getColumnName() : null;
	}

	// The callers name the operands, the operator, the quantifier and the escape in several ways.

	public AbstractNode getLeftOperand()
	{
		return left;
	}

	public AbstractNode getRightOperand()
	{
		return right;
	}

	/** Whether the left operand is a parameter: a value reference with a label. */
	public boolean isLeftParameter()
	{
		return left instanceof NamedValueRef && ((NamedValueRef) left).hasLabel();
	}

	public boolean isRightParameter()
	{
		return right instanceof NamedValueRef && ((NamedValueRef) right).hasLabel();
	}

	public CompareOp getOp()
	{
		return operator;
	}

	public CompareOp getCompareOp()
	{
		return operator;
	}

	public CompareOp getComparison()
	{
		return operator;
	}

	public CompareOp getComparisonOperator()
	{
		return operator;
	}

	public String getModifier()
	{
		return quantifier;
	}

	public String getQualifier()
	{
		return quantifier;
	}

	public String getFlags()
	{
		return quantifier;
	}

	public AbstractNode getThirdOperand()
	{
		return escape;
	}

	public AbstractNode getFlag()
	{
		return escape;
	}

	public AbstractNode getMode()
	{
		return escape;
	}

	public AbstractNode getOptions()
	{
		return escape;
	}

	/**
	 * The SQL text of the operator, as it stands between the operands.
	 */
	public String getOperatorText()
	{
		switch (operator)
		{
			case EQUAL: return "=";
			case BIGGER_EQUAL: return ">=";
			case BIGGER: return ">";
			case SMALLER_EQUAL: return "<=";
			case SMALLER: return "<";
			case NOT_EQUAL: return "<>";
			case IS_NOT: return "IS NOT";
			case IS: return "IS";
			case LIKE: return "LIKE";
			case IN: return "IN";
			case NOT_IN: return "NOT IN";
			case CONTAINS: return "CONTAINS";
			case DISTINCT_FROM: return "IS DISTINCT FROM";
			case NOT_DISTINCT_FROM: return "IS NOT DISTINCT FROM";
			case CUSTOM: return customOperator;
			default: return operator.name();
		}
	}

	/**
	 * Constant when the operator folds (TRUE and FALSE always do) or when both operands are constant
	 * and the operator is a plain comparison, IS or IS NOT.
	 */
	@Override
	public boolean canHandle(boolean strict)
	{
		if (operator == CompareOp.TRUE || operator == CompareOp.FALSE)
			return true;
		if (quantifier != null || left == null || right == null)
			return false;
		switch (operator)
		{
			case EQUAL:
			case BIGGER_EQUAL:
			case BIGGER:
			case SMALLER_EQUAL:
			case SMALLER:
			case NOT_EQUAL:
			case IS:
			case IS_NOT:
			case DISTINCT_FROM:
			case NOT_DISTINCT_FROM:
				return SqlTypes.hasValue(left, strict) && SqlTypes.hasValue(right, strict);
			default:
				return false;
		}
	}

	/**
	 * Folds the comparison of two constant operands. A plain comparison with a NULL side is NULL;
	 * IS, IS NOT and the DISTINCT FROM forms treat two NULLs as equal.
	 */
	@Override
	public TypedValue createAction(boolean strict)
	{
		if (operator == CompareOp.TRUE)
			return TypedValue.trueValue();
		if (operator == CompareOp.FALSE)
			return TypedValue.falseValue();
		if (!canHandle(strict))
			return TypedValue.nullValue();

		TypedValue l = SqlTypes.getValue(left, strict);
		TypedValue r = SqlTypes.getValue(right, strict);
		boolean lNull = (l == null || l.isNull());
		boolean rNull = (r == null || r.isNull());
		switch (operator)
		{
			case IS:
			case NOT_DISTINCT_FROM:
				return toValue(lNull || rNull ? lNull == rNull : compare(l, r) == 0);
			case IS_NOT:
			case DISTINCT_FROM:
				return toValue(lNull || rNull ? lNull != rNull : compare(l, r) != 0);
			default:
				break;
		}
		if (lNull || rNull)
			return TypedValue.nullValue();
		int c = compare(l, r);
		switch (operator)
		{
			case EQUAL: return toValue(c == 0);
			case NOT_EQUAL: return toValue(c != 0);
			case BIGGER: return toValue(c > 0);
			case BIGGER_EQUAL: return toValue(c >= 0);
			case SMALLER: return toValue(c < 0);
			case SMALLER_EQUAL: return toValue(c <= 0);
			default: return TypedValue.nullValue();
		}
	}

	/**
	 * A number compares by value with a number or a text that reads as one; anything else compares
	 * as text, ignoring case.
	 */
	private static int compare(TypedValue l, TypedValue r)
	{
		if (l.getValueType() == ValueType.NUMBER || r.getValueType() == ValueType.NUMBER)
		{
			try
			{
				return l.asBigDecimal(null).compareTo(r.asBigDecimal(null));
			}
			catch (Exception ex)
			{
				// not both numbers after all: compare the text
			}
		}
		return l.asString("").compareToIgnoreCase(r.asString(""));
	}

	private static TypedValue toValue(boolean b)
	{
		return b ? TypedValue.trueValue() : TypedValue.falseValue();
	}

	@Override
	public void execute(ExpressionVisitor visitor) throws Exception
	{
		visitor.visitGrant(this);
	}

	@Override
	public Object clone()
	{
		// The operands are cloned, so the copy shares no subtrees with the original.
		return new ComparisonCondition(cloneOf(left), operator, customOperator, quantifier, cloneOf(right),
				cloneOf(escape));
	}

	private static AbstractNode cloneOf(AbstractNode node)
	{
		return node != null ? (AbstractNode) node.clone() : null;
	}

	@Override
	public String toString()
	{
		if (left == null && (operator == CompareOp.TRUE || operator == CompareOp.FALSE))
			return operator.name();
		StringBuilder sb = new StringBuilder();
		sb.append(left).append(' ').append(getOperatorText());
		if (quantifier != null)
			sb.append(' ').append(quantifier);
		if (right != null)
			sb.append(' ').append(right);
		if (escape != null)
			sb.append(" ESCAPE ").append(escape);
		return sb.toString();
	}
}
