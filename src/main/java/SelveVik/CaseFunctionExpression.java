/*
 * Evaluates a CASE expression for one row. The first child is the subject, and the remaining
 * children are condition/result pairs with an optional trailing default. The chosen value is
 * converted to the column's type and scale, then wrapped in a new node.
 */
package SelveVik;

import java.util.List;

class CaseFunctionExpression extends SqlFunctionExpression {
   public CaseFunctionExpression(FunctionCallExpr function, ExpressionResolver resolver, SqlExpression expression, EvalContext context) {
      super(function, resolver, "CASE", expression, context);
   }

   @Override
   protected TreeNode2 evaluate(ElementList row, ResultColumnInfo column, boolean flag) throws Exception {
      List operands = this.getChildren();
      int size = operands.size();
      Object result = null;
      TreeNode2 subject = this.evaluateExpression((FlagHolder)operands.get(0), row, flag);
      boolean hasSubject = false;
      // If the subject evaluates to NULL_VALUE, the searched form is used instead, and each
      // condition is compared against TRUE rather than against the subject.
      if (subject != StatusCode.NULL_VALUE) {
         hasSubject = true;
      }

      boolean matched = false;
      QueryExecutionContext connection = this.getContext();

      // Operands after the first are WHEN/THEN pairs, optionally followed by an ELSE value
      int index;
      // index advances twice per round: once in the body after reading the condition, and once by
      // the loop. With six children [subject, w1, t1, w2, t2, e], the conditions read are children
      // 1 and 3, the results are 2 and 4, and the loop exits with index 5.
      for (index = 1; index + 1 < size; ++index) {
         TreeNode2 condition = this.evaluateExpression((FlagHolder)operands.get(index++), row, flag);
         if (hasSubject) {
            matched = subject.compareWith(condition, connection) == 0;
         } else {
            matched = condition.compareWith(TriState.TRUE, connection) == 0;
         }

         if (matched) {
            result = this.evaluateExpression((FlagHolder)operands.get(index), row, flag).getData();
            break;
         }
      }

      // After an unmatched loop, index points at the trailing default only when the child count is
      // even. With five children, index ends at 5, nothing is evaluated and the result stays null.
      if (!matched && index < size) {
         result = this.evaluateExpression((FlagHolder)operands.get(index), row, flag).getData();
      }

      if (result != null) {
         // A null result skips conversion, so an unmatched CASE without a default yields a null
         // datum typed as the column.
         result = this.getEvalContext().getConverter().convert(result, column.getType(), column.getScale());
      }

      return new BaseNode2(result, column.getType(), connection.isCaseSensitive());
   }
}
