/*
 * Returns the largest of its string arguments as a decimal, formatted through NumericUtils, with
 * arguments that parseBigDecimal cannot read taken as its ZERO default.
 */
package SelveVik;

import java.math.BigDecimal;

public class MaxDecimalFunction implements StringArrayFunction {
    @Override
    public String invokeMerged(String[] arguments, String[] keys) throws CodedException2 {
        BigDecimal currentValue = BigDecimal.ZERO;

        for (int index = 0; index < arguments.length; index++) {
            BigDecimal candidateValue = NumericUtils.parseBigDecimal(arguments[index], BigDecimal.ZERO);

            // Seeding with the first value instead of zero gives the right answer when every input
            // is negative: -3 and -1 give -1. No arguments give 0.
            if (index == 0) {
                currentValue = candidateValue;
            } else {
                currentValue = currentValue.max(candidateValue);
            }
        }

        return NumericUtils.formatBigDecimal(currentValue);
    }
}
