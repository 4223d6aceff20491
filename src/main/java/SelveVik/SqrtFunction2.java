package SelveVik;

/**
 * Returns the square root of the numeric argument.
 */
public class SqrtFunction2 extends BaseFunction3 implements StringArrayFunction {

    @Override
    public String evaluate(String s, String[] strings) throws CodedException2 {
        // Unparsable input is read as 0.0, so it returns the square root of 0; negative input
        // gives NaN.
        return StringUtil.formatDouble(Math.sqrt(StringUtil.parseDouble(s, 0.0)));
    }
}
