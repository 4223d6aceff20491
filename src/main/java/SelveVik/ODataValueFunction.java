/*
 * Returns an empty string for empty input, and otherwise the input as URL-safe Base64 text.
 */
package SelveVik;

public class ODataValueFunction extends BaseFunction3 implements StringArrayFunction {
   @Override
   public String evaluate(String input, String[] args) throws CodedException2 {
      return StringUtil.isEmpty(input) ? "" : StringUtil.encodeBase64UrlString(input);
   }
}
