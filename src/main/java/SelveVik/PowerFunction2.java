package SelveVik;

import java.math.BigDecimal;

public class PowerFunction2 extends BaseFunction3
    implements StringArrayFunction
{

    public PowerFunction2()
    {
    }

    /**
     * The exponent defaults to 2, and an unparsable one also gives 2; unparsable input counts as
     * zero, e.g. "3" gives 9.
     */
    public String evaluate(String input, String powerOfStr[])
        throws CodedException2
    {
        int powerOf = 2;
        if(null != powerOfStr && powerOfStr.length > 0)
            powerOf = StringUtil.parseInt(powerOfStr[0], 2);
        BigDecimal dec = NumericUtils.parseBigDecimal(input, BigDecimal.ZERO);
        // BigDecimal.pow throws ArithmeticException for a negative exponent.
        BigDecimal out = dec.pow(powerOf);
        return NumericUtils.formatBigDecimal(out);
    }
}
