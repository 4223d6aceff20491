/*
 * Handles an ISNULL call: a null result passes through, and any other result is converted to the
 * data type and scale of the first argument.
 */
package SelveVik;

import java.util.List;

public final class IsNullExpression extends FunctionExpression {
   /**
    * Type of the first argument, resolved once and then reused for every later call, whatever
    * context is passed.
    */
   private Location cachedType;

   public IsNullExpression(FunctionCallExpr parent, List<ExpressionResolver> args) {
      super(parent, "ISNULL", args);
   }

   @Override
   public Object evaluate(EvalContext context, ResultRowCursor row) throws Exception {
      Object value = super.evaluate(context, row);
      if(value == null) {
         return null;
      } else {
         Location type = this.resolve(context);
         return context.getConverter().convert(value, type.dataType, type.scale);
      }
   }

   @Override
   public Location resolve(EvalContext context) throws Exception {
      if(this.cachedType == null) {
         this.cachedType = this.getArgument(0).resolve(context);
      }

      return this.cachedType;
   }
}
