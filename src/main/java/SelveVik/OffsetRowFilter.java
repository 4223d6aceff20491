/*
 * Rewrites an OFFSET clause whose value is zero: a numeric constant 0, or a function call that
 * compiles to a non-server-side EXPR routine evaluating to the Integer 0, is replaced by null.
 * Everything else is returned as it is, and clauses other than OFFSET go to the base rewriter.
 */
package SelveVik;

public class OffsetRowFilter extends StatementRewriter {
  private final RowTransform evaluatorFactory = ExpressionConverter.INSTANCE;

  private EvalContext evaluator;

  private final ConnectionView context;

  public OffsetRowFilter(final ConnectionView context) {
    this.context = context;
  }

  @Override
  protected AbstractNode rewriteOperand(final AbstractNode operand) throws Exception {
    if (isOffsetMode() && operand.isConstant()) {
      if (isZeroOffset(operand.getValue()))
        return null;
      else
        return operand;
    } else
      return super.rewriteOperand(operand);
  }

  @Override
  protected NamedTypeBase rewriteExpression(final NamedTypeBase expression)
      throws Exception {
    if (isOffsetMode() && expression instanceof FunctionCallExpr) {
      final ExpressionResolver resolver = evaluatorFactory.apply(expression);
      Routine value = null;
      try {
        // A compile failure leaves value null, so the expression is kept unchanged.
        value = resolver.compile(getEvaluator());
      } catch (final Exception e) {
        //Ignore
      }
      if (value == null || value.isServerSide()
          || !StringUtil.equalsIgnoreCase(value.getName(), "EXPR"))
        return expression;
      final Object evaluated = resolver.evaluate(getEvaluator(), null);
      if (evaluated instanceof Integer
          && ((Integer) evaluated).intValue() == 0)
        return null;
    }
    return expression;
  }

  private boolean isOffsetMode() {
    return clauseType == ClauseType.OFFSET;
  }

  private boolean isZeroOffset(final TypedValue value) throws Exception {
    return isNumeric(value) && value.asLong(0L) == 0L;
  }

  private boolean isNumeric(final TypedValue value) {
    return value.getValueType() == ValueType.NUMBER;
  }

  private EvalContext getEvaluator() {
    // Created once on first use, from the connection and the current element at that time, and
    // reused afterwards.
    if (evaluator == null)
      evaluator = new SqlContext((DatabaseMetaDataImpl) context, currentElement, null);
    return evaluator;
  }
}
