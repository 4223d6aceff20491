/*
 * Returns one of two strings depending on whether the input matches the pattern in the first
 * argument; an optional second and third argument replace the default "true" and "false" results,
 * and an empty argument list throws.
 */
package SelveVik;

public class IifFunction2 extends BaseFunction3 implements StringArrayFunction {
    @Override
    public String evaluate(String input, String[] args) throws CodedException2 {
        String trueValue = "true";
        String falseValue = "false";
        if (args.length < 1) {
            throw new CodedException2(StringUtil.getClassName(this), "You must set at least one parameter.");
        } else {
            if (args.length > 1) {
                trueValue = args[1];
            }

            if (args.length > 2) {
                falseValue = args[2];
            }

            return AngleBracketWildcardMatcher.matchPattern(input, args[0]) ? trueValue : falseValue;
        }
    }
}
