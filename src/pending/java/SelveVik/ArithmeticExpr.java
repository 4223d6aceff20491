package SelveVik;

public final class ArithmeticExpr extends Operand2
{
	private final ArithmeticOp operator;
	private final Operand2 left;
	private final Operand2 right;

	public ArithmeticExpr(ArithmeticOp operator, Operand2 left, Operand2 right)
	{
		this.operator = operator;
		this.left = left;
		this.right = right;
	}
	
	public ArithmeticOp getOperator()
	{
		return operator; 
	}
	
	/**
	 * Returns null for any operator not listed here.
	 */
	public String getSymbol()
	{
		if (ArithmeticOp.PLUS == operator)
			return "+";
		
		else if (ArithmeticOp.MINUS == operator)
			return "-";
				
		else if (ArithmeticOp.MULTIPLY == operator)
			return "*";
    
    else if (ArithmeticOp.DIVIDE == operator)
			return "/";
    
    else if (ArithmeticOp.MODULUS == operator)
			return "%";
    
    else if (ArithmeticOp.CONCAT == operator)
      return "||";
    else if (ArithmeticOp.BitwiseAND == operator)
      return "&";

		return null;
	}

	@Override
	public boolean isConstant()
	{
		if (left != null && right != null)
			return left.isConstant() && right.isConstant();
		else
			return false;
	}

	/**
	 * Evaluates two literal operands. Null on either side gives a null literal. CONCAT, and PLUS
	 * when both sides are strings, join the text.
	 */
	public static StringLiteral compute(ArithmeticOp arithmeticOp, StringLiteral left, StringLiteral right)
	{		
		// If any operand is null, evaluate to null.
		if (left == null || ValueType.NULL == left.getValueType())
			return StringLiteral.nullValue();
		if (right == null || ValueType.NULL == right.getValueType())
			return StringLiteral.nullValue();

		// Compute result.
		String strLeft = left.asString((String)null);
		String strRight = right.asString((String)null);
		
		if (ArithmeticOp.CONCAT == arithmeticOp)
			return new StringLiteral(ValueType.STRING, strLeft + strRight);
		
		if (ArithmeticOp.PLUS == arithmeticOp && left.getValueType() == ValueType.STRING && right.getValueType() == ValueType.STRING)
			return new StringLiteral(ValueType.STRING, strLeft + strRight);
		
		// Text that cannot be parsed counts as 0.0, so "abc" + 1 yields 1 when not both sides are
		// strings.
		double dblLeft = 0.0;
		try {
			dblLeft = CoreUtil.parseDouble(strLeft, 0.0);
		} catch (Exception _ex) {
		}
		double dblRight = 0.0;
		try {
			dblRight = CoreUtil.parseDouble(strRight, 0.0);
		} catch (Exception _ex) {
		}

		// Any other operator, such as BitwiseAND, leaves the result at 0.
		double val = 0;
		if (ArithmeticOp.PLUS == arithmeticOp)
			val = dblLeft + dblRight;

		else if (ArithmeticOp.MINUS == arithmeticOp)
			val = dblLeft - dblRight;

    else if (ArithmeticOp.MODULUS == arithmeticOp)
      val = dblLeft % dblRight;

    else if (ArithmeticOp.MULTIPLY == arithmeticOp)
      val = dblLeft * dblRight;

    else if (ArithmeticOp.DIVIDE == arithmeticOp)
    {
      // Check for divide by zero error.
      if (dblRight == 0)
        throw new RuntimeException(ErrorFactory2.localize("Divide by zero."));
      
      val = dblLeft / dblRight;
    }

		return new StringLiteral(8, val, null);
	}

	@Override
	public StringLiteral evaluate()
	{
		// A non-constant expression evaluates to null instead of throwing.
		if (isConstant())
			return compute(operator, left.evaluate(), right.evaluate());
		else
			return StringLiteral.nullValue();
	}

	public Operand2 getLeft()
	{
		return left;
	}

	public Operand2 getRight()
	{
		return right;
	}

  @Override
  protected void visitChild(Operand2 element) {
  }

  @Override
  public Object clone()
  {
    // Shallow copy: the operand objects are shared with the original.
    return new ArithmeticExpr(operator, left, right);
  }
}
