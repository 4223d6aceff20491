/*
 * Formats numeric text as a US-locale percentage, using the first argument as a fixed number of
 * decimals, with 2 by default.
 */
package SelveVik;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

public class PercentFunction extends BaseFunction3 implements StringArrayFunction {
	@Override
	public String evaluate(String textValue, String[] arguments)
		throws CodedException2
	{
		int numDec = 2;
		if (arguments != null && arguments.length > 0) {
			numDec = StringUtil.parseInt(arguments[0], 2);
		}
		// Text that does not parse is treated as zero, giving "0.00%" with the default decimals.
		BigDecimal amt = NumericUtils.parseBigDecimal(textValue, BigDecimal.ZERO);
		NumberFormat fmt = NumberFormat.getPercentInstance(Locale.US);
		// A negative count keeps the formatter's default digits. With 1, the value 0.125 formats
		// as "12.5%".
		if (numDec >= 0) {
			fmt.setMaximumFractionDigits(numDec);
			fmt.setMinimumFractionDigits(numDec);
		}
		return fmt.format(amt);
	}
}
