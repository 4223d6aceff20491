/*
 * Tests whether the input number lies in an inclusive range given by the first two parameters. It
 * returns the optional third parameter, or "true", when it does, and the optional fourth
 * parameter, or "false", when it does not.
 */
package SelveVik;

import java.math.BigDecimal;

public class NumberBetweenFunction extends BaseFunction3 implements StringArrayFunction
{
    @Override
    public String evaluate(String input, String[] parameters) throws CodedException2
    {
        BigDecimal number;
        BigDecimal min;
        BigDecimal max;
        String trueres;
        String falseres;

        if (parameters.length < 2)
            throw new FunctionException(StringUtil.getClassName(this), "You must set two parameters.");

            
        boolean result = false;

        trueres = parameters != null && parameters.length > 2 
            ? parameters[2]
            : "true";

        falseres = parameters != null && parameters.length > 3 
            ? parameters[3]
            : "false";

        // Values that cannot be parsed count as zero, so empty input tested against the range 0 to
        // 10 returns the true result.
        number = NumericUtils.parseBigDecimal(input, BigDecimal.ZERO);
        min = NumericUtils.parseBigDecimal(parameters[0], BigDecimal.ZERO);
        max = NumericUtils.parseBigDecimal(parameters[1], BigDecimal.ZERO);

        // Both ends are inclusive and compareTo ignores scale, so 5.0 counts as between 1 and 5.
        result = (number.compareTo(min) >= 0) && (number.compareTo(max) <= 0);

        return result 
            ? trueres
            : falseres;
    }
}
