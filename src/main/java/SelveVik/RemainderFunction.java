/*
 * Parses the input and the first argument as BigDecimals, passing zero and one as the fallback
 * arguments, and returns the formatted remainder; fewer than one argument throws
 * FunctionException.
 */
package SelveVik;

import java.math.BigDecimal;

public class RemainderFunction extends BaseFunction3 implements StringArrayFunction {

    public RemainderFunction() {
    }

    @Override
    public String evaluate(String value, String[] args) throws CodedException2 {

        if (args.length < 1) {
            String msg = "You must set one parameter.";
            throw new FunctionException(StringUtil.getClassName(this), msg);
        }

        BigDecimal val = NumericUtils.parseBigDecimal(value, BigDecimal.ZERO);
        BigDecimal val2 = NumericUtils.parseBigDecimal(args[0], BigDecimal.ONE);

        // The sign follows the dividend: -7 and 3 give -1.
        val = val.remainder(val2);

        return NumericUtils.formatBigDecimal(val);
    }
}
