/*
 * Rounds a numeric string to the number of decimal places given by the first extra value,
 * defaulting to two.
 */
package SelveVik;

public class RoundFunction extends BaseFunction3 implements StringArrayFunction {

    @Override
    public String evaluate(String operand, String[] values) throws CodedException2 {
        int digits = 2;
        if (values != null && values.length > 0) {
            digits = StringUtil.parseInt(values[0], 2);
        }
        // With two digits, 3.14159 scales to 314.159, rounds to 314 and divides back to 3.14.
        return StringUtil.formatDouble(Math.round(StringUtil.parseDouble(operand, 0.0) * Math.pow(10, digits)) / Math.pow(10, digits));
    }
}
