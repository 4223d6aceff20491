/*
 * Returns the input value lower-cased through StringUtil.toLowerCaseInvariant and ignores the args
 * array.
 */
package SelveVik;

public class ExpressionResolver2 extends BaseFunction3 implements StringArrayFunction {
    @Override
    public String evaluate(String value, String[] args) throws CodedException2 {
        return StringUtil.toLowerCaseInvariant(value);
    }
}
