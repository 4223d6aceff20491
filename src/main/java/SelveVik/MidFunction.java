/*
 * Implements a string function that slices its input value using numeric arguments.
 */
package SelveVik;

/**
 * Substring by start index and optional length; a negative or missing length takes the rest.
 */
public class MidFunction extends BaseFunction3 implements StringArrayFunction {


   @Override
   public String evaluate(String value, String[] args) throws CodedException2 {
      if (args.length < 1) {
         throw new CodedException2(StringUtil.getClassName(this),"You must set one parameter.");
      } else {
         int idx = -1;
         int len = -1;
         if (StringUtil.isEmpty(value)) {
            return "";
         }
         // A start that fails to parse becomes 0, and a negative start is raised to 0. A start at
         // or past the end gives an empty string.
         idx = StringUtil.parseInt(args[0],0);
         if (idx < 0) { idx = 0; }
         if (idx >= value.length()) {
            return "";
         }

         if (args.length > 1) {
            // A length that fails to parse becomes -1, which takes the rest of the string.
            len = StringUtil.parseInt(args[1], -1);
         }
         if (len == 0) {
            return "";
         } else if (len < 0) {
            return value.substring(idx);
         }
         // For example, "hello" with start 3 and length 5 is cut at index 5, giving "lo".
         int end = Math.min(value.length(), idx + len);
         return value.substring(idx, end);
      }
   }


}
