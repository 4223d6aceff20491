/*
 * Returns the smallest argument as a decimal string and ignores curState; each string is parsed
 * with a zero default, and no arguments give zero.
 */
package SelveVik;

import java.math.BigDecimal;

/**
 * MIN aggregate function.
 */
public class MinAggregator
        implements StringArrayFunction {
    @Override
    public String invokeMerged(String[] args, String[] curState)
            throws CodedException2 {
        BigDecimal result = BigDecimal.ZERO;

        for (int idx = 0; idx < args.length; idx++) {
            String sv = args[idx];
            BigDecimal bv = NumericUtils.parseBigDecimal(sv, BigDecimal.ZERO);

            // The first value seeds the result, so the zero start never wins over positive inputs;
            // for example, 5 and 7 give 5.
            if (idx == 0) {
                result = bv;
                continue;
            }
            result = result.min(bv);
        }
        String res = NumericUtils.formatBigDecimal(result);

        return res;
    }
}
