/*
 * Returns the label's character count as a formatted integer. An empty label gives 0, and the
 * arguments array is ignored.
 */
package SelveVik;

/**
 * Returns the length of a string
 */
public class LengthFunction extends BaseFunction3
        implements StringArrayFunction {

    @Override
    public String evaluate(String label, String[] args) throws CodedException2 {
        if (StringUtil.isEmpty(label)) {
            return StringUtil.formatInt(0);
        } else {
            return StringUtil.formatInt(label.length());
        }
    }
}
