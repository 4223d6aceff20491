/*
 * Returns the input string unchanged, null included, and ignores args.
 */
package SelveVik;

public class PassthroughStringFilter extends BaseFunction3 implements StringArrayFunction {
    @Override
    public String evaluate(String value, String[] args) throws CodedException2 {
        if (value == null) {
            return null;
        }
        return value;
    }
}
