package SelveVik;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Divides the input by the given divisor (2 by default) and returns the result in string form.
 *
 */

public class HalfValueFunction extends BaseFunction3 implements StringArrayFunction{
    /**
     * The quotient is kept to 10 decimal places, rounded half up: 1 / 3 gives 0.3333333333.
     * Unparsable input counts as zero.
     */
    @Override
    public String evaluate(String arg0, String[] args) throws CodedException2 {
        BigDecimal input = NumericUtils.parseBigDecimal(arg0, BigDecimal.ZERO);
        BigDecimal divisor = BigDecimal.valueOf(2);
        if(args!=null && args.length >0)
        {
            divisor = NumericUtils.parseBigDecimal(args[0], divisor);
        }
        BigDecimal result = input.divide(divisor, 10, RoundingMode.HALF_UP);
        return NumericUtils.formatBigDecimal(result);
    }
}
