package SelveVik;

public class CharSqlFunction extends SqlFunction {
   public CharSqlFunction() {
      // CHAR takes exactly one argument and yields type 12.
      super("CHAR", 12, 1, 1);
   }

   @Override
   public Object invoke(FunctionCallContext context, Object[] args) throws Exception {
      this.checkArgCount(args);
      if (this.isNullValue(args[0])) {
         return null;
      } else {
         int value = calendar.toInt(args[0], -1);
         // Codes 0 to 255 give a single character, and anything else, including values that cannot
         // be converted (-1), gives null.
         return value >= 0 && value <= 255 ? String.valueOf((char)value) : null;
      }
   }
}
