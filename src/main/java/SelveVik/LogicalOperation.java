package SelveVik;

/**
 * Represents a logical operation (AND, OR, etc.)
 */
public class LogicalOperation extends AbstractTypedNode implements SqlExpression
{
  /**
   * Optional operand attached to this operation.
   */
  private Argument operand;
  private boolean isInverted;

  public LogicalOperation(AndCondition parent, SqlExpression prev, Argument operand, boolean isInverted)
  {
    super("LOGICAL", prev, parent);
    this.operand = operand;
    this.isInverted = isInverted;
  }

  @Override
  public Argument getSubQuery()
  {
    return operand;
  }

  public LogicalOp getOperator()
  {
    // The operator is held by the parent group, so every operation under one AndCondition shares
    // the same AND or OR.
    return ((AndCondition)getParentGroup()).getOperator();
  }

  @Override
  public void accept(QueryExecutionContext context) throws Exception
  {
    super.accept(context);
    TreeNode2 val1 = getLeft().getResult();
    TreeNode2 val2 = getRight().getResult();

    if (val1 != null || val2 != null)
    {
      if (val1 != null && val2 != null)
      {
        setCachedResult(operate(val1, val2));
      }
      else
      {
        // At least one of the values is null.  But we can still evaluate for if the non-null
        // value is a FALSE with an AND operator, or TRUE with an OR operator so it doesn't matter
        // if the second value was null or not.
        TreeNode2 currentVal = val1 != null ? val1 : val2;
        // Short-circuit folding: FALSE decides an AND and TRUE decides an OR whatever the other
        // side is, so the node can still be folded to a constant.
        if ((this.getOperator() == LogicalOp.And && currentVal.equals(TriState.FALSE)) ||
            (this.getOperator() == LogicalOp.Or  && currentVal.equals(TriState.TRUE)))
        {
          setCachedResult(currentVal);
        }
      }
    }
  }

  /**
   * Perform the operation between the two values.
   */
  @Override
  protected TreeNode2 operate(TreeNode2 a, TreeNode2 b)
  {
    if (this.getOperator() == LogicalOp.And)
    {
      return TriState.and(a, b);
    }
    else
    if (this.getOperator() == LogicalOp.Or)
    {
      return TriState.or(a, b);
    }
    else
    {
      // Only AND and OR are handled; any other operator fails the check, and UNKNOWN is returned
      // if the check does not throw.
      Assertions.check(false, "Not expected logical operator " + this.getOperator());
      return TriState.UNKNOWN;
    }
  }

  @Override
  protected TreeNode2 operateAlt(TreeNode2 val1, TreeNode2 val2)
  {
    return operate(val1, val2);
  }

  @Override
  public boolean isNested()
  {
    // An inverted operation counts as nested even when its position alone would not.
    return super.isNested() || isInverted;
  }

  @Override
  public boolean isConstant()
  {
    return true;
  }

  @Override
  public boolean isDistinct()
  {
    // Having an operand is enough to make this operation distinct.
    return (operand != null) || super.isDistinct();
  }

  @Override
  public String getName()
  {
    // No name unless both the operand and its target are present.
    return operand == null || operand.getTarget() == null
        ? null
        : operand.getTarget().getName();
  }
}
