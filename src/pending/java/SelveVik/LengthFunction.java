package SelveVik;

/**
 * Returns the length of a string
 */
public class LengthFunction extends BaseFunction3
        implements StringArrayFunction {

    @Override
    public String evaluate(String label, String[] args) throws CodedException2 {
        // Null or empty input counts as length zero.
        if (Utilities.isEmpty(label)) {
            return Utilities.formatInt(0);
        } else {
            return Utilities.formatInt(label.length());
        }
    }
}
