package SelveVik;

public class BooleanChoiceFunction extends BaseFunction3 implements StringArrayFunction {
   @Override
   public String evaluate(String item, String arguments[]) throws CodedException2 {
      // Missing arguments fall back to "true" and "false".
      String trueStr = arguments != null && arguments.length > 0 ? arguments[0] : "true";
      String falseStr = arguments != null && arguments.length > 1 ? arguments[1] : "false";
      // Empty input always gives falseStr; otherwise an unparsable number defaults to 1 before
      // DateTime.isLeapYear decides.
      return StringUtil.isEmpty(item) ? falseStr : DateTime.isLeapYear(StringUtil.parseInt(item, 1)) ? trueStr : falseStr;
   }
}
