package SelveVik;

public class StringFunctions extends BaseFunction3 implements StringArrayFunction {
   @Override
   public String invoke(String context, String[] arguments) throws CodedException2 {
      return Utilities.escapeDelimited(context);
   }
}
