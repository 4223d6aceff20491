/*
 * Compares the input and the first parameter as BigDecimal numbers. It returns the second
 * parameter (default "true") when they are numerically equal, and otherwise the third (default
 * "false").
 */
package SelveVik;

import java.math.BigDecimal;

public class IfEqualFunction extends BaseFunction3 implements StringArrayFunction {
   @Override
   public String evaluate(String input, String[] params) throws CodedException2 {
      if (params.length < 1) {
         throw new CodedException2(StringUtil.getClassName(this), "You must set one parameter.");
      } else {
         String whenEqual = params != null && params.length > 1 ? params[1] : "true";
         String otherwise = params != null && params.length > 2 ? params[2] : "false";
         BigDecimal value = NumericUtils.parseBigDecimal(input, BigDecimal.ZERO);
         BigDecimal expected = NumericUtils.parseBigDecimal(params[0], BigDecimal.ZERO);
         // compareTo ignores scale, so input "1.50" against parameter "1.5" counts as equal.
         return value.compareTo(expected) == 0 ? whenEqual : otherwise;
      }
   }
}
