/*
 * Implements LEAST over one or more arguments, returning the smallest by the call context's
 * comparison, or null when a null argument is met.
 */
package SelveVik;

public class LeastFunction extends SqlFunction {
   public LeastFunction() {
      super("LEAST", -99, 1, -1);
   }

   @Override
   public Object invoke(FunctionCallContext context, Object[] args) throws Exception {
      this.checkArgCount(args);
      if (args.length == 1) {
         return args[0];
      } else {
         Object least = args[0];
         if (least == null) {
            return null;
         } else {
            Callback2 evaluator = context.getSourceInfo();

            for(int index = 1; index < args.length; ++index) {
               Object value = args[index];
               if (this.isNullValue(value)) {
                  return null;
               }

               // A value replaces the current least only when compare returns true, so ties keep
               // the earlier argument and a null comparison changes nothing; for 5, 3, 4 the
               // result is 3.
               Object smaller = evaluator.compare(value, least, CompareOp.SMALLER);
               if (smaller != null && (Boolean)smaller) {
                  least = value;
               }
            }

            return least;
         }
      }
   }
}
