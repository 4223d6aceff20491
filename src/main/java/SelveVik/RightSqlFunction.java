/*
 * Implements the SQL RIGHT function, which returns the last count characters of a string, or null
 * when either argument is null.
 */
package SelveVik;

public class RightSqlFunction extends SqlFunction {
   public RightSqlFunction() {
      super("RIGHT", 12, 2, 2);
   }

   @Override
   public Object invoke(FunctionCallContext context, Object[] args) throws Exception {
      this.checkArgCount(args);
      if(!this.isNullValue(args[0]) && !this.isNullValue(args[1])) {
         String text = calendar.asString(args[0], (String)null);
         int index = -1;
         int count = calendar.asInt(args[1], 0);
         // A negative count is rejected with an error, while zero is allowed and yields an empty
         // string.
         if(count < 0) {
            throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.localize("You must provide a positive number for the characters to count."), new Object[0]);
         } else {
            // The start index is clamped at 0, so "hello" with count 3 gives "llo" and with count
            // 10 gives "hello".
            return text.substring(Math.max(0, text.length() - count), text.length());
         }
      } else {
         return null;
      }
   }
}
