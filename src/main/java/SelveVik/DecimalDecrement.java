package SelveVik;

import java.math.BigDecimal;

/// <summary>
/// Decrements a decimal value.
/// </summary>
public class DecimalDecrement extends BaseFunction3 implements StringArrayFunction {

	/// <summary>
	/// Subtracts the first parameter (1 if missing) from the numeric target.
	/// </summary>
	/// <param name="target">The input string.</param>
	/// <param name="values">Additional parameters.</param>
	@Override
	public String evaluate(String target, String[] values) throws CodedException2 {
		// An unparsable target counts as zero and an unparsable step as one. For example, "5" with
		// ["2.5"] gives "2.5", and "x" with no values gives "-1".
		BigDecimal number = NumericUtils.parseBigDecimal(target, BigDecimal.ZERO);
		BigDecimal step = BigDecimal.valueOf(1L);
		if (values != null && values.length > 0) {
			step = NumericUtils.parseBigDecimal(values[0], step);
		}
		number = number.subtract(step);
		return NumericUtils.formatBigDecimal(number);
	}
}
