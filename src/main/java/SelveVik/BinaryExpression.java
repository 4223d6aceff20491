package SelveVik;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * A binary arithmetic expression, {@code left op right}, that folds to a constant when both
 * operands are constant.
 */
public final class BinaryExpression extends AbstractNode
{
	private final ArithmeticOperator operator;
	private final AbstractNode left;
	private final AbstractNode right;

	public BinaryExpression(ArithmeticOperator operator, AbstractNode left, AbstractNode right)
	{
		this.operator = operator;
		this.left = left;
		this.right = right;
	}

	public ArithmeticOperator getOperator()
	{
		return operator;
	}

	/**
	 * The SQL symbol of the operator.
	 */
	public String getSymbol()
	{
		switch (operator)
		{
			case PLUS: return "+";
			case MINUS: return "-";
			case MULTIPLY: return "*";
			case DIVIDE: return "/";
			case MODULUS: return "%";
			case CONCAT: return "||";
			case BitwiseAND: return "&";
			default: return operator.name();
		}
	}

	public AbstractNode getLeft()
	{
		return left;
	}

	public AbstractNode getRight()
	{
		return right;
	}

	@Override
	public boolean isConstant()
	{
		return left != null && right != null && left.isConstant() && right.isConstant();
	}

	/**
	 * A NULL operand gives NULL. CONCAT, and PLUS with a text operand, join the text; the other
	 * operators work on numbers, and a division by zero gives NULL.
	 */
	@Override
	public TypedValue getValue()
	{
		if (!isConstant())
			return TypedValue.nullValue();
		TypedValue l = left.getValue();
		TypedValue r = right.getValue();
		if (l == null || r == null || l.isNull() || r.isNull())
			return TypedValue.nullValue();
		if (operator == ArithmeticOperator.CONCAT || (operator == ArithmeticOperator.PLUS
				&& (l.getValueType() == ValueType.STRING || r.getValueType() == ValueType.STRING)))
			return new TypedValue(ValueType.STRING, l.asString("") + r.asString(""));
		try
		{
			BigDecimal a = l.asBigDecimal(null);
			BigDecimal b = r.asBigDecimal(null);
			if (a == null || b == null)
				return TypedValue.nullValue();
			BigDecimal result;
			switch (operator)
			{
				case PLUS: result = a.add(b); break;
				case MINUS: result = a.subtract(b); break;
				case MULTIPLY: result = a.multiply(b); break;
				case DIVIDE:
					if (b.signum() == 0)
						return TypedValue.nullValue();
					result = a.divide(b, MathContext.DECIMAL128);
					break;
				case MODULUS:
					if (b.signum() == 0)
						return TypedValue.nullValue();
					result = a.remainder(b);
					break;
				case BitwiseAND: result = BigDecimal.valueOf(a.longValueExact() & b.longValueExact()); break;
				default: return TypedValue.nullValue();
			}
			return new TypedValue(ValueType.NUMBER, result.stripTrailingZeros().toPlainString());
		}
		catch (Exception ex)
		{
			// an operand that does not read as a number
			return TypedValue.nullValue();
		}
	}

	@Override
	public Object clone()
	{
		return new BinaryExpression(operator, left != null ? (AbstractNode) left.clone() : null,
				right != null ? (AbstractNode) right.clone() : null);
	}
}
