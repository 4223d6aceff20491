/*
 * Returns the context string passed through StringUtil.escapeDelimited, ignoring all arguments.
 */
package SelveVik;

public class StringFunctions extends BaseFunction3 implements StringArrayFunction {
   @Override
   public String evaluate(String context, String[] arguments) throws CodedException2 {
      return StringUtil.escapeDelimited(context);
   }
}
