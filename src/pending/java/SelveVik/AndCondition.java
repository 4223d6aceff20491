package SelveVik;

/**
 * Binary AND/OR condition that can fold to a constant when one side alone decides the result.
 */
public final class AndCondition extends ConditionExpression {
  private final LogicalOperator operator;
  private final SqlExpression left;
  private final SqlExpression right;

  public AndCondition(SqlExpression left, LogicalOperator operator, SqlExpression right) {
    this.left = left;
    this.operator = operator;
    this.right = right;
  }

  @Override
  public boolean isConstant() {
    return isConstant(false);
  }

  // Constant when both sides are constant, or when one constant side decides the result alone.
  @Override
  public boolean isConstant(boolean strict) {
    // A null side is never constant, so the whole condition then evaluates to NULL.
    if (left != null && right != null) {
      if (SqlTypes.isConstant(right, strict) && SqlTypes.isConstant(left, strict)) {
        return true;
      }
      if (SqlTypes.isConstant(right, strict)) {
        if (LogicalOperator.And == getOperator()) {
          // One constant side decides the result only when it is FALSE for AND or TRUE for OR. For
          // example, x AND FALSE is constant, but x AND TRUE is not.
          return isFalse(right, strict);
        }
        if (LogicalOperator.Or == getOperator()) {
          return isTrue(right, strict);
        }
      } else if (SqlTypes.isConstant(left, strict)) {
        if (LogicalOperator.And == getOperator()) {
          return isFalse(left, strict);
        }
        if (LogicalOperator.Or == getOperator()) {
          return isTrue(left, strict);
        }
      }
    }
    return false;
  }

  @Override
  public TypedValue evaluate() {
    return evaluate(false);
  }

  @Override
  public TypedValue evaluate(boolean strict) {
    // A non-constant condition evaluates to NULL, not to a boolean.
    if (isConstant(strict)) {
      if (operator == LogicalOperator.And) {
        if (SqlTypes.isConstant(left, strict) && isFalse(left, strict)
            || SqlTypes.isConstant(right, strict) && isFalse(right, strict)) {
          return TypedValue.falseValue();
        }
        // No side is FALSE here, so a constant NULL side makes the result NULL, following
        // three-valued logic. For example, NULL AND TRUE is NULL.
        if (SqlTypes.isConstant(left, strict) && isNullValue(left)
            || SqlTypes.isConstant(right, strict) && isNullValue(right)) {
          return TypedValue.nullValue();
        }
        return TypedValue.trueValue();
      }
      if (operator == LogicalOperator.Or) {
        if (SqlTypes.isConstant(left, strict) && isTrue(left, strict)
            || SqlTypes.isConstant(right, strict) && isTrue(right, strict)) {
          return TypedValue.trueValue();
        }
        if (SqlTypes.isConstant(left, strict) && isNullValue(left)
            || SqlTypes.isConstant(right, strict) && isNullValue(right)) {
          return TypedValue.nullValue();
        }
        return TypedValue.falseValue();
      }
      // Operators other than AND and OR fold to FALSE.
      return TypedValue.falseValue();
    }
    return TypedValue.nullValue();
  }

  public SqlExpression getLeft() {
    return left;
  }

  public SqlExpression getRight() {
    return right;
  }

  public LogicalOperator getOperator() {
    return operator;
  }

  @Override
  public void bind(QueryContext context) throws Exception {
    SqlExpression leftExpr = getLeft();
    SqlExpression rightExpr = getRight();
    // Only condition sides are bound, and plain expressions are left as they are.
    if (leftExpr instanceof ConditionExpression) {
      ((ConditionExpression) leftExpr).bind(context);
    }
    if (rightExpr instanceof ConditionExpression) {
      ((ConditionExpression) rightExpr).bind(context);
    }
  }

  @Override
  public Object clone() {
    // Both sides are cloned, so the copy shares no subtrees with the original.
    SqlExpression leftCopy = left != null ? (SqlExpression) left.clone() : null;
    SqlExpression rightCopy = right != null ? (SqlExpression) right.clone() : null;
    return new AndCondition(leftCopy, getOperator(), rightCopy);
  }

  private static boolean isFalse(SqlExpression expr, boolean strict) {
    boolean result = false;
    try {
      TypedValue value = SqlTypes.evaluateConstant(expr, strict);
      if (value != null && ValueType.BOOLEAN == value.getType()) {
        // The defaults passed to getBoolean keep an unreadable value from counting as FALSE or
        // TRUE. Evaluation errors count as not matching.
        result = false == value.getBoolean(true);
      }
    } catch (Exception e) {}
    return result;
  }

  private static boolean isTrue(SqlExpression expr, boolean strict) {
    boolean result = false;
    try {
      TypedValue value = SqlTypes.evaluateConstant(expr, strict);
      if (value != null && ValueType.BOOLEAN == value.getType()) {
        result = true == value.getBoolean(false);
      }
    } catch (Exception e) {}
    return result;
  }

  private static boolean isNullValue(SqlExpression expr) {
    try {
      // Uses non-strict evaluate, whatever strict mode the caller is in.
      TypedValue value = expr.evaluate();
      if (value == null || !value.isNull()) {
        return false;
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }
}
