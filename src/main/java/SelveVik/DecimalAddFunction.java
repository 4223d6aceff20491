package SelveVik;

import java.math.BigDecimal;

/**
 * Adds the first parameter (1 if missing) to the numeric value.
 */
public class DecimalAddFunction extends BaseFunction3 implements StringArrayFunction
{
	@Override
	public String evaluate(String target, String[] values) throws CodedException2
	{
		// An unparsable value counts as zero and an unparsable step as one, as in DecimalDecrement.
		BigDecimal number = NumericUtils.parseBigDecimal(target, BigDecimal.ZERO);
		BigDecimal step = BigDecimal.ONE;
		if (values != null && values.length > 0)
			step = NumericUtils.parseBigDecimal(values[0], step);
		return NumericUtils.formatBigDecimal(number.add(step));
	}
}
