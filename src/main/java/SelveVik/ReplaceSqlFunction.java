/*
 * Implements REPLACE(text, search, replacement), giving null when any argument is null or the text
 * is empty.
 */
package SelveVik;

public class ReplaceSqlFunction extends SqlFunction {
   public ReplaceSqlFunction() {
      super("REPLACE", 12, 3, 3);
   }

   @Override
   public Object invoke(FunctionCallContext context, Object[] args) throws Exception {
      this.checkArgCount(args);
      if (!this.isNullValue(args[0]) && !this.isNullValue(args[1]) && !this.isNullValue(args[2])) {
         String text = calendar.asString(args[0], (String)null);
         if (StringUtil.isEmpty(text)) {
            return null;
         }
         String search = calendar.asString(args[1], (String)null);
         // An empty search string returns the replacement itself, so REPLACE('abc', '', 'x') gives
         // 'x'.
         if (StringUtil.isEmpty(search)) {
            return calendar.asString(args[2], (String)null);
         }
         return StringUtil.replace(text, search, calendar.asString(args[2], (String)null));
      }
      return null;
   }
}
