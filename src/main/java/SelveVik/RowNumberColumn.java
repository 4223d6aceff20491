/*
 * Function expression named _ROW_NUMBER_ that reports itself disabled and evaluates to the
 * context's row number. The context must be a SqlContext, or the cast throws ClassCastException.
 */
package SelveVik;

import java.util.List;

public final class RowNumberColumn extends FunctionExpression {
  public RowNumberColumn(FunctionCallExpr call, List<ExpressionResolver> args) {
    super(call, "_ROW_NUMBER_", args);
  }

  @Override
  public boolean isEnabled() {
    return false;
  }

  @Override
  public Object evaluate(EvalContext context, ResultRowCursor s) throws Exception {
    return ((SqlContext) context).getRowNumber();
  }
}
