/*
 * Condition node comparing two operand nodes and yielding a boolean TypedValue. getValue treats a
 * null result or a NULL-typed value as null, so two nulls count as equal and a single null makes
 * the operands differ; otherwise TypedValue.equals decides.
 */
package SelveVik;

public final class EqualityCondition extends NamedTypeBase {
  private final AbstractNode left;
  private final AbstractNode right;
  private final boolean negated;

  public EqualityCondition(String token, String currentPath, AbstractNode left, AbstractNode right, boolean negated) {
    super(token, currentPath, currentPath!=null);
    this.left = left;
    this.right = right;
    this.negated = negated;
  }

  public EqualityCondition(String currentPath, AbstractNode left, AbstractNode right, boolean negated) {
    this(currentPath, currentPath, left, right, negated);
  }

  public AbstractNode getLeft() {
    return left;
  }

  public AbstractNode getRight() {
    return right;
  }

  public boolean isNegated() {
    return negated;
  }

  @Override
  public AbstractNode getParentType() {
    return this;
  }

  @Override
  public boolean isConstant() {
    if (left == null || right == null) {
      return false;
    }
    return left.canEvaluate() && right.canEvaluate();
  }

  @Override
  public TypedValue getValue() {
    if (!canEvaluate()) {
      return TypedValue.nullValue();
    }

    TypedValue leftValue = left.evaluate();
    TypedValue rightValue = right.evaluate();
    boolean leftNull = (leftValue == null || ValueType.NULL == leftValue.getValueType());
    boolean rightNull = (rightValue == null || ValueType.NULL == rightValue.getValueType());

    // The result is true when the operands differ and false when they are equal; negation inverts
    // this, so 1 against 2 gives true, or false when negated.
    boolean different;
    if (leftNull && rightNull) {
      different = false;
    } else if (leftNull != rightNull) {
      different = true;
    } else {
      different = !leftValue.equals(rightValue);
    }

    if (negated) {
      different = !different;
    }
    return different ? TypedValue.trueValue() : TypedValue.falseValue();
  }

  @Override
  public Object clone() {
    // The copy shares the same operand nodes rather than cloning them.
    EqualityCondition copy = new EqualityCondition(getLocalName(), getNamespace(), left, right, negated);
    copy.copyFrom(this);
    return copy;
  }

  @Override
  public boolean matches(String token) {
    return token != null && token.equalsIgnoreCase(getLocalName());
  }
}
