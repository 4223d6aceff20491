/*
 * SQL ATAN: checks the argument count, returns null for a null argument, otherwise the arctangent
 * passed through toValidNumber.
 */
package SelveVik;

public class AtanSqlFunction extends SqlFunction {
   public AtanSqlFunction() {
      super("ATAN", 8, 1, 1);
   }

   @Override
   public Object invoke(FunctionCallContext context, Object[] args) throws Exception {
      this.checkArgCount(args);
      return this.isNullValue(args[0]) ? null : this.toValidNumber(Math.atan(calendar.toDouble(args[0], 0.0D)));
   }
}
