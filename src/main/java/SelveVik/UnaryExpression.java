/*
 * Applies operator code 11, 12 or 13 to the value of one operand expression. It returns "#Error!"
 * for any other combination.
 */
package SelveVik;

class UnaryExpression extends Expression
{
  private int operator;
  private Expression operand;

  public UnaryExpression(int operator, Expression operand, int location)
  {
    super(location);
    this.operator = operator;
    this.operand = operand;
  }

  @Override
  protected Object compute(String[] context) throws EvaluationException
  {
    Object val = operand.compute(context);
    if (isNumber(val))
    {
      double d = toDouble(val);
      switch (operator)
      {
      case 11: // negation
        return 0 - d;
      case 12: // logical not
        // Only positive numbers count as true, so 3 gives 0 while 0 and -3 both give 1.
        return ((d > 0) ? 0 : 1);
      case 13: // bitwise not
        // The value is truncated to int first: 2.7 becomes 2, and ~2 is -3.
        return ~((int)d);
      }
    }
    else if (operator == 12)
    {
      // A non-numeric "true" or "false", matched ignoring case, is negated to a Boolean only when
      // the expression expects a numeric result.
      if (isNumericResult() && val != null)
      {
        if (StringUtil.equalsIgnoreCaseDefault((String)val, "true"))
        {
          return false;
        }
        else if (StringUtil.equalsIgnoreCaseDefault((String)val, "false"))
        {
          return true;
        }
      }
    }
    return "#Error!";
  }

  @Override
  public int getTokenIndex()
  {
    return operand.getTokenIndex();
  }
}
