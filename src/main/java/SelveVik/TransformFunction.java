/*
 * Returns the value passed through StringUtil.trimLeading; the arguments are not used.
 */
package SelveVik;

public class TransformFunction extends BaseFunction3 implements StringArrayFunction {


   @Override
   public String evaluate(String value, String[] args) throws CodedException2 {
          return StringUtil.trimLeading( value);
   }


}
