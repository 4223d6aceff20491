/*
 * Parses the input as a date, using args[0] as an optional format and the current time as the
 * default. It returns the day of month as text, and any failure becomes a CodedException2 naming
 * this class.
 */
package SelveVik;

public class EncodeFunction2 extends BaseFunction3 implements StringArrayFunction {
   @Override
   public String evaluate(String value, String[] args) throws CodedException2 {
      try {
         String format = null;
         if (args != null && args.length > 0) {
            format = args[0];
         }

         return StringUtil.formatInt(DateTimes.parseOrDefault(value, DateTime.now(), format).getDayOfMonth());
      } catch (Exception e) {
         throw new CodedException2(StringUtil.getClassName(this), StringUtil.getMessage(e));
      }
   }
}
