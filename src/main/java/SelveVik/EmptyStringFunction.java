package SelveVik;

public class EmptyStringFunction extends BaseFunction3 implements StringArrayFunction {
   // returns the first argument when the value consists only of whitespace, otherwise the second
   @Override
   public String evaluate(String value, String[] args) throws CodedException2 {
      String whenBlank = args != null && args.length > 0 ? args[0] : "true";
      String otherwise = args != null && args.length > 1 ? args[1] : "false";
      if (StringUtil.isEmpty(value)) {
         return otherwise;
      } else {
         for(int i = 0; i < value.length(); ++i) {
            if (!Character.isWhitespace(value.charAt(i))) {
               return otherwise;
            }
         }

         return whenBlank;
      }
   }
}
