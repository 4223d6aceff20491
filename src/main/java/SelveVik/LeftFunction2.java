/*
 * String function that returns the first n characters of its input, with n parsed from the first
 * parameter and 1 as the default; for example, "abcdef" with "3" gives "abc".
 */
package SelveVik;

public class LeftFunction2 extends BaseFunction3 implements
      StringArrayFunction
{
   public LeftFunction2()
   {
   }

   public String evaluate(String str, String as[]) throws CodedException2
   {
      if(as.length < 1)
         throw new CodedException2(StringUtil.getClassName(this), "You must set one parameter.");
      {
         int i= StringUtil.parseInt(as[0], 1);
         // A negative count, or one at or beyond the string length, leaves the string unchanged.
         if(i >= 0 && str.length() > i)
            str= str.substring(0, i);
      }
      return str;
   }
}
