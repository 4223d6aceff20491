/*
 * Represents a binary arithmetic node over two child nodes and folds it to a value when both
 * children are constant. getValue evaluates the children and passes their values to the static
 * compute. compute treats null operands as null and joins text for concatenation or
 * string-plus-string. Otherwise it parses both sides as doubles and returns a DOUBLE-typed result.
 */
package SelveVik;

import java.sql.Types;

public final class ArithmeticExpr extends AbstractNode
{
	private final ArithmeticOperator operator;
	private final AbstractNode left;
	private final AbstractNode right;

	public ArithmeticExpr(ArithmeticOperator operator, AbstractNode left, AbstractNode right)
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
	 * Maps the operator to its SQL spelling; an operator outside the seven handled here yields
	 * null.
	 */
	public String getSymbol()
	{
		if (ArithmeticOperator.PLUS == operator)
			return "+";
		
		else if (ArithmeticOperator.MINUS == operator)
			return "-";
				
		else if (ArithmeticOperator.MULTIPLY == operator)
			return "*";
    
    else if (ArithmeticOperator.DIVIDE == operator)
			return "/";
    
    else if (ArithmeticOperator.MODULUS == operator)
			return "%";
    
    else if (ArithmeticOperator.CONCAT == operator)
      return "||";
    else if (ArithmeticOperator.BitwiseAND == operator)
      return "&";

		return null;
	}

	@Override
	public boolean isConstant()
	{
		// A missing child makes the node non-constant, so getValue returns the null value instead
		// of dereferencing that child.
		if (left != null && right != null)
			return left.isConstant() && right.isConstant();
		else
			return false;
	}

	public static TypedValue compute(ArithmeticOperator arithmeticOp, TypedValue left, TypedValue right)
	{		
		// If any operand is null, evaluate to null.
		if (left == null || ValueType.NULL == left.getValueType())
			return TypedValue.nullValue();
		if (right == null || ValueType.NULL == right.getValueType())
			return TypedValue.nullValue();

		// Compute result.
		String strLeft = left.asString((String)null);
		String strRight = right.asString((String)null);
		
		if (ArithmeticOperator.CONCAT == arithmeticOp)
			return new TypedValue(ValueType.STRING, strLeft + strRight);
		
		// Plus concatenates only when both operands are typed as strings; a string and a number
		// fall through to numeric addition, so "2" plus 3 gives 5.0.
		if (ArithmeticOperator.PLUS == arithmeticOp && left.getValueType() == ValueType.STRING && right.getValueType() == ValueType.STRING)
			return new TypedValue(ValueType.STRING, strLeft + strRight);
		
		// Text that fails to parse leaves its operand at 0.0, so "abc" minus 4 gives -4.0.
		double dblLeft = 0.0;
		try {
			dblLeft = StringUtil.parseDouble(strLeft, 0.0);
		} catch (Exception _ex) {
		}
		double dblRight = 0.0;
		try {
			dblRight = StringUtil.parseDouble(strRight, 0.0);
		} catch (Exception _ex) {
		}

		// Any other operator leaves the result at 0.
		double val = 0;
		if (ArithmeticOperator.PLUS == arithmeticOp)
			val = dblLeft + dblRight;

		else if (ArithmeticOperator.MINUS == arithmeticOp)
			val = dblLeft - dblRight;

    else if (ArithmeticOperator.MODULUS == arithmeticOp)
      val = dblLeft % dblRight;

    else if (ArithmeticOperator.MULTIPLY == arithmeticOp)
      val = dblLeft * dblRight;

    else if (ArithmeticOperator.DIVIDE == arithmeticOp)
    {
      // Check for divide by zero error.
      if (dblRight == 0)
        throw new RuntimeException(ErrorChainFactory.localize("Divide by zero."));
      
      val = dblLeft / dblRight;
    }

    else if (ArithmeticOperator.BitwiseAND == arithmeticOp)
      val = (long) dblLeft & (long) dblRight;

		// Every numeric branch ends here with a DOUBLE-typed value, including the AND result.
		return new TypedValue(Types.DOUBLE, val, null);
	}

	@Override
	public TypedValue getValue()
	{
		if (isConstant())
			return compute(operator, left.evaluate(), right.evaluate());
		else
			return TypedValue.nullValue();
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
  protected void onChildAttached(AbstractNode element) {
  }

  @Override
  public Object clone()
  {
    // The copy reuses the same operator and the same child node references.
    return new ArithmeticExpr(operator, left, right);
  }
}
