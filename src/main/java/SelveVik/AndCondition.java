/*
 * Folds an AND or OR of two child nodes into a constant when the known sides decide it. canHandle
 * says whether folding is possible, and createAction calls canHandle first before it builds the
 * constant, so the two must cover the same cases. The private helpers read a side's constant
 * through SqlTypes and count any failure as "not that value". execute walks only children that are
 * AbstractUpdateCommand.
 */
package SelveVik;

public final class AndCondition extends AbstractUpdateCommand {
  private final LogicalOp operator;
  private final AbstractNode left;
  private final AbstractNode right;

  public AndCondition(AbstractNode left, LogicalOp operator, AbstractNode right) {
    this.left = left;
    this.operator = operator;
    this.right = right;
  }

  // Constant when both sides are constant, or when one constant side decides the result alone.
  @Override
  public boolean canHandle(boolean strict) {
    if (left != null && right != null) {
      if (SqlTypes.hasValue(right, strict) && SqlTypes.hasValue(left, strict)) {
        return true;
      }
      if (SqlTypes.hasValue(right, strict)) {
        if (LogicalOp.And == getOperator()) {
          return isFalse(right, strict);
        }
        if (LogicalOp.Or == getOperator()) {
          return isTrue(right, strict);
        }
      } else if (SqlTypes.hasValue(left, strict)) {
        if (LogicalOp.And == getOperator()) {
          return isFalse(left, strict);
        }
        if (LogicalOp.Or == getOperator()) {
          return isTrue(left, strict);
        }
      }
    }
    return false;
  }

  @Override
  public TypedValue createAction(boolean strict) {
    // If canHandle fails, the result is NULL even when one side is known: under And, left TRUE
    // with right a column yields a null value.
    if (canHandle(strict)) {
      if (operator == LogicalOp.And) {
        // A constant FALSE side outranks a NULL side, and TRUE comes only when neither is present;
        // left FALSE with right NULL gives false.
        if (SqlTypes.hasValue(left, strict) && isFalse(left, strict)
            || SqlTypes.hasValue(right, strict) && isFalse(right, strict)) {
          return TypedValue.falseValue();
        }
        if (SqlTypes.hasValue(left, strict) && isNullValue(left)
            || SqlTypes.hasValue(right, strict) && isNullValue(right)) {
          return TypedValue.nullValue();
        }
        return TypedValue.trueValue();
      }
      // OR mirrors AND: any TRUE side wins, then any NULL side, else false.
      if (operator == LogicalOp.Or) {
        if (SqlTypes.hasValue(left, strict) && isTrue(left, strict)
            || SqlTypes.hasValue(right, strict) && isTrue(right, strict)) {
          return TypedValue.trueValue();
        }
        if (SqlTypes.hasValue(left, strict) && isNullValue(left)
            || SqlTypes.hasValue(right, strict) && isNullValue(right)) {
          return TypedValue.nullValue();
        }
        return TypedValue.falseValue();
      }
      // Reached only for another operator with both sides constant, since single-constant folding
      // is limited to And and Or.
      return TypedValue.falseValue();
    }
    return TypedValue.nullValue();
  }

  public AbstractNode getLeft() {
    return left;
  }

  public AbstractNode getRight() {
    return right;
  }

  public AbstractNode getLeftOperand() {
    return left;
  }

  public AbstractNode getRightOperand() {
    return right;
  }

  public AbstractNode getFirst() {
    return left;
  }

  public AbstractNode getSecond() {
    return right;
  }

  public LogicalOp getOperator() {
    return operator;
  }

  @Override
  public void execute(ExpressionVisitor visitor) throws Exception {
    // Only condition sides are walked, and plain expressions are left as they are.
    if (left instanceof AbstractUpdateCommand) {
      ((AbstractUpdateCommand) left).execute(visitor);
    }
    if (right instanceof AbstractUpdateCommand) {
      ((AbstractUpdateCommand) right).execute(visitor);
    }
  }

  @Override
  public Object clone() {
    // A null child stays null; the operator reference is reused.
    AbstractNode leftCopy = left != null ? (AbstractNode) left.clone() : null;
    AbstractNode rightCopy = right != null ? (AbstractNode) right.clone() : null;
    return new AndCondition(leftCopy, getOperator(), rightCopy);
  }

  /**
   * True only for a BOOLEAN constant that reads false; non-boolean, null or throwing values give
   * false, so canHandle treats them as undecided.
   */
  private static boolean isFalse(AbstractNode expr, boolean strict) {
    boolean result = false;
    try {
      TypedValue value = SqlTypes.getValue(expr, strict);
      if (value != null && ValueType.BOOLEAN == value.getValueType()) {
        result = false == value.asBoolean(true);
      }
    } catch (Exception e) {}
    return result;
  }

  private static boolean isTrue(AbstractNode expr, boolean strict) {
    boolean result = false;
    try {
      TypedValue value = SqlTypes.getValue(expr, strict);
      if (value != null && ValueType.BOOLEAN == value.getValueType()) {
        result = true == value.asBoolean(false);
      }
    } catch (Exception e) {}
    return result;
  }

  /**
   * Reads expr.getValue() directly, ignoring strict, and counts any exception as not null.
   */
  private static boolean isNullValue(AbstractNode expr) {
    try {
      TypedValue value = expr.getValue();
      if (value == null || !value.isNull()) {
        return false;
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }
}
