/*
 * INDEXOF SQL function: finds the second argument inside the first from an optional start and
 * returns the zero-based position, -1 when it is absent, or null when either string argument is
 * null.
 */
package SelveVik;

public class IndexOfSqlFunction extends SqlFunction {
   public IndexOfSqlFunction() {
      super("INDEXOF", 4, 2, 3);
   }

   @Override
   public Object invoke(FunctionCallContext context, Object[] args) throws Exception {
      this.checkArgCount(args);
      if (!this.isNullValue(args[0]) && !this.isNullValue(args[1])) {
         String text = this.calendar.asString(args[0], (String)null);
         String search = this.calendar.asString(args[1], (String)null);
         int start = 0;
         if (args.length > 2) {
            String startText = this.calendar.asString(args[2], (String)null);
            // Clamps start to the range 0 to length-1, so for "abc" a start of 10 becomes 2 and -5
            // becomes 0; for empty text it becomes 0.
            start = Math.max(Math.min(StringUtil.parseInt(startText, 0), text.length() - 1), 0);
         }

         // context.isEnabled() selects case-sensitive matching.
         return indexOf(context.isEnabled(), text, search, start);
      } else {
         return null;
      }
   }

   static int indexOf(boolean caseSensitive, String text, String search, int start) {
      if (text != null && search != null) {
         if (caseSensitive) {
            return text.indexOf(search, start);
         } else {
            // Searches both lower-cased and upper-cased copies and keeps the earliest match found.
            int lowerIndex = text.toLowerCase().indexOf(search.toLowerCase(), start);
            int upperIndex = text.toUpperCase().indexOf(search.toUpperCase(), start);
            return lowerIndex == -1 ? upperIndex : (upperIndex == -1 ? lowerIndex : Math.min(lowerIndex, upperIndex));
         }
      } else {
         return -1;
      }
   }
}
