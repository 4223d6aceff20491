package SelveVik;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Rounds the numeric value down to a whole number; an unparsable value counts as zero.
 */
public class FloorFunction2 extends BaseFunction3 implements StringArrayFunction
{
	@Override
	public String evaluate(String value, String[] args) throws CodedException2
	{
		BigDecimal number = NumericUtils.parseBigDecimal(value, BigDecimal.ZERO);
		return NumericUtils.formatBigDecimal(number.setScale(0, RoundingMode.FLOOR));
	}
}
