/*
 * Returns the absolute value of the number text, parsed as a BigDecimal with zero given as the
 * parser's fallback, then formatted back to text.
 */
package SelveVik;

import java.math.BigDecimal;

public class AbsFunction2 extends BaseFunction3 implements StringArrayFunction
{
   @Override
	public String evaluate(String number, String[] args) throws CodedException2 {
		BigDecimal bigDecimal = NumericUtils.parseBigDecimal(number, BigDecimal.ZERO);
		return NumericUtils.formatBigDecimal(bigDecimal.abs());
	}
}
