/*
 * Multiplies the input by args[0], or by 2 when no argument is given; for example "3" with no
 * arguments gives 6, formatted by formatBigDecimal.
 */
package SelveVik;

import java.math.BigDecimal;

public class MultiplyFunction extends BaseFunction3 implements StringArrayFunction {
	public MultiplyFunction() {
		super();
	}

	@Override
	public String evaluate(String viewModelType2, String[] args) throws CodedException2 {
		BigDecimal valueToMultiply = NumericUtils.parseBigDecimal(viewModelType2, BigDecimal.ZERO);
		BigDecimal times = BigDecimal.valueOf(2);
		if (args != null && args.length > 0)
			times = NumericUtils.parseBigDecimal(args[0], times);

		BigDecimal result = valueToMultiply.multiply(times);

		return NumericUtils.formatBigDecimal(result);
	}
}
