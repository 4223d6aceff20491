/*
 * Formats the current date and time using the first argument as the pattern, or null when none is
 * given.
 */
package SelveVik;

public class FirstArgStringFunction extends BaseFunction3 implements StringArrayFunction {
    @Override
    public String evaluate(String n, String[] args) throws CodedException2 {
        String format =
                args != null && args.length > 0 ? args[0] : null;
        return DateTime.now().format(format, true);
    }
}
